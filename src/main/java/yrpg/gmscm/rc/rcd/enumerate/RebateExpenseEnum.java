/*
 * Maps down, business, Activity and end to string keys 1101 through 1104, in declaration order.
 */
package yrpg.gmscm.rc.rcd.enumerate;

public enum RebateExpenseEnum {
    down("1101"),
    business("1102"),
    Activity("1103"),
    end("1104");
    private String key;

    RebateExpenseEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
