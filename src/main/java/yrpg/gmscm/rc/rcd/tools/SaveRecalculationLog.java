package yrpg.gmscm.rc.rcd.tools;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveRecalculationLog {

   public  static DynamicObject saveProtocolChanged (JSONObject jsonObject,String calcBillNo,String remark){
       // The bill number is generated after billstatus is set, because the code rule is evaluated
       // against this object.
       DynamicObject newConfigGoods = BusinessDataServiceHelper.newDynamicObject("rm_rc_protocol_changed");
       newConfigGoods.set("billstatus","C");
       String billNo = GetFieldsHelper.getBillNo(newConfigGoods);
       newConfigGoods.set("billno",billNo);
       newConfigGoods.set("rm_clause_no",calcBillNo);
       newConfigGoods.set("rm_exec_status","0");
       newConfigGoods.set("rm_load_status","0");
       newConfigGoods.set("rm_recalculation_reason",remark);
       // Keys from the JSON are applied last and overwrite any of the defaults above that have the
       // same name.
       jsonObject.forEach(newConfigGoods::set);
       return newConfigGoods;
    }
}
