// Stand-in for the host platform's report column event: whether a grid column can be sorted and
// filtered.
package kd.bos.report.events;

public class SortAndFilterEvent {

    private final String columnName;
    private boolean sort;
    private boolean filter;

    public SortAndFilterEvent(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public boolean isSort() {
        return sort;
    }

    public boolean isFilter() {
        return filter;
    }
}
