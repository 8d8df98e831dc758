/*
 * Maps ONE through FOUR to the two-digit string keys 01 through 04, in declaration order.
 */
package yrpg.gmscm.rc.rcd.enumerate;

/**
 * 价格类型 枚举
 */
public enum ExpPriceTypeEnum {



    ONE("01"),TWO("02"),THREE("03"),FOUR("04");

    private String key;

    ExpPriceTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
