/*
 * Maps INVOICE_ACCOUNT to key 0102 and EXP_BUSINESSLIST to key 0101, so key order runs opposite to
 * declaration order.
 */
package yrpg.gmscm.rc.rcd.enumerate;

/**
 * 核算类型 枚举
 */
public enum RcTypeEnum {
    INVOICE_ACCOUNT("0102"),EXP_BUSINESSLIST("0101");

    private String key;

    RcTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
