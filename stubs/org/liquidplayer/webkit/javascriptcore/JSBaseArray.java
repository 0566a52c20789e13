// Stand-in for the org.liquidplayer JavaScriptCore binding (JSBaseArray); works over Mozilla Rhino.
package org.liquidplayer.webkit.javascriptcore;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/** A JS array seen as a List; elements are converted to the element type (JSValue, String, Double, ...). */
public class JSBaseArray<T> extends JSObject implements List<T> {
    /**
     * Every List call goes to an AbstractList that reads length and elements from the JS array
     * inside jsc.sync each time. Nothing is cached, so changes made by scripts show at once, and
     * insertions and removals go through the array's splice.
     */
    final Class<T> type;

    JSBaseArray(JSContext ctx, Scriptable array, Class<T> type) {
        super(ctx, array, true);
        this.type = type;
    }

    private final List<T> list = new AbstractList<T>() {
        @Override
        public int size() {
            Double n = jsc.sync(cx -> ScriptRuntime.toNumber(ScriptableObject.getProperty(s(), "length")));
            // A JS error taken by the context's handler leaves sync with null, which is read here
            // as size 0.
            return n == null ? 0 : n.intValue();
        }

        @Override
        @SuppressWarnings("unchecked")
        public T get(int i) {
            if (i < 0 || i >= size()) throw new IndexOutOfBoundsException("index " + i + ", size " + size());
            return (T) jsc.sync(cx -> jsc.toJava(ScriptableObject.getProperty(s(), i), type));
        }

        @Override
        public T set(int i, T v) {
            T old = get(i);
            jsc.sync(cx -> {
                ScriptableObject.putProperty(s(), i, jsc.toJS(v));
                return null;
            });
            return old;
        }

        @Override
        public void add(int i, T v) {
            if (i < 0 || i > size()) throw new IndexOutOfBoundsException("index " + i + ", size " + size());
            // Inserting at size appends, and add(t) reaches here through AbstractList with i =
            // size().
            splice(i, 0, v);
        }

        @Override
        public T remove(int i) {
            T old = get(i);
            splice(i, 1);
            return old;
        }

        private void splice(int i, int count, Object... items) {
            jsc.sync(cx -> {
                Object[] a = new Object[2 + items.length];
                a[0] = i;
                a[1] = count;
                for (int k = 0; k < items.length; k++) a[2 + k] = jsc.toJS(items[k]);
                return ScriptableObject.callMethod(cx, s(), "splice", a);
            });
        }
    };

    /** The elements in an array of the element type (JSValue[] for arrays of JSValue). */
    @Override
    public Object[] toArray() {
        // Primitive element types fall back to Object, since Array.newInstance of a primitive type
        // gives no Object[].
        Class<?> c = type.isPrimitive() ? Object.class : type;
        return toArray(c);
    }

    /** The elements converted to clazz. */
    @SuppressWarnings("unchecked")
    public <U> U[] toArray(Class<U> clazz) {
        int n = size();
        U[] a = (U[]) Array.newInstance(clazz, n);
        jsc.sync(cx -> {
            for (int i = 0; i < n; i++) a[i] = (U) jsc.toJava(ScriptableObject.getProperty(s(), i), clazz);
            return null;
        });
        return a;
    }

    @Override public int size() { return list.size(); }
    @Override public boolean isEmpty() { return list.isEmpty(); }
    @Override public boolean contains(Object o) { return list.contains(o); }
    @Override public Iterator<T> iterator() { return list.iterator(); }
    @Override public <U> U[] toArray(U[] a) { return list.toArray(a); }
    @Override public boolean add(T t) { return list.add(t); }
    @Override public boolean remove(Object o) { return list.remove(o); }
    @Override public boolean containsAll(Collection<?> c) { return list.containsAll(c); }
    @Override public boolean addAll(Collection<? extends T> c) { return list.addAll(c); }
    @Override public boolean addAll(int i, Collection<? extends T> c) { return list.addAll(i, c); }
    @Override public boolean removeAll(Collection<?> c) { return list.removeAll(c); }
    @Override public boolean retainAll(Collection<?> c) { return list.retainAll(c); }
    @Override public void clear() { list.clear(); }
    @Override public T get(int i) { return list.get(i); }
    @Override public T set(int i, T t) { return list.set(i, t); }
    @Override public void add(int i, T t) { list.add(i, t); }
    @Override public T remove(int i) { return list.remove(i); }
    @Override public int indexOf(Object o) { return list.indexOf(o); }
    @Override public int lastIndexOf(Object o) { return list.lastIndexOf(o); }
    @Override public ListIterator<T> listIterator() { return list.listIterator(); }
    @Override public ListIterator<T> listIterator(int i) { return list.listIterator(i); }
    @Override public List<T> subList(int from, int to) { return list.subList(from, to); }
}
