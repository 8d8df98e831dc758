/*
 * On a new bill, finds the bd_period whose begin and end dates enclose the current time and whose
 * period type number is YXQJ, and sets yrpg_financial_period to its id, or to null when none
 * matches.
 */
package yrpg.gmscm.rc.rcd.apply.form;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;

import java.util.Date;
import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 初始化当前日期所在的财务期间
 *
 */
public class RcApplyInitFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Date nowDate = new Date();
        QFilter qFilter = new QFilter("begindate", "<=", nowDate).and("enddate", ">=", nowDate).and("periodtype.number", "=", "YXQJ");
        DataSet bdPeriod = RMAlgoQuery.queryDataSet("bd_period", "id", qFilter.toArray(), null);
        Object periodId = null;
        if (!bdPeriod.isEmpty()) {
            // If several periods match, only the first row is used.
            periodId = bdPeriod.next().get("id");
        }
        // The data set is closed once read, before the model is updated.
        bdPeriod.close();
        this.getModel().setValue("yrpg_financial_period", periodId);
    }
}
