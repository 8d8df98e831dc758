// Stand-in for the host platform's grid of an entry: its selected rows and row-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /**
     * focusRow is ignored in this stub, unlike the platform, which also moves the grid's focus to
     * that row.
     */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
    }

    public void selectRows(int row, int focusRow) {
        selectRows = new int[]{row};
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }
}
