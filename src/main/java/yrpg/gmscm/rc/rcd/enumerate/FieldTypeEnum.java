package yrpg.gmscm.rc.rcd.enumerate;

/**
 * 字段类型 枚举
 */
public enum FieldTypeEnum {

    /**
     * A base data, B date, C text, D decimal, E boolean.
     */
    A("A"),B("B"),C("C"),D("D"),E("E");

    private String key;

    FieldTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
