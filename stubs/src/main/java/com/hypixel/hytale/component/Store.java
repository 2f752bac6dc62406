// Stand-in of the Hytale server API (not the real server): an in-memory entity-component store.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entities and their components. Every operation on a removed or foreign ref throws
 * IllegalStateException, as does adding a component the entity already has or replacing one it
 * lacks.
 */
public final class Store<S> {

    private final Map<Ref<S>, Map<ComponentType<S, ?>, Object>> entities = new LinkedHashMap<>();
    private int nextIndex;

    /** Stand-in: a new entity without components. */
    public synchronized Ref<S> addEntity() {
        Ref<S> ref = new Ref<>(this, ++nextIndex);
        entities.put(ref, new LinkedHashMap<>());
        return ref;
    }

    /** Stand-in: the live entities, in creation order. */
    public synchronized Collection<Ref<S>> getEntityRefs() {
        return new ArrayList<>(entities.keySet());
    }

    /** Stand-in: the components of an entity, in the order they were added. */
    public synchronized Collection<Object> getComponents(Ref<S> ref) {
        return new ArrayList<>(components(ref).values());
    }

    /** Returns null when the entity lacks the component. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getComponent(Ref<S> ref, ComponentType<S, T> type) {
        return (T) components(ref).get(type);
    }

    public synchronized <T> void addComponent(Ref<S> ref, ComponentType<S, T> type, T component) {
        if (components(ref).putIfAbsent(type, component) != null) {
            throw new IllegalStateException(ref + " already has a " + component.getClass().getSimpleName());
        }
    }

    public synchronized <T> void replaceComponent(Ref<S> ref, ComponentType<S, T> type, T component) {
        if (components(ref).replace(type, component) == null) {
            throw new IllegalStateException(ref + " has no " + component.getClass().getSimpleName() + " to replace");
        }
    }

    public synchronized <T> void putComponent(Ref<S> ref, ComponentType<S, T> type, T component) {
        components(ref).put(type, component);
    }

    /** Stand-in: drops a component (the host uses it for applied teleports). */
    public synchronized <T> void removeComponent(Ref<S> ref, ComponentType<S, T> type) {
        components(ref).remove(type);
    }

    public synchronized void removeEntity(Ref<S> ref, RemoveReason reason) {
        components(ref);
        entities.remove(ref);
        ref.invalidate();
    }

    private Map<ComponentType<S, ?>, Object> components(Ref<S> ref) {
        Map<ComponentType<S, ?>, Object> components = entities.get(ref);
        if (components == null) throw new IllegalStateException("Invalid entity ref " + ref);
        return components;
    }
}
