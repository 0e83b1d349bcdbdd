// Stand-in for Minecraft's Registry (not served here): entries by id and key, holders, and tags as sets.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Registry<T> {
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<? super T> registry, Identifier id, T value) {
        Registry<V> r = (Registry<V>) registry;
        return register(r, ResourceKey.create(r.key(), id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return ((MappedRegistry<T>) registry).register(key, value);
    }

    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);

    Optional<T> getOptional(Identifier id);

    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    void addToTag(TagKey<T> tag, T value);

    boolean isInTag(TagKey<T> tag, T value);
}
