/*
 * Maps ZERO, TWO, THREE and FORE to the single-digit string keys 0, 2, 3 and 4.
 */
package yrpg.gmscm.rc.rcd.enumerate;

/**
 *发票类型 枚举
 */
public enum InvoiceTypeEnum {

    ZERO("0"),TWO("2"),THREE("3"),FORE("4");

    private String key;

    InvoiceTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
