package com.elbelio.smi.cache;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * The value of one cache element: a list of items, read as an array of the type the element was
 * added with. The items themselves are shared, so a change made to one after a get is seen by every
 * reader.
 */
class CachedObject<T extends Serializable> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<T> items = new ArrayList<T>();
    private Class<T[]> clz;

    CachedObject(List<T> data, Class<T[]> clz) {
        addData(data, clz);
    }

    synchronized void addData(List<T> data, Class<T[]> clz) {
        this.clz = clz;
        items.addAll(data);
    }

    @SuppressWarnings("unchecked")
    synchronized T[] getData() {
        return items.toArray((T[]) Array.newInstance(clz.getComponentType(), items.size()));
    }

    /**
     * @return the number of items left
     */
    synchronized int removeItems(List<?> removed) {
        items.removeAll(removed);
        return items.size();
    }
}
