/*
 * After field mapping in a conversion, fills yrpg_periodnum (marketing period) on each target bill
 * from the YXQJ-type period that contains the current date.
 */
package yrpg.gmscm.rc.rcd.apply.botp;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;

public class ApplyMidConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String targetEntityNumber = getTgtMainType().getName();
        // 目标单据的dataentity的数组
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for(ExtendedDataEntity billDataEntity : billDataEntitys){
            //1.营销周期
            Date nowDate = new Date();
            // Both date bounds are inclusive. The query runs again for each target bill, each time
            // with a fresh current time.
            QFilter qFilter = new QFilter("begindate", "<=", nowDate).and("enddate", ">=", nowDate).and("periodtype.number", "=", "YXQJ");
            DataSet bdPeriod = RMAlgoQuery.queryDataSet("bd_period", "number", qFilter.toArray(), null);
            String periodNumber = "";
            // When several periods cover the current date, only the first row returned supplies
            // the number.
            if(!bdPeriod.isEmpty()){
                periodNumber = bdPeriod.next().getString("number");
            }
            // The data set is closed inside the loop, so each bill's query result is released
            // before the next one runs.
            bdPeriod.close();
            // Expects a number of at least four characters. For example, 202403 gives FY2024.M03.
            // If no period matches, the target bill keeps yrpg_periodnum empty.
            if(!periodNumber.isEmpty()){
                String periodNum = "FY" +periodNumber.substring(0,4) + ".M" + periodNumber.substring(periodNumber.length() - 2);
                billDataEntity.setValue("yrpg_periodnum", periodNum);//营销周期
            }
        }
    }
}
