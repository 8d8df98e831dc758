/*
 * Builds an unsaved rm_rc_protocol_changed record that logs a recalculation request and returns it
 * for the caller to save.
 */
package yrpg.gmscm.rc.rcd.tools;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yrpg.gmscm.rc.rcd.enumerate.StatusEnum;

public class SaveRecalculationLog {

   public  static DynamicObject saveProtocolChanged (JSONObject jsonObject,String calcBillNo,String remark){
       DynamicObject protocolChanged = BusinessDataServiceHelper.newDynamicObject("rm_rc_protocol_changed");
       protocolChanged.set("billstatus",StatusEnum.C.getKey());
       // The bill number is generated while billstatus is the only field set, so the fields
       // assigned afterwards cannot affect it.
       String billNo = GetFieldsHelper.getBillNo(protocolChanged);
       protocolChanged.set("billno",billNo);
       protocolChanged.set("rm_clause_no",calcBillNo);
       protocolChanged.set("rm_exec_status","0");
       protocolChanged.set("rm_load_status","0");
       protocolChanged.set("rm_recalculation_reason",remark);
       // Copied last, so any key in jsonObject overrides the defaults set above, including billno.
       jsonObject.forEach(protocolChanged::set);
       return protocolChanged;
    }
}
