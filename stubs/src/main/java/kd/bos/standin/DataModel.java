// Stand-in for the host platform's data model of a bill or form view: reads and writes the view's
// data by field key, keeps each entry's current row, and tells the view's plug-ins of changes.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class DataModel implements IDataModel {

    private final FormView view;
    private final DynamicObject data;
    /** Every property of the data and its entries by key. */
    private final Map<String, DynamicProperty> properties = new HashMap<>();
    /** The entry property that holds each entry type. */
    private final Map<DynamicObjectType, EntryProp> entryOf = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();

    public DataModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
        for (EntityType entity : ((MainEntityType) data.getDataEntityType()).getAllEntities().values()) {
            for (DynamicProperty p : entity.getProperties().values()) {
                properties.putIfAbsent(p.getName(), p);
                if (p instanceof EntryProp) {
                    entryOf.put(p.getItemType(), (EntryProp) p);
                }
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public Object getValue(String key) {
        return owner(key, currentRow(entryKey(key)), -1).get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return owner(key, row, -1).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, currentRow(entryKey(key)), -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicObject owner = owner(key, row, parentRow);
        Object old = owner.getRaw(key);
        owner.set(key, value);
        if (!Values.eq(old, owner.getRaw(key))) {
            view.plugins().forEach(p -> p.propertyChanged(new PropertyChangedArgs(properties.get(key))));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entries(entryKey, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRow(entryKey);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = rows.size();
            added[i] = new RowDataEntity(indexes[i], addRow(rows));
        }
        setEntryCurrentRowIndex(entryKey, indexes[count - 1]);
        AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) properties.get(entryKey), added);
        view.plugins().forEach(p -> p.afterAddRow(args));
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        EntryProp entry = (EntryProp) properties.get(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entry, new int[]{row});
        view.plugins().forEach(p -> p.beforeDeleteRow(before));
        getEntryEntity(entryKey).remove(row);
        view.plugins().forEach(p -> p.afterDeleteRow(new AfterDeleteRowEventArgs(entry)));
    }

    /** Gives a new record or row the rows its entries start with ("newRows" in the metadata). */
    public static void newRows(DynamicObject parent) {
        for (DynamicProperty p : parent.getDataEntityType().getProperties().values()) {
            if (p instanceof EntryProp) {
                int count = ((EntityType) p.getItemType()).getDesign().getIntValue("newRows");
                for (int i = 0; i < count; i++) {
                    addRow(parent.getDynamicObjectCollection(p.getName()));
                }
            }
        }
    }

    /**
     * Adds a new row to an entry, with the rows its own entries start with. It gets its id and
     * sequence at once, so that rows can be told apart before the bill is saved.
     */
    public static DynamicObject addRow(DynamicObjectCollection rows) {
        DynamicObject row = rows.addNew();
        row.set("id", Store.nextId());
        row.set("seq", rows.size());
        newRows(row);
        return row;
    }

    private int currentRow(String entryKey) {
        return entryKey == null ? -1 : currentRows.getOrDefault(entryKey, 0);
    }

    /** The entry that holds a field, or null for a header field. */
    public String entryKey(String key) {
        DynamicProperty p = property(key);
        EntryProp entry = entryOf.get(p.getParent());
        return entry == null ? null : entry.getName();
    }

    /** The object holding a field: the header, or a row of its entry. */
    private DynamicObject owner(String key, int row, int parentRow) {
        String entry = entryKey(key);
        return entry == null ? data : entries(entry, parentRow).get(row);
    }

    /** An entry's rows; a sub-entry's under the given (or current) row of its parent entry. */
    private DynamicObjectCollection entries(String entryKey, int parentRow) {
        EntryProp entry = (EntryProp) property(entryKey);
        EntryProp parent = entryOf.get(entry.getParent());
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRowData = entries(parent.getName(), -1).get(parentRow < 0 ? currentRow(parent.getName()) : parentRow);
        return parentRowData.getDynamicObjectCollection(entryKey);
    }

    private DynamicProperty property(String key) {
        DynamicProperty p = properties.get(key);
        if (p == null) {
            throw new IllegalArgumentException("表单 " + data.getDataEntityType().getName() + " 没有字段 " + key);
        }
        return p;
    }
}
