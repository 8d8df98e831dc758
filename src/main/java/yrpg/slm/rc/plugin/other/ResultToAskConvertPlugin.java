/*
 * During a conversion, and after field mapping, sets yrpg_financial_period on each target bill to
 * the period of type number YXQJ whose date range covers the current moment. When no such period
 * exists, the field is left as mapping set it.
 */
package yrpg.slm.rc.plugin.other;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 下推时按当前日期自动填充财务期间字段
 */
public class ResultToAskConvertPlugin extends AbstractConvertPlugIn implements Plugin {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);

        // Both bounds are inclusive, so a period that starts or ends at this instant still
        // matches.
        QFilter start = new QFilter("begindate","<=",new Date());
        QFilter end = new QFilter("enddate",">=",new Date());
        QFilter type = new QFilter("periodtype.number","=","YXQJ");
		QFilter[] qFilters = new QFilter[]{start,end,type};
		// loadSingle returns one matching period. A null result skips the assignment.
		DynamicObject period = BusinessDataServiceHelper.loadSingle("bd_period", "id,number,name,periodnumber,begindate,begindate",qFilters);
		if (period != null){
            // Only the target main-entity data entities are updated, and each receives the
            // period's primary key.
            ExtendedDataEntity[] billList = e.getTargetExtDataEntitySet().FindByEntityKey(this.getTgtMainType().getName());

            for (ExtendedDataEntity bill : billList) {
                bill.setValue("yrpg_financial_period", period.getPkValue());
            }
        }
    }
}
