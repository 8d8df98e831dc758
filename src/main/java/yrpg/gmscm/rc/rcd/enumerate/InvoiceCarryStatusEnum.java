/*
 * Maps SUCCESS, ERROR and NOT to keys D, P and N, the same keys CarryStatusEnum uses.
 */
package yrpg.gmscm.rc.rcd.enumerate;

/**
 * 发票核算结转状态枚举
 */
public enum  InvoiceCarryStatusEnum {
    SUCCESS("D"),ERROR("P"),NOT("N");

    private String key;

    InvoiceCarryStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
