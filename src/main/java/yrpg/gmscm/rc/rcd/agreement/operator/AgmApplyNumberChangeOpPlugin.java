/*
 * After the operation's transaction, gives each new-type agreement application an agreement number
 * built from the sales org number, the agreement type number, the agreement year, today's month
 * and day, and the last six characters of billno. All bills of the operation are then written back
 * in a single update.
 */
package yrpg.gmscm.rc.rcd.agreement.operator;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.gmscm.rc.rcd.enumerate.AgmApplyTypeEnum;
import yrpg.gmscm.rc.rcd.tools.GetFieldsHelper;

/**
 * 新增类型的协议申请单生成协议编号
 */
public class AgmApplyNumberChangeOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Loads all application fields so that rm_saleorg, rm_agm_type, billno and the agreement year
     * can be read afterwards.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        List<String> applyFields = GetFieldsHelper.getAllFieldsList("rm_rc_agreement_apply");
        fieldKeys.addAll(applyFields);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            String applyType = dynamicObject.getString("rm_apply_type");
            if (applyType.equals(AgmApplyTypeEnum.NEW.getKey())) {
                DynamicObject rmSaleOrg = dynamicObject.getDynamicObject("rm_saleorg");
                DynamicObject rmAgmType = dynamicObject.getDynamicObject("rm_agm_type");
                String billNo = dynamicObject.getString("billno");
                Date rmAgreementYear = dynamicObject.getDate("rm_agreement_year");
                // If any one of the four inputs is missing, rm_agm_number is left as it is.
                if (rmSaleOrg != null && rmAgmType != null && billNo != null && rmAgreementYear != null) {
                    String saleOrgNumber = rmSaleOrg.getString("number");
                    String agmTypeNumber = rmAgmType.getString("number");
                    // The year is taken in the server's default time zone, and so are today's
                    // month and day below.
                    LocalDate agreementYear = rmAgreementYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    int year = agreementYear.getYear();
                    Date now = new Date();
                    LocalDate today = now.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    int month = today.getMonthValue();
                    int day = today.getDayOfMonth();
                    // Takes the last six characters, so billno must have at least six.
                    String billNoTail = billNo.substring(billNo.length() - 6);
                    // Month and day are zero-padded and come from today, not the agreement date;
                    // e.g. year 2024, Mar 5 and bill no ending 000123 give "ORG_TYPE_20240305_000123".
                    String rmAgmNumber = saleOrgNumber + "_" + agmTypeNumber + "_" + year + String.format("%02d%02d", month, day) + "_" + billNoTail;
                    dynamicObject.set("rm_agm_number", rmAgmNumber);
                }
            }
        }
        // Saves every bill of the operation, including those whose number was not changed.
        SaveServiceHelper.update(dynamicObjects);
    }

}
