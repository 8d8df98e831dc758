package yrpg.gmscm.rc.rcd.enumerate;

/**
 * 计算方式 枚举
 */
public enum CalcmodeEnum {

    /**
     * Keys are the numbers of the calculation mode base data.
     */
    COMMON("0501"),ACCUMULATE("0502"),SUBSECTION("0503");

    private String key;

    CalcmodeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
