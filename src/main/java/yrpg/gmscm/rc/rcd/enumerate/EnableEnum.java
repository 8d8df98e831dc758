/*
 * Maps A to string key 1 and B to string key 0, read via getKey.
 */
package yrpg.gmscm.rc.rcd.enumerate;

/**
 * 是否 枚举
 */
public enum EnableEnum {

    A("1"), B("0");

    private String key;

    EnableEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
