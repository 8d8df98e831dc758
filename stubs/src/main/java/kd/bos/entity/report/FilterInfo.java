// Stand-in for the host platform's report filter: an item per filter field of the report form
// (base data as objects, multi-base data as a collection of them, null when not filled) and the
// filters set on the report grid's column headers.
package kd.bos.entity.report;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Values;

public class FilterInfo {

    private final Map<String, FilterItemInfo> items;
    private final List<QFilter> headFilters;

    public FilterInfo(Map<String, FilterItemInfo> items, List<QFilter> headFilters) {
        this.items = items;
        this.headFilters = headFilters;
    }

    public FilterItemInfo getFilterItem(String key) {
        return items.get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) value(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) value(key);
    }

    public String getString(String key) {
        return Values.toStr(value(key));
    }

    public Date getDate(String key) {
        return Values.toDate(value(key));
    }

    /** The grid's column header filters, one per condition set. */
    public List<QFilter> getHeadFilters() {
        return headFilters;
    }

    private Object value(String key) {
        FilterItemInfo item = items.get(key);
        return item == null ? null : item.getValue();
    }
}
