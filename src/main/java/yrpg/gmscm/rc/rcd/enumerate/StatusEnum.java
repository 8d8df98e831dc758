package yrpg.gmscm.rc.rcd.enumerate;

/**
 * 单据状态 枚举
 */
public enum StatusEnum {

    /**
     * A saved, B submitted, C audited.
     */
    A("A"),B("B"),C("C");

    private String key;

    StatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
