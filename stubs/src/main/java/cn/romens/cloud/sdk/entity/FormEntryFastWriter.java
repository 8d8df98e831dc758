// Stand-in for the vendor framework's fast writer of entry rows: rows gathered as maps of field
// key to value and written into a view's entry at once, without the model's row events.
package cn.romens.cloud.sdk.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.standin.DataModel;

public class FormEntryFastWriter {

    private final IFormView view;
    private final String entryKey;
    private final List<Map<?, ?>> rows = new ArrayList<>();

    private FormEntryFastWriter(IFormView view, String entryKey) {
        this.view = view;
        this.entryKey = entryKey;
    }

    public static FormEntryFastWriter create(IFormView view, String entryKey) {
        return new FormEntryFastWriter(view, entryKey);
    }

    public void addRow(Map<?, ?> row) {
        rows.add(row);
    }

    /** Appends the gathered rows to the entry, each numbered by its place. */
    public void batchCreateNewEntryRow() {
        for (Map<?, ?> values : rows) {
            DynamicObject row = DataModel.addRow(view.getModel().getEntryEntity(entryKey));
            values.forEach((key, value) -> row.set((String) key, value));
        }
        rows.clear();
    }

    /** Removes every row of the entry. */
    public void clear() {
        view.getModel().getEntryEntity(entryKey).clear();
    }

    public void updateView() {
        view.updateView(entryKey);
    }
}
