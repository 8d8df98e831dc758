/*
 * Generates ids by requesting a batch of one global long id from DB.
 */
package yrpg.gmscm.rc.rcd.core.orm;

import java.io.Serializable;

import kd.bos.db.DB;

public class KDIdGenerator implements IdGenerator, Serializable {

	@Override
	public Long nextId() {
		return DB.genGlobalLongIds(1)[0];
	}

}
