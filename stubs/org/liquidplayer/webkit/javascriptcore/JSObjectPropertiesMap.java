// Stand-in for the org.liquidplayer JavaScriptCore binding (JSObjectPropertiesMap); works over Mozilla Rhino.
package org.liquidplayer.webkit.javascriptcore;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A JS object's own enumerable properties as a Map of name to JSValue. */
public class JSObjectPropertiesMap extends AbstractMap<String, JSValue> {
    private final JSObject object;

    public JSObjectPropertiesMap(JSObject object, Class<?> cls) {
        this.object = object;
    }

    @Override
    public JSValue get(Object key) {
        return object.property(String.valueOf(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return object.hasProperty(String.valueOf(key));
    }

    @Override
    public JSValue put(String key, JSValue value) {
        JSValue old = get(key);
        object.property(key, value);
        return old;
    }

    @Override
    public Set<Map.Entry<String, JSValue>> entrySet() {
        Map<String, JSValue> m = new LinkedHashMap<>();
        for (String name : object.propertyNames()) m.put(name, get(name));
        return m.entrySet();
    }
}
