/*
 * Maps ZERO, TWO, THREE and FORE to string keys 01, 02, 03 and 04 respectively.
 */
package yrpg.gmscm.rc.rcd.enumerate;

public enum SaleTeamTypeEnum {
    ZERO("01"),TWO("02"),THREE("03"),FORE("04");

    private String key;

    SaleTeamTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
