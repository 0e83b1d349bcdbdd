// Stand-in for Minecraft's SynchedEntityData (not served here): an entity's synched values by accessor id, the changed ones packed for the client's copy.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

public class SynchedEntityData {
    /** Ids handed out so far, per class; a class's ids follow its superclass's. */
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final Object owner;
    private final Map<Integer, Object> values;
    private final Map<Integer, EntityDataAccessor<?>> accessors;
    private final Map<Integer, Object> defaults;
    private final Set<Integer> dirty = new LinkedHashSet<>();

    private SynchedEntityData(Object owner, Map<Integer, Object> values, Map<Integer, EntityDataAccessor<?>> accessors) {
        this.owner = owner;
        this.values = values;
        this.accessors = accessors;
        this.defaults = new HashMap<>(values);
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            Integer count = ID_COUNTS.get(c);
            if (count != null) {
                id = count;
                break;
            }
        }
        // Ids have no upper bound here, whereas Minecraft throws once an id passes 254.
        ID_COUNTS.put(clazz, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        return (T) item(key);
    }

    // A changed value is marked for the next packDirty and reported to the owner.
    public <T> void set(EntityDataAccessor<T> key, T value) {
        if (!Objects.equals(item(key), value)) {
            values.put(key.id(), value);
            dirty.add(key.id());
            updated(key);
        }
    }

    private Object item(EntityDataAccessor<?> key) {
        if (!values.containsKey(key.id())) {
            throw new IllegalArgumentException("Data value id " + key.id() + " is not defined for "
                    + owner.getClass().getSimpleName());
        }
        return values.get(key.id());
    }

    /** The values changed since the last call (the entity data packet of one tick), or null when none. */
    public @Nullable List<DataValue<?>> packDirty() {
        if (dirty.isEmpty()) {
            return null;
        }
        List<DataValue<?>> out = new ArrayList<>();
        for (int id : dirty) {
            out.add(value(id));
        }
        dirty.clear();
        return out;
    }

    /** The values that differ from their defaults (what a new client copy is sent), or null when none. */
    public @Nullable List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = new ArrayList<>();
        for (int id : values.keySet()) {
            if (!Objects.equals(values.get(id), defaults.get(id))) {
                out.add(value(id));
            }
        }
        return out.isEmpty() ? null : out;
    }

    /** The client side of the packet: each value is set and reported to the owner (values are shared, not copied). */
    public void assignValues(List<DataValue<?>> list) {
        // No check that the value's serializer matches the accessor's is made here, and
        // Minecraft's final onSyncedDataUpdated call with the whole list after the loop is absent.
        for (DataValue<?> v : list) {
            EntityDataAccessor<?> key = accessors.get(v.id());
            if (key != null) {
                values.put(v.id(), v.value());
                updated(key);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private DataValue<?> value(int id) {
        EntityDataAccessor key = accessors.get(id);
        return new DataValue(id, key.serializer(), values.get(id));
    }

    private void updated(EntityDataAccessor<?> key) {
        if (owner instanceof Entity entity) {
            entity.onSyncedDataUpdated(key);
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }

    public static class Builder {
        private final Object owner;
        private final Map<Integer, Object> values = new HashMap<>();
        private final Map<Integer, EntityDataAccessor<?>> accessors = new HashMap<>();

        public Builder(Object owner) {
            this.owner = owner;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key.id())) {
                throw new IllegalArgumentException("Duplicate id value for " + key.id() + " in "
                        + owner.getClass().getSimpleName());
            }
            values.put(key.id(), value);
            accessors.put(key.id(), key);
            return this;
        }

        public SynchedEntityData build() {
            // Gaps in the ids are accepted here, whereas Minecraft's build throws when an id below
            // the highest one was never defined.
            return new SynchedEntityData(owner, values, accessors);
        }
    }
}
