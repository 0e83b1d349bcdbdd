package com.talmemex.mysticalterrain.gear;

import java.util.function.Function;

import net.minecraft.world.item.Item;

/**
 * Render-provider factories for the animatable items. They default to {@code null} and are
 * meant to be replaced client-side, so the shared item classes never reference renderer
 * classes themselves.
 */
public final class GeoRenderHooks {

    /**
     * Items cache the first non-null provider they receive, so assign these before any render
     * provider is requested.
     */
    public static Function<Item, Object> weapons = item -> null;
    public static Function<Item, Object> armor = item -> null;

    private GeoRenderHooks() {}
}
