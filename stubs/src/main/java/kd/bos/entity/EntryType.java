// Stand-in for the host platform's entry (or sub-entry) type.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class EntryType extends EntityType {

    public EntryType(String name, JSONObject design) {
        super(name, design);
    }
}
