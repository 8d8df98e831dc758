// Stand-in for the host platform's type container: one shared instance per class name.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes each class once through its no-argument constructor and caches it; a class that can't be
 * made throws IllegalArgumentException.
 */
public class TypesContainer {

    private static final Map<String, Object> INSTANCES = new HashMap<>();

    public static synchronized Object getOrRegisterSingletonInstance(String className) {
        Object instance = INSTANCES.get(className);
        if (instance == null) {
            try {
                instance = Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | NullPointerException e) {
                throw new IllegalArgumentException("无法创建类 " + className, e);
            }
            INSTANCES.put(className, instance);
        }
        return instance;
    }
}
