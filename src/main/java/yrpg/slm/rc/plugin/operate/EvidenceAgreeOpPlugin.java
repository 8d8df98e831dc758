/*
 * For each evidence bill in the operation, finds the settlement bill whose billno equals
 * yrpg_textfield. It copies the two char amounts from the evidence entry rows onto that bill's
 * customer-merge rows and copies the evidence attachments to it. The settlement bills are loaded
 * with only the customer-merge fields needed, collected, and updated together once every evidence
 * bill is processed. An evidence bill with no matching settlement bill is skipped, and only the
 * first loaded match is used.
 */
package yrpg.slm.rc.plugin.operate;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.sdk.plugin.Plugin;

import org.apache.commons.lang.StringUtils;

public class EvidenceAgreeOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("yrpg_textfield");
        e.getFieldKeys().add("entryentity.yrpg_first_char");
        e.getFieldKeys().add("entryentity.yrpg_result_char");
        e.getFieldKeys().add("entryentity.yrpg_bigintfield1");

        e.getFieldKeys().add("attachmentpanel");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<DynamicObject> settleBillList = new ArrayList<>();
        for(DynamicObject bill : e.getDataEntities()){
            String billno = bill.getString("yrpg_textfield");
            DynamicObject[] settleBills = BusinessDataServiceHelper.load("rm_rcd_settle_ask",
                    "yrpg_rm_cust_merge_co.id,yrpg_rm_cust_merge_co.yrpg_first_char,yrpg_rm_cust_merge_co.yrpg_result_char",
                    new QFilter[]{new QFilter("billno", "=", billno)});
            if(settleBills.length>0) {
                DynamicObject settleBill = settleBills[0];
                DynamicObjectCollection custs = settleBill.getDynamicObjectCollection("yrpg_rm_cust_merge_co");
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");

                for(DynamicObject entry : entrys){
                    for(DynamicObject cust : custs){
                        // An evidence row updates the customer-merge row whose id equals its
                        // yrpg_bigintfield1; a row with no such id changes nothing.
                        if(entry.getLong("yrpg_bigintfield1") == cust.getLong("id")){
                            cust.set("yrpg_first_char", entry.getBigDecimal("yrpg_first_char"));
                            cust.set("yrpg_result_char", entry.getBigDecimal("yrpg_result_char"));
                        }
                    }
                }

                List<Map<String, Object>> attachmentData = AttachmentServiceHelper.getAttachments("yrpg_evidence", bill.getPkValue().toString(), "attachmentpanel");
                attachmentData.forEach((attach) -> {
                    try {
                        // Each attachment map is reused for the upload, with lastModified cleared
                        // and its url decoded once and turned into a storage path. If decoding
                        // throws, the stack trace is printed and that map keeps its url.
                        attach.put("lastModified", null);
                        attach.put("url", this.getPathfromDownloadUrl(URLDecoder.decode(String.valueOf(attach.get("url")), "UTF-8")));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                });
                AttachmentServiceHelper.upload("rm_rcd_settle_ask", settleBill.getPkValue(), "attachmentpanel", attachmentData);
                settleBillList.add(settleBill);
            }

        }
        SaveServiceHelper.update(settleBillList.toArray(new DynamicObject[0]));

    }

    /**
     * Takes the text after path=, decodes it a second time and passes it to FilePathUtil.dealPath
     * with attach. Example: given x?path=%2Fdir%2Fa.pdf, the text /dir/a.pdf reaches dealPath; a
     * url without path= gives an empty string.
     */
    private String getPathfromDownloadUrl(String url) throws IOException {
        String path = StringUtils.substringAfter(url, "path=");
        path = URLDecoder.decode(path, "UTF-8");
        return FilePathUtil.dealPath(path, "attach");
    }
}
