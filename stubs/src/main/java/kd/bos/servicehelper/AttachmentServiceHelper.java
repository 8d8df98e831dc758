// Stand-in for the host platform's attachment service: a bill's attachments are bos_attachment
// records in the store (the form, the bill's id, the attachment panel, the file's name and url).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentServiceHelper {

    /**
     * Each map here holds only name and url, whereas the platform's attachment maps also carry
     * other details of the file, such as its size.
     */
    public static List<Map<String, Object>> getAttachments(String formId, String pkId, String attachKey) {
        QFilter filter = new QFilter("formid", "=", formId).and("pkid", "=", pkId).and("attachkey", "=", attachKey);
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_attachment", "name,url", filter.toArray())) {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("name", row.getString("name"));
            attachment.put("url", row.getString("url"));
            attachments.add(attachment);
        }
        return attachments;
    }

    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            record.set("formid", formId);
            record.set("pkid", String.valueOf(pkId));
            record.set("attachkey", attachKey);
            record.set("name", attachment.get("name"));
            record.set("url", attachment.get("url"));
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }
}
