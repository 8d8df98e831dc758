/*
 * Maps the five constants RedPunch through ChargeAgainst to four-digit string keys 0201 through
 * 0205, in declaration order.
 */
package yrpg.gmscm.rc.rcd.enumerate;

/**
 * 扣款类型 枚举
 */
public enum PayTypeEnum {
    RedPunch("0201"),TicketDiscount("0202"),ForPublic("0203"),OpenLow("0204"),ChargeAgainst("0205");
    private String key;

    PayTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
