/*
 * Builds every arsenal lazily into one read-only map from boss id to arsenal, then serves lookups
 * by id and iteration over all of them. Both public methods go through the synchronized map(). The
 * first caller, from any thread, constructs all eleven instances once, and every later call reuses
 * that map.
 */
package com.talmemex.mysticalterrain.gear.arsenal;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** The eleven arsenals, one of each, keyed by boss id; built on first use, which hooks each. */
public final class Arsenals {
    /**
     * Null until the first map() call; after that it holds the unmodifiable map and is never
     * replaced.
     */
    private static @Nullable Map<String, Arsenal> all;

    private Arsenals() {
    }

    private static synchronized Map<String, Arsenal> map() {
        if (all == null) {
            Map<String, Arsenal> m = new LinkedHashMap<>();
            for (Arsenal a : new Arsenal[]{
                    new PyraxisArsenal(), new HrimthaneArsenal(), new LiraelArsenal(), new GrothmawArsenal(),
                    new HollowWardenArsenal(), new BogrotArsenal(), new SekhmarArsenal(), new MycelordArsenal(),
                    new ArchonArsenal(), new AstraelArsenal(), new EnderDragonArsenal()}) {
                m.put(a.boss(), a);
            }
            all = Collections.unmodifiableMap(m);
        }
        return all;
    }

    /** The arsenal of a boss id, or null for an unknown id. */
    public static @Nullable Arsenal of(String boss) {
        return map().get(boss);
    }

    public static Collection<Arsenal> all() {
        // Values come in construction order, Pyraxis first and the Ender Dragon last.
        return map().values();
    }
}
