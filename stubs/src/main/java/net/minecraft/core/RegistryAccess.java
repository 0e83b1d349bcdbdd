// Stand-in for Minecraft's RegistryAccess (not served here): finds a registry by key; built-in ones first, others made on first use.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    public static final RegistryAccess BUILTIN = new RegistryAccess();

    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    public RegistryAccess() {
        for (Registry<?> r : new Registry<?>[] {BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK,
                BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.CREATIVE_MODE_TAB,
                BuiltInRegistries.SOUND_EVENT, BuiltInRegistries.PARTICLE_TYPE, BuiltInRegistries.MOB_EFFECT,
                BuiltInRegistries.FEATURE, BuiltInRegistries.STRUCTURE_TYPE, BuiltInRegistries.STRUCTURE_PIECE,
                BuiltInRegistries.MENU}) {
            registries.put(r.key(), r);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        // An unknown key makes a new empty registry here, unlike Minecraft, whose lookupOrThrow
        // throws for a registry it does not hold.
        return (Registry<T>) registries.computeIfAbsent(key, k -> new MappedRegistry<>((ResourceKey<Registry<T>>) k));
    }
}
