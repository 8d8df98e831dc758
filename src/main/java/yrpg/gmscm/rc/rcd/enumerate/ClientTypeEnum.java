/*
 * Maps ONE, GROUP and ALL to keys A, B and C, read via getKey.
 */
package yrpg.gmscm.rc.rcd.enumerate;

/**
 * 客户类型 枚举
 */
public enum ClientTypeEnum {

    ONE("A"),GROUP("B"),ALL("C");

    private String key;

    ClientTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
