/*
 * Lists the summoning rituals. Each carries an id, used to look up its boss type and to build
 * translation keys, plus a main and an accent particle for the altar's effects. Each also has the
 * number of steps the altar counts before the summoning begins.
 */
package com.talmemex.mysticalterrain.boss.ritual;

import com.talmemex.mysticalterrain.boss.BossEntities;
import com.talmemex.mysticalterrain.boss.MysticalBoss;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;

/**
 * The ten summoning rituals. Each names its boss and the particle language the
 * altar speaks while it charges (flame for Pyraxis, frost for Hrimthane, etc.).
 */
public enum Ritual {
    PYRAXIS("pyraxis", ParticleTypes.FLAME, ParticleTypes.LAVA),
    HRIMTHANE("hrimthane", ParticleTypes.SNOWFLAKE, ParticleTypes.END_ROD),
    LIRAEL("lirael", ParticleTypes.CHERRY_LEAVES, ParticleTypes.END_ROD),
    GROTHMAW("grothmaw", ParticleTypes.HAPPY_VILLAGER, ParticleTypes.CAMPFIRE_COSY_SMOKE),
    HOLLOW_WARDEN("hollow_warden", ParticleTypes.SOUL, ParticleTypes.LARGE_SMOKE),
    BOGROT("bogrot", ParticleTypes.SPLASH, ParticleTypes.SNEEZE),
    SEKHMAR("sekhmar", ParticleTypes.WHITE_ASH, ParticleTypes.SOUL_FIRE_FLAME),
    MYCELORD("mycelord", ParticleTypes.SPORE_BLOSSOM_AIR, ParticleTypes.WARPED_SPORE),
    ARCHON("archon", ParticleTypes.ENCHANT, ParticleTypes.END_ROD),
    ASTRAEL("astrael", ParticleTypes.END_ROD, ParticleTypes.FIREWORK);

    private final String id;
    private final ParticleOptions particle;
    private final ParticleOptions accent;

    Ritual(String id, ParticleOptions particle, ParticleOptions accent) {
        this.id = id;
        this.particle = particle;
        this.accent = accent;
    }

    public String id() { return id; }
    public ParticleOptions particle() { return particle; }
    public ParticleOptions accent() { return accent; }
    /**
     * Looks the boss type up in BossEntities.BOSSES by this ritual's id, so the id must match that
     * map's key.
     */
    public EntityType<? extends MysticalBoss> boss() { return BossEntities.BOSSES.get(id); }

    /**
     * How many ritual steps the altar counts before the summoning spectacle
     * begins.
     */
    public int steps() {
        // The altar compares its step counter with this value. Hrimthane needs four bells rung in
        // order from 0 to 3, Sekhmar four distinct jars and Lirael three moonpetals. A ritual left
        // on the default of 1 would begin after its first counted step.
        return switch (this) {
            case HRIMTHANE, SEKHMAR -> 4;
            case LIRAEL -> 3;
            case HOLLOW_WARDEN -> 6;
            case ARCHON -> 5;
            default -> 1;
        };
    }
}
