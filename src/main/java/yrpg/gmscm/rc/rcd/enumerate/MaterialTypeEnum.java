/*
 * Maps ONE, GROUP and ALL to keys A, B and C, read via getKey.
 */
package yrpg.gmscm.rc.rcd.enumerate;

/**
 * 物料类型 枚举
 */
public enum MaterialTypeEnum {

    ONE("A"),GROUP("B"),ALL("C");

    private String key;

    MaterialTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
