/*
 * Assigns IDs 0, 1, 2 and on in the order objects are first requested, keeping an identity map
 * from object to ID and a list whose index is the ID, so both lookups are direct. Identity keys
 * mean two equal but distinct objects get different IDs.
 */
package com.ralrotro.graph;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Numbers graph objects so that written text can refer to them. An object gets the next free
 * ID the first time it is asked for, and keeps it for the life of the table.
 */
public class TSGraphObjectTable {

    private Map ids = new IdentityHashMap();
    private List objects = new ArrayList();


    public int getID(TSGraphObject object) {
        Integer id = (Integer) this.ids.get(object);

        if (id == null) {
            // The list size is the next ID: with three objects numbered, the next new object gets
            // 3.
            id = Integer.valueOf(this.objects.size());
            this.ids.put(object, id);
            this.objects.add(object);
        }

        return id.intValue();
    }


    /**
     * Returns the object of the given ID, or null if no object has it.
     */
    public TSGraphObject get(int id) {
        return (id >= 0 && id < this.objects.size()) ? (TSGraphObject) this.objects.get(id) : null;
    }
}
