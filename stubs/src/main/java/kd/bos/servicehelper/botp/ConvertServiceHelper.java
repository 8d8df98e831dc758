// Stand-in for the host platform's conversion service. A push follows a rule of the source
// entity's metadata ("botp": rule id -> target, the filter its source bills must pass, field map,
// entry maps, convert plug-ins): each matching source bill gives a target bill whose fields take the values of the mapped source paths (or the
// given constants), with a target entry row per row of the mapped source entry; then the rule's
// convert plug-ins hear afterFieldMapping. The targets are not saved.
package kd.bos.servicehelper.botp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Meta;
import kd.bos.standin.Operations;
import kd.bos.standin.Query;

public class ConvertServiceHelper {

    @SuppressWarnings("unchecked")
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        JSONObject rules = Meta.entity(args.getSourceEntityNumber()).getDesign().getJSONObject("botp");
        JSONObject rule = rules == null ? null : rules.getJSONObject(args.getRuleId());
        if (rule == null || !rule.getString("target").equals(args.getTargetEntityNumber())) {
            result.setMessage("无匹配规则");
            return result;
        }
        MainEntityType target = Meta.entity(args.getTargetEntityNumber());
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<ListSelectedRow> matching = args.getSelectedRows().stream().filter(row -> rule.getString("filter") == null
                || !Query.load(args.getSourceEntityNumber(), new QFilter[]{new QFilter("id", "=", row.getPrimaryKeyValue()),
                QFilter.of(rule.getString("filter"))}, null).isEmpty()).toList();
        if (matching.isEmpty()) {
            result.setMessage("无匹配规则");
            return result;
        }
        for (ListSelectedRow row : matching) {
            QFilter byId = new QFilter("id", "=", row.getPrimaryKeyValue());
            JSONObject fields = rule.getJSONObject("fields");
            Object[] head = Query.select(args.getSourceEntityNumber(), paths(fields) + ",id", byId.toArray(), null);
            if (((List<Object[]>) head[1]).isEmpty()) {
                result.getBillReports().add(new SourceBillReport(row.getPrimaryKeyValue(), "源单不存在"));
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(target.getName());
            map(fields, (String[]) head[0], ((List<Object[]>) head[1]).get(0), bill);
            JSONObject entries = rule.getJSONObject("entries");
            for (String targetEntry : entries == null ? List.<String>of() : entries.keySet()) {
                JSONObject entry = entries.getJSONObject(targetEntry);
                JSONObject entryFields = entry.getJSONObject("fields");
                Object[] rows = Query.select(args.getSourceEntityNumber(), paths(entryFields) + "," + entry.getString("source") + ".id",
                        byId.toArray(), null);
                for (Object[] values : (List<Object[]>) rows[1]) {
                    map(entryFields, (String[]) rows[0], values, bill.getDynamicObjectCollection(targetEntry).addNew());
                }
            }
            set.add(new ExtendedDataEntity(bill));
            result.getTargets().add(bill);
            result.getBillReports().add(new SourceBillReport(row.getPrimaryKeyValue(), null));
        }
        JSONArray plugins = rule.getJSONArray("plugins");
        for (Object name : plugins == null ? new JSONArray() : plugins) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Operations.newInstance((String) name);
            plugin.setTgtMainType(target);
            plugin.afterFieldMapping(new AfterFieldMappingEventArgs(set));
        }
        return result;
    }

    /** The source paths a field map reads, as a query's field list (constants read none). */
    private static String paths(Map<String, Object> fields) {
        return String.join(",", fields.values().stream().filter(v -> v instanceof String).map(v -> (String) v).toList());
    }

    /** Sets each mapped field from its source path's value, or to its constant. */
    private static void map(Map<String, Object> fields, String[] names, Object[] values, DynamicObject into) {
        fields.forEach((field, source) -> {
            if (!(source instanceof String)) {
                into.set(field, source);
                return;
            }
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(source)) {
                    into.set(field, values[i]);
                    return;
                }
            }
        });
    }
}
