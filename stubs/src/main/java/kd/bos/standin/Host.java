// Stand-in for the host platform itself: the runner that is the start. It builds the store, saves
// the scenario's data through the ORM, then replays the scenario's steps as a user of the host
// would act, and prints what the user would see.
package kd.bos.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bill.BillShowParameter;
import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

import rm.fsdk.biz.report.RMAbstractReportFormPlugin;
import rm.fsdk.biz.report.RMAbstractReportQueryPlugin;

public final class Host {

    private static final StringBuilder OUT = new StringBuilder();

    private Host() {
    }

    public static void main(String[] args) throws IOException {
        run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
    }

    /** Runs a scenario from a fresh store; returns what it printed. */
    public static String run(String scenarioText) {
        OUT.setLength(0);
        JSONObject scenario = JSON.parseObject(scenarioText, Feature.OrderedField);
        Store.reset();
        RequestContext.get().setCurrUserId(scenario.getLongValue("user"));
        RequestContext.get().setOrgId(scenario.getLongValue("org"));
        Isc.reset(scenario.getJSONObject("isc"));
        JSONObject data = scenario.getJSONObject("data");
        for (String entity : data == null ? List.<String>of() : data.keySet()) {
            for (Object record : data.getJSONArray(entity)) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
                fill(obj, (JSONObject) record);
                SaveServiceHelper.save(new DynamicObject[]{obj});
            }
        }
        FormView.closeAll();
        JSONArray steps = scenario.getJSONArray("steps");
        for (Object s : steps == null ? new JSONArray() : steps) {
            JSONObject step = (JSONObject) s;
            try {
                if (step.containsKey("open") || step.containsKey("list")) {
                    open(step);
                } else if (step.containsKey("set") || step.containsKey("show")) {
                    model(step);
                } else if (step.containsKey("click") || step.containsKey("item") || step.containsKey("do")
                        || step.containsKey("close")) {
                    act(step);
                } else if (step.containsKey("select") || step.containsKey("rowclick") || step.containsKey("addrow")
                        || step.containsKey("deleterow")) {
                    entry(step);
                } else if (step.containsKey("push")) {
                    push(step);
                } else if (step.containsKey("operate")) {
                    operate(step);
                } else if (step.containsKey("import")) {
                    importRows(step);
                } else if (step.containsKey("service")) {
                    service(step);
                } else if (step.containsKey("event")) {
                    event(step);
                } else if (step.containsKey("report")) {
                    report(step);
                } else if (step.containsKey("workflow")) {
                    workflow(step);
                } else if (step.containsKey("print")) {
                    print(step);
                } else {
                    print("[error] 未知的步骤 " + step);
                }
            } catch (RuntimeException e) {
                print("[error] " + e.getMessage());
            }
        }
        return OUT.toString();
    }

    /**
     * Sets a record's fields from scenario or import data: entries are arrays of rows, a
     * multi-base-data field an array of ids, and base data an id or the fields that find it
     * (e.g. {"number": "T01"}).
     */
    public static void fill(DynamicObject obj, JSONObject record) {
        for (String key : record.keySet()) {
            DynamicProperty p = obj.getDataEntityType().getProperty(key);
            Object value = record.get(key);
            if (p != null && p.isCollection()) {
                for (Object item : (JSONArray) value) {
                    DynamicObject row = obj.getDynamicObjectCollection(key).addNew();
                    if (item instanceof JSONObject && "entry".equals(p.getKind())) {
                        fill(row, (JSONObject) item);
                    } else {
                        row.set("fbasedataid", find(p.getItemType().getProperty("fbasedataid"), item));
                    }
                }
            } else {
                obj.set(key, p != null && p.isRef() ? find(p, value) : value);
            }
        }
    }

    /** The id of the base data a value names: an id, or fields to look it up by. */
    private static Object find(DynamicProperty p, Object value) {
        if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject keys = (JSONObject) value;
        QFilter filter = QFilter.of("1=1");
        keys.forEach((k, v) -> filter.and(k, "=", v));
        List<DynamicObject> found = Query.load(p.getRefEntity(), filter.toArray(), null);
        return found.isEmpty() ? null : found.get(0).getPkValue();
    }

    private static void open(JSONObject step) {
        if (step.containsKey("list")) {
            JSONArray selected = step.getJSONArray("selected");
            FormView.openList(step.getString("list"), selected == null ? new Object[0]
                    : selected.stream().map(Values::toLong).toArray());
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(step.getString("open"));
        parameter.setPkId(Values.toLong(step.get("id")));
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            params.forEach((key, value) -> parameter.setCustomParam(key, value instanceof Integer ? Values.toLong(value) : value));
        }
        FormView.open(parameter, null);
    }

    /** Sets a field of the view's data as a user would, or shows the data or a combo's items. */
    private static void model(JSONObject step) {
        FormView view = FormView.top();
        if (step.containsKey("show")) {
            String key = step.getString("show");
            if ("model".equals(key)) {
                print("[model] " + view.getFormId());
                showData("  ", view.getModel().getDataEntity());
            } else {
                StringJoiner items = new StringJoiner(", ", "[combo] " + key + ": ", "");
                ((ComboEdit) view.getControl(key)).getComboItems().forEach(i -> items.add(i.getValue() + "=" + i.getCaption()));
                print(items.toString());
            }
            return;
        }
        DataModel model = (DataModel) view.getModel();
        String key = step.getString("set");
        DynamicProperty p = ((MainEntityType) model.getDataEntity().getDataEntityType()).getAllEntities().values().stream()
                .map(e -> e.getProperty(key)).filter(f -> f != null).findFirst().orElseThrow();
        Object value = p.isRef() ? find(p, step.get("value")) : step.get("value");
        String entry = model.entryKey(key);
        if (entry == null) {
            model.setValue(key, value);
        } else {
            int row = step.getIntValue("row");
            model.setEntryCurrentRowIndex(entry, row);
            model.setValue(key, value, row, step.containsKey("parentRow") ? step.getIntValue("parentRow") : -1);
        }
    }

    private static void act(JSONObject step) {
        FormView view = FormView.top();
        if (step.containsKey("click")) {
            view.click(step.getString("click"));
        } else if (step.containsKey("item")) {
            view.clickItem(step.getString("toolbar"), step.getString("item"));
        } else if (step.containsKey("do")) {
            view.invokeOperation(step.getString("do"));
        } else {
            view.close();
        }
    }

    private static void entry(JSONObject step) {
        FormView view = FormView.top();
        if (step.containsKey("select")) {
            JSONArray rows = step.getJSONArray("rows");
            ((EntryGrid) view.getControl(step.getString("select"))).selectRows(rows.stream().mapToInt(r -> (Integer) r).toArray(), 0);
        } else if (step.containsKey("rowclick")) {
            view.rowClick(step.getString("rowclick"), step.getIntValue("row"));
        } else if (step.containsKey("addrow")) {
            view.getModel().createNewEntryRow(step.getString("addrow"));
        } else {
            JSONArray rows = step.getJSONArray("rows");
            for (int i = rows.size() - 1; i >= 0; i--) {
                view.getModel().deleteEntryRow(step.getString("deleterow"), rows.getIntValue(i));
            }
        }
    }

    /** Prints the fields of a record that hold other than their default, then its entries' rows. */
    private static void showData(String indent, DynamicObject data) {
        StringJoiner line = new StringJoiner(", ", indent, "");
        List<DynamicProperty> entries = new ArrayList<>();
        for (DynamicProperty p : data.getDataEntityType().getProperties().values()) {
            Object value = p.isCollection() ? null : p.isRef() ? data.getDynamicObject(p.getName()) : data.get(p.getName());
            if (p.isCollection()) {
                entries.add(p);
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                line.add(p.getName() + "=" + (ref.containsProperty("number") ? ref.getString("number") : ref.getPkValue()));
            } else if (value != null && !Values.eq(value, p.defaultValue()) && !"id".equals(p.getName())) {
                line.add(p.getName() + "=" + show(value));
            }
        }
        print(line.toString());
        for (DynamicProperty entry : entries) {
            List<DynamicObject> rows = data.getDynamicObjectCollection(entry.getName());
            for (int i = 0; i < rows.size(); i++) {
                print(indent + entry.getName() + "[" + i + "]");
                showData(indent + "  ", rows.get(i));
            }
        }
    }

    /** Pushes bills by a conversion rule and shows the target bills it made. */
    private static void push(JSONObject step) {
        String ruleId = step.getString("push");
        String source = Meta.keys().stream().filter(k -> {
            JSONObject rules = Meta.entity(k).getDesign().getJSONObject("botp");
            return rules != null && rules.containsKey(ruleId);
        }).findFirst().orElseThrow(() -> new IllegalArgumentException("没有转换规则 " + ruleId));
        PushArgs args = new PushArgs();
        args.setRuleId(ruleId);
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(Meta.entity(source).getDesign().getJSONObject("botp").getJSONObject(ruleId).getString("target"));
        step.getJSONArray("ids").forEach(id -> args.getSelectedRows().add(new ListSelectedRow(Values.toLong(id))));
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        print("[push] " + ruleId + " -> " + (result.isSuccess() ? result.getTargets().size() + " 张 " + args.getTargetEntityNumber()
                : "失败 " + result.getMessage()));
        result.getTargets().forEach(target -> showData("  ", target));
    }

    private static void operate(JSONObject step) {
        String key = step.getString("operate");
        String entity = step.getString("entity");
        JSONArray f = step.getJSONArray("filter");
        Object[] ids = f == null ? step.getJSONArray("ids").stream().map(Values::toLong).toArray()
                : Query.load(entity, filter(f).toArray(), null).stream()
                .map(DynamicObject::getPkValue).toArray();
        OperationResult result = Operations.run(entity, key, ids, null);
        print(result, "[operate] " + key + " " + entity);
    }

    /** Prints an operation's result as the user is shown it. */
    public static void print(OperationResult result, String title) {
        print(title + " -> " + (result.isSuccess() ? "成功 " : "失败 ") + show(result.getSuccessPkIds()));
        for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
            print("  " + (error.getPkValue() == null ? "" : error.getPkValue() + ": ") + firstLine(error.getMessage()));
        }
    }

    private static void importRows(JSONObject step) {
        String entity = step.getString("import");
        BatchImportPlugin plugin = (BatchImportPlugin) Operations.newInstance(
                Meta.entity(entity).getDesign().getString("import"));
        plugin.setBillFormId(entity);
        List<ImportBillData> rows = new ArrayList<>();
        JSONArray data = step.getJSONArray("rows");
        for (int i = 0; i < data.size(); i++) {
            rows.add(new ImportBillData(data.getJSONObject(i), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        ApiResult result = plugin.importData(rows, logger);
        for (Object[] line : logger.getLines()) {
            print("[import] 第" + line[0] + "行" + (Boolean.TRUE.equals(line[2]) ? "失败: " : ": ") + firstLine((String) line[1]));
        }
        print("[import] " + entity + " -> " + (result.getSuccess() ? "成功 " : "失败 ") + firstLine(result.getMessage()));
    }

    private static String firstLine(String text) {
        return text == null ? null : text.strip().split("\\R", 2)[0];
    }

    private static void service(JSONObject step) {
        Object result = DispatchServiceHelper.invokeBizService("yrpg", "rc", step.getString("service"),
                step.getString("method"), step.getJSONArray("args").toArray());
        print("[service] " + step.getString("service") + "." + step.getString("method") + " -> " + show(result));
    }

    private static void event(JSONObject step) {
        String number = step.getString("event");
        for (String entity : Meta.keys()) {
            JSONObject events = Meta.entity(entity).getDesign().getJSONObject("events");
            JSONArray subscribers = events == null ? null : events.getJSONArray(number);
            for (Object subscriber : subscribers == null ? new JSONArray() : subscribers) {
                IEventServicePlugin plugin = (IEventServicePlugin) TypesContainer
                        .getOrRegisterSingletonInstance((String) subscriber);
                Object result = plugin.handleEvent(new EntityEvent(number, step.getString("source"), entity));
                print("[event] " + number + " " + subscriber + " -> " + show(result));
            }
        }
    }

    /**
     * Queries a report as its user would: the form's plug-ins check the filter (a refusal stops),
     * the query plug-in gives the rows, and the form's plug-ins say which columns sort and filter.
     */
    private static void report(JSONObject step) {
        String form = step.getString("report");
        MainEntityType type = Meta.entity(form);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(form);
        FormView view = FormView.open(parameter, null);
        JSONObject given = step.containsKey("filter") ? step.getJSONObject("filter") : new JSONObject();
        Map<String, FilterItemInfo> items = new LinkedHashMap<>();
        for (DynamicProperty p : type.getProperties().values()) {
            Object value = given.get(p.getName());
            if (value != null && p.isCollection()) {
                DynamicObjectCollection objects = new DynamicObjectCollection(Meta.entity(p.getRefEntity()), null);
                for (Object item : (JSONArray) value) {
                    objects.add(Store.find(p.getRefEntity(), find(p.getItemType().getProperty("fbasedataid"), item)));
                }
                value = objects;
            } else if (value != null && p.isRef()) {
                value = Store.find(p.getRefEntity(), find(p, value));
            }
            items.put(p.getName(), new FilterItemInfo(p.convert(value)));
        }
        List<QFilter> heads = new ArrayList<>();
        for (Object h : step.containsKey("headFilters") ? step.getJSONArray("headFilters") : new JSONArray()) {
            heads.add(filter((JSONArray) h));
        }
        ReportQueryParam param = new ReportQueryParam(new FilterInfo(items, heads));
        for (AbstractFormPlugin plugin : view.plugins()) {
            if (!((RMAbstractReportFormPlugin) plugin).verifyQuery(param)) {
                return;
            }
        }
        RMAbstractReportQueryPlugin query = (RMAbstractReportQueryPlugin) Operations.newInstance(
                type.getDesign().getString("queryPlugin"));
        query.setQueryParam(param);
        DataSet rows;
        try {
            rows = query.query(param, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        String[] names = rows.getRowMeta().getFieldNames();
        List<Row> list = new ArrayList<>();
        rows.forEach(list::add);
        print("[report] " + form + ": " + list.size() + " 行");
        for (Row row : list) {
            StringJoiner line = new StringJoiner(", ", "  ", "");
            for (int i = 0; i < names.length; i++) {
                line.add(names[i] + "=" + show(row.get(i)));
            }
            print(line.toString());
        }
        List<SortAndFilterEvent> columns = Arrays.stream(names).map(SortAndFilterEvent::new).toList();
        view.plugins().forEach(p -> ((RMAbstractReportFormPlugin) p).setSortAndFilter(columns));
        print("[columns] " + columns.stream().filter(c -> c.isSort() && c.isFilter())
                .map(SortAndFilterEvent::getColumnName).collect(Collectors.joining(", ")));
    }

    /** Asks the participant plug-in of a workflow node for the users who act on a bill there. */
    private static void workflow(JSONObject step) {
        String entity = step.getString("workflow");
        String node = step.getString("node");
        JSONObject processes = Meta.entity(entity).getDesign().getJSONObject("workflow");
        List<JSONObject> found = new ArrayList<>();
        (processes == null ? new JSONObject() : processes).forEach((process, nodes) -> {
            if ((!step.containsKey("process") || process.equals(step.getString("process")))
                    && ((JSONObject) nodes).containsKey(node)) {
                found.add(((JSONObject) nodes).getJSONObject(node));
            }
        });
        if (found.size() != 1) {
            throw new IllegalArgumentException(found.isEmpty() ? entity + " 没有流程节点 " + node
                    : "流程节点 " + node + " 在多个流程中，请指明流程");
        }
        IWorkflowPlugin plugin = (IWorkflowPlugin) Operations.newInstance(found.get(0).getString("plugin"));
        JSONObject params = found.get(0).containsKey("params") ? found.get(0).getJSONObject("params") : new JSONObject();
        List<Long> users = plugin.calcUserIds(new AgentExecution(step.getString("id"), entity, node, params));
        print("[workflow] " + entity + " " + step.getString("id") + " " + node + " -> " + show(users));
    }

    private static void print(JSONObject step) {
        JSONArray f = step.getJSONArray("filter");
        QFilter[] filters = f == null ? null : filter(f).toArray();
        Object[] result = Query.select(step.getString("print"), step.getString("fields"), filters, null);
        String[] names = (String[]) result[0];
        @SuppressWarnings("unchecked")
        List<Object[]> rows = (List<Object[]>) result[1];
        print("[print] " + step.getString("print") + ": " + rows.size() + " 行");
        for (Object[] row : rows) {
            StringJoiner line = new StringJoiner(", ", "  ", "");
            for (int i = 0; i < names.length; i++) {
                line.add(names[i] + "=" + show(row[i]));
            }
            print(line.toString());
        }
    }

    /** A scenario's condition ["<field>", "<op>", value] as a filter. */
    private static QFilter filter(JSONArray f) {
        return new QFilter(f.getString(0), f.getString(1), f.get(2));
    }

    /** A value as the user would read it. */
    public static String show(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (v instanceof Object[]) {
            return Arrays.toString((Object[]) v);
        }
        if (v instanceof Collection || v instanceof java.util.Map) {
            return JSON.toJSONString(v);
        }
        return String.valueOf(v);
    }

    /** Prints a line of what the user sees. */
    public static void print(String line) {
        System.out.println(line);
        OUT.append(line).append('\n');
    }
}
