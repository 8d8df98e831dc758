// Stand-in for the host platform's copier of data objects: a deep copy, with the ids of the
// record and its rows cleared when asked.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CloneUtils {

    private final boolean clearPrimaryKey;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKey) {
        this.clearPrimaryKey = clearPrimaryKey;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        copyInto(source, copy);
        return copy;
    }

    private void copyInto(DynamicObject source, DynamicObject copy) {
        for (DynamicProperty p : source.getDataEntityType().getProperties().values()) {
            if (p.isCollection()) {
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    copyInto(row, copy.getDynamicObjectCollection(p.getName()).addNew());
                }
            } else if (!clearPrimaryKey || !"id".equals(p.getName())) {
                copy.set(p.getName(), source.getRaw(p.getName()));
            }
        }
    }
}
