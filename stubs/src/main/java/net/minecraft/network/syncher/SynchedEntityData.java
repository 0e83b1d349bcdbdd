// Stand-in for Minecraft's SynchedEntityData (not served here): an entity's synched values by accessor id (no syncing).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    /** Ids handed out so far, per class; a class's ids follow its superclass's. */
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final Object owner;
    private final Map<Integer, Object> values;

    private SynchedEntityData(Object owner, Map<Integer, Object> values) {
        this.owner = owner;
        this.values = values;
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
        ID_COUNTS.put(clazz, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        return (T) item(key);
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        item(key);
        values.put(key.id(), value);
    }

    private Object item(EntityDataAccessor<?> key) {
        if (!values.containsKey(key.id())) {
            throw new IllegalArgumentException("Data value id " + key.id() + " is not defined for "
                    + owner.getClass().getSimpleName());
        }
        return values.get(key.id());
    }

    public static class Builder {
        private final Object owner;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Object owner) {
            this.owner = owner;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key.id())) {
                throw new IllegalArgumentException("Duplicate id value for " + key.id() + " in "
                        + owner.getClass().getSimpleName());
            }
            values.put(key.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(owner, values);
        }
    }
}
