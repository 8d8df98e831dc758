/*
 * Maps Submit to key A and Audit to key B, read via getKey.
 */
package yrpg.gmscm.rc.rcd.enumerate;

/**
 * 申请状态 枚举
 */
public enum ApplyStatusEnum {
    Submit("A"),Audit("B");

    private String key;

    ApplyStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
