package yrpg.gmscm.rc.rcd.enumerate;

/**
 * 协议申请类型 枚举
 */
public enum AgmApplyTypeEnum {

    /**
     * Keys are the stored apply types; the value is the name shown to the user.
     */
    NEW("A", "新增"),CHANGE("B", "变更"),STOP("C", "终止");

    private String key;

    private String value;

    AgmApplyTypeEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
