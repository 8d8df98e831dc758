// Stand-in for the host platform's row of an in-memory data set (kd.bos.algo).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.standin.Values;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        return values[meta.fieldIndex(field)];
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(String field) {
        return Values.toStr(get(field));
    }

    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    public Integer getInteger(String field) {
        return Values.toInteger(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toBigDecimal(get(field));
    }

    public Boolean getBoolean(String field) {
        return Values.toBoolean(get(field));
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }
}
