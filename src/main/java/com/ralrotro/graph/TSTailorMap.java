/*
 * Stores an object's tailor properties in one list in the order they were set. setTailorProperty
 * skips a property object already held and lets a name-keyed property replace an earlier
 * name-keyed one of the same name at its position. Properties not keyed by name may share a name,
 * which is why lookups return the first match.
 */
package com.ralrotro.graph;

import com.ralrotro.util.TSTailorPropertyName;

import java.util.ArrayList;
import java.util.List;

/**
 * The tailor properties of one graph object, in the order they were set.
 */
public class TSTailorMap {

    private List properties = new ArrayList();


    /**
     * Sets the property. One keyed by name replaces the property of its name in place; any
     * other is added unless this map holds it already.
     */
    void setTailorProperty(TSTailorProperty property) {
        for (int i = 0; i < this.properties.size(); i++) {
            TSTailorProperty held = (TSTailorProperty) this.properties.get(i);

            // The identity check comes first, so setting the same object twice neither moves nor
            // duplicates it.
            if (held == property) {
                return;
            }

            // Both must be keyed by name; a name-keyed property never replaces an unkeyed one of
            // the same name, and both then stay in the list.
            if (property.isKeyedByName() && held.isKeyedByName()
                && held.getPropertyName().equals(property.getPropertyName())) {
                this.properties.set(i, property);
                return;
            }
        }

        this.properties.add(property);
    }


    /**
     * Returns the property of the given name, or null. Of several, the first set is returned.
     */
    TSTailorProperty getTailorProperty(TSTailorPropertyName name) {
        for (int i = 0; i < this.properties.size(); i++) {
            TSTailorProperty held = (TSTailorProperty) this.properties.get(i);

            if (held.getPropertyName().equals(name)) {
                return held;
            }
        }

        return null;
    }


    /**
     * Removes this very property object.
     */
    public void removeTailorProperty(TSTailorProperty property) {
        for (int i = 0; i < this.properties.size(); i++) {
            // Matches by identity, so an equal but distinct property stays in the list.
            if (this.properties.get(i) == property) {
                this.properties.remove(i);
                return;
            }
        }
    }


    boolean isEmpty() {
        return this.properties.isEmpty();
    }


    /**
     * Returns a snapshot of the properties in the order they were set, so that callers may
     * change the map while they walk the list.
     */
    public List toList() {
        return new ArrayList(this.properties);
    }
}
