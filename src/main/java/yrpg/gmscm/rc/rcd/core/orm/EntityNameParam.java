/*
 * Mutable holder pairing an entity name with a flag for saving the data id, which starts as true
 * until set otherwise.
 */
package yrpg.gmscm.rc.rcd.core.orm;

public class EntityNameParam {
	/**
	 * 是否保存数据id
	 */
	private Boolean saveIdFlag = true;

	private String entityName;

	public Boolean getSaveIdFlag() {
		return saveIdFlag;
	}

	public void setSaveIdFlag(Boolean saveIdFlag) {
		this.saveIdFlag = saveIdFlag;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
}
