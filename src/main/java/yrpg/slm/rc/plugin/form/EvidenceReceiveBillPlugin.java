/*
 * Fills a new evidence bill from the custom parameters it was opened with, and saves it straight
 * away. When an id parameter is present, the header takes the bill number, business id, sales
 * organisation, sales team, invoice date and the current time. Each element of the cust array
 * fills one row of entryentity with ids, amounts and back references to the source bill. The
 * entity is then saved as yrpg_evidence, and EvidenceUploadBillPlugin finds it later by
 * yrpg_textfield.
 */
package yrpg.slm.rc.plugin.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 *证据接收信息
 *
 */
public class EvidenceReceiveBillPlugin extends AbstractBillPlugIn implements Plugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter=this.getView().getFormShowParameter();
        // The id parameter gates the whole prefill: without it, the new bill is left as created
        // and nothing is saved.
        Long id=(Long)formShowParameter.getCustomParam("id");
        if(id!=null){
            String billno=(String)formShowParameter.getCustomParam("billno");
            // business and cust must be held as fastjson JSONObject and JSONArray, because a value
            // of another type fails these casts.
            JSONObject business=(JSONObject)formShowParameter.getCustomParam("business");
            JSONArray cust=(JSONArray)formShowParameter.getCustomParam("cust");
            //销售组织
            Long companyId=(Long)formShowParameter.getCustomParam("companyId");
            //销售团队
            Long salesTeam=(Long) formShowParameter.getCustomParam("salesTeam");
            // Parses jdeDate as a String in this pattern and leaves it empty when none is given; a
            // value of another type or format fails the cast or the parse, and the parse error is
            // rethrown unchecked, aborting the prefill.
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date jdeDate=null;
            try {
                jdeDate=formShowParameter.getCustomParam("jdeDate")==null?null:sdf.parse((String) formShowParameter.getCustomParam("jdeDate"));
            } catch (ParseException ex) {
                throw new RuntimeException(ex);
            }
            this.getModel().setValue("yrpg_textfield",billno);
            // A null business throws a NullPointerException here, before any row is filled; only
            // its id is stored.
            this.getModel().setValue("yrpg_business",business.getLong("id"));
            // The bill date is the moment of creation, not a passed-in value.
            this.getModel().setValue("yrpg_date",new Date());
            this.getModel().setValue("yrpg_orgfield",companyId);
            this.getModel().setValue("yrpg_sales_team",salesTeam);
            this.getModel().setValue("yrpg_jdeinvoice_date",jdeDate);
            //获取循环的行
            int newEntryRow=0;
            // Row 0 already exists on a new bill, so the loop fills it first and creates each
            // later row after filling the previous one; with an empty cust, no row is filled and
            // the bill is saved with its blank first row.
            for(int i=0;i<cust.size();i++){
                // An element without a yrpg_dealer_base object leaves the cell null instead of
                // failing, and the same holds for yrpg_result_base below.
                this.getModel().setValue("yrpg_dealer_base",cust.getJSONObject(i).getJSONObject("yrpg_dealer_base")==null?null: cust.getJSONObject(i).getJSONObject("yrpg_dealer_base").getLong("id"),newEntryRow);
                this.getModel().setValue("yrpg_result_base",cust.getJSONObject(i).getJSONObject("yrpg_result_base")==null?null: cust.getJSONObject(i).getJSONObject("yrpg_result_base").getLong("id"),newEntryRow);
                this.getModel().setValue("yrpg_apply_mer",cust.getJSONObject(i).getBigDecimal("yrpg_apply_mer"),newEntryRow);
                this.getModel().setValue("yrpg_pay_merge",cust.getJSONObject(i).getBigDecimal("yrpg_pay_merge"),newEntryRow);
                this.getModel().setValue("yrpg_first_char",cust.getJSONObject(i).getBigDecimal("yrpg_first_char"),newEntryRow);
                this.getModel().setValue("yrpg_result_char",cust.getJSONObject(i).getBigDecimal("yrpg_result_char"),newEntryRow);
                //源单编号
                this.getModel().setValue("yrpg_source_billno",billno,newEntryRow);
                //证据上报单id
                this.getModel().setValue("yrpg_bigintfield",id,newEntryRow);
                //费用归集子单明细id
                this.getModel().setValue("yrpg_bigintfield1",cust.getJSONObject(i).getLong("id"),newEntryRow);
                // A new row is created only while the row just filled is not the last one needed.
                // With three elements, rows 0 and 1 each trigger a new row, and after row 2 is
                // filled its index equals size minus one, so no spare row is added, provided the
                // created rows take indexes 1 and 2 in turn.
                if(cust.size()-1!=newEntryRow){
                    newEntryRow=this.getModel().createNewEntryRow("entryentity");
                }
            }
            //保存单据
            SaveServiceHelper.saveOperate("yrpg_evidence", new DynamicObject[]{this.getModel().getDataEntity()}, OperateOption.create());
        }
    }
}
