// Stand-in for the host platform's views: an open bill, form or list with its plug-ins registered
// in the metadata ("formPlugins", "listPlugins"), its controls ("controls": toolbars with the
// operation each item runs, buttons, panels; entries are grids, combo fields combo editors), its
// data model, and the views it opened. The runner acts on the view opened last.
package kd.bos.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class FormView implements IFormView {

    private static final Deque<FormView> OPEN = new ArrayDeque<>();

    private final MainEntityType type;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final boolean list;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private DataModel model;
    private Object returnData;

    private FormView(FormShowParameter parameter, FormView parent, boolean list) {
        this.type = Meta.entity(parameter.getFormId());
        this.parameter = parameter;
        this.parent = parent;
        this.list = list;
        JSONArray classes = type.getDesign().getJSONArray(list ? "listPlugins" : "formPlugins");
        for (Object name : classes == null ? new JSONArray() : classes) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Operations.newInstance((String) name);
            plugin.setView(this);
            plugins.add(plugin);
        }
        OPEN.push(this);
    }

    /** The view the user acts on: the one opened last and not closed. */
    public static FormView top() {
        if (OPEN.isEmpty()) {
            throw new IllegalStateException("没有打开的界面");
        }
        return OPEN.peek();
    }

    public static void closeAll() {
        OPEN.clear();
    }

    /** Opens a list of an entity with these rows selected. */
    public static FormView openList(String entity, Object[] selected) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entity);
        FormView view = new FormView(parameter, null, true);
        for (Object pk : selected) {
            view.selectedRows.add(new ListSelectedRow(pk));
        }
        Host.print("[list] " + entity);
        view.plugins.forEach(p -> p.registerListener(new EventObject(view)));
        return view;
    }

    /** Opens a form, or a bill: stored when the parameter names its id, else new. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        Map<String, Object> params = new HashMap<>();
        parameter.getCustomParams().forEach((key, value) -> params.put(key, transport(value)));
        parameter.setCustomParams(params);
        FormView view = new FormView(parameter, parent, false);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        Host.print("[open] " + parameter.getFormId() + (pk == null ? "" : " " + pk));
        view.plugins.forEach(p -> p.registerListener(new EventObject(view)));
        if (pk == null || Values.toLong(pk) == 0) {
            DynamicObject data = new DynamicObject(view.type);
            DataModel.newRows(data);
            view.model = new DataModel(view, data);
            view.plugins.forEach(p -> p.afterCreateNewData(new EventObject(view)));
        } else {
            DynamicObject data = Store.find(parameter.getFormId(), pk);
            if (data == null) {
                throw new IllegalArgumentException("单据 " + pk + " 不存在");
            }
            view.model = new DataModel(view, data);
            view.plugins.forEach(p -> p.afterLoadData(new EventObject(view)));
        }
        view.plugins.forEach(p -> p.afterBindData(new EventObject(view)));
        return view;
    }

    /** Opens a new bill copied from the stored bill the parameter names. */
    private FormView openCopy(BillShowParameter parameter) {
        DynamicObject copy = (DynamicObject) new CloneUtils(true, true).clone(Store.find(parameter.getFormId(), parameter.getPkId()));
        for (String field : List.of("billno", "billstatus", "auditor", "auditdate")) {
            if (copy.containsProperty(field)) {
                copy.set(field, copy.getDataEntityType().getProperty(field).defaultValue());
            }
        }
        FormShowParameter shown = new FormShowParameter();
        shown.setFormId(parameter.getFormId());
        shown.setCustomParams(parameter.getCustomParams());
        FormView view = new FormView(shown, this, false);
        Host.print("[open] " + parameter.getFormId() + " 复制自 " + parameter.getPkId());
        view.plugins.forEach(p -> p.registerListener(new EventObject(view)));
        view.model = new DataModel(view, copy);
        view.plugins.forEach(p -> p.afterBindData(new EventObject(view)));
        return view;
    }

    /**
     * A custom parameter as the host carries it to the form it shows: data objects become JSON
     * objects (a referenced record with its own values only), collections JSON arrays, dates text.
     */
    private static Object transport(Object value) {
        if (value instanceof DynamicObject) {
            return json((DynamicObject) value, true);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            ((Collection<?>) value).forEach(item -> array.add(transport(item)));
            return array;
        }
        return value instanceof Date ? Values.toStr(value) : value;
    }

    private static JSONObject json(DynamicObject data, boolean deep) {
        JSONObject json = new JSONObject();
        for (DynamicProperty p : data.getDataEntityType().getProperties().values()) {
            if (p.isCollection()) {
                if (deep) {
                    json.put(p.getName(), transport(data.getDynamicObjectCollection(p.getName())));
                }
            } else if (p.isRef()) {
                DynamicObject ref = deep ? data.getDynamicObject(p.getName()) : null;
                json.put(p.getName(), ref == null ? null : json(ref, false));
            } else {
                json.put(p.getName(), transport(data.get(p.getName())));
            }
        }
        return json;
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            JSONObject defined = type.getDesign().getJSONObject("controls");
            Object kind = defined == null ? null : defined.get(key);
            DynamicProperty field = type.getAllEntities().values().stream().map(e -> e.getProperty(key))
                    .filter(p -> p != null).findFirst().orElse(null);
            if (kind instanceof JSONObject) {
                control = new Toolbar(key);
            } else if ("button".equals(kind)) {
                control = new Button(key);
            } else if ("container".equals(kind)) {
                control = new Container(key);
            } else if (field != null && "entry".equals(field.getKind())) {
                control = new EntryGrid(key);
            } else if (field != null && "combo".equals(field.getKind())) {
                control = new ComboEdit(key);
            } else if (field != null) {
                control = new Control(key);
            } else {
                return null;
            }
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        open(parameter, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        OPEN.remove(this);
        Host.print("[close] " + getFormId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && parent != null) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    /** Runs an operation of the view with its plug-ins' before and after events. */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        Object def = Operations.operation(getFormId(), operationKey);
        String kind = Operations.kind(def, operationKey);
        FormOperate operate = new FormOperate(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = new OperationResult();
        if (Operations.KINDS.contains(kind) || "custom".equals(kind)) {
            result = list ? Operations.run(getFormId(), operationKey, selectedRows.getPrimaryKeyValues(), null)
                    : Operations.run(getFormId(), operationKey, new DynamicObject[]{model.getDataEntity()}, null);
            Host.print(result, "[do] " + operationKey + " " + getFormId());
        } else if ("deleteentry".equals(kind)) {
            String entry = ((JSONObject) def).getString("entry");
            int[] rows = ((EntryGrid) getControl(entry)).getSelectRows();
            for (int i = rows.length - 1; i >= 0; i--) {
                model.deleteEntryRow(entry, rows[i]);
            }
        } else if ("copy".equals(kind)) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getFormId());
            bill.setPkId(selectedRows.getPrimaryKeyValues()[0]);
            BeforeShowBillFormEvent show = new BeforeShowBillFormEvent(this, bill);
            plugins.forEach(p -> ((AbstractListPlugin) p).beforeShowBill(show));
            openCopy(bill);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    /** A user's click of a toolbar item: its listeners (a list's plug-ins too), then its operation. */
    public void clickItem(String toolbarKey, String itemKey) {
        Toolbar toolbar = getControl(toolbarKey);
        String operationKey = type.getDesign().getJSONObject("controls").getJSONObject(toolbarKey).getString(itemKey);
        Set<ItemClickListener> listeners = new LinkedHashSet<>(toolbar.getItemClickListeners());
        if (list) {
            listeners.addAll(plugins);
        }
        listeners.forEach(l -> l.beforeItemClick(new BeforeItemClickEvent(toolbar, itemKey, operationKey)));
        listeners.forEach(l -> l.itemClick(new ItemClickEvent(toolbar, itemKey, operationKey)));
        if (operationKey != null) {
            invokeOperation(operationKey);
        }
    }

    /** A user's click of a control: its listeners' before and click events. */
    public void click(String key) {
        Control control = getControl(key);
        List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
        listeners.forEach(l -> l.beforeClick(new BeforeClickEvent(control)));
        listeners.forEach(l -> l.click(new EventObject(control)));
    }

    /** A user's click of an entry row: it becomes the current row, and the grid's listeners hear it. */
    public void rowClick(String entry, int row) {
        model.setEntryCurrentRowIndex(entry, row);
        EntryGrid grid = getControl(entry);
        new ArrayList<>(grid.getRowClickListeners()).forEach(l -> l.entryRowClick(new RowClickEvent(grid, row)));
    }

    /**
     * Does nothing in this stub, while the platform's view sends the model's current values to the
     * client page.
     */
    @Override
    public void updateView() {
    }

    /**
     * Does nothing here for the given key, while the platform refreshes that control on the client
     * page.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Only prints the keys and whether they are editable or locked, while the platform sets the
     * enabled state of those controls on the page.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        Host.print("[view] " + String.join(",", keys) + (Boolean.TRUE.equals(enable) ? " 可编辑" : " 锁定"));
    }

    /**
     * Prints the message to the console instead of showing a tip notification on the user's page
     * as the platform does.
     */
    @Override
    public void showTipNotification(String message) {
        Host.print("[tip] " + message);
    }

    /**
     * Prints the message to the console instead of showing a success notification on the user's
     * page as the platform does.
     */
    @Override
    public void showSuccessNotification(String message) {
        Host.print("[success] " + message);
    }
}
