/*
 * Status constants D, P and N, each keyed by the same one-letter string.
 */
package yrpg.gmscm.rc.rcd.enumerate;

/**
 * 核算单结转状态 枚举
 */
public enum CarryStatusEnum {

    D("D"),P("P"),N("N");

    private String key;

    CarryStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
