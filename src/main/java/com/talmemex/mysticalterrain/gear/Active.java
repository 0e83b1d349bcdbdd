/*
 * Ability description whose empowered methods return new copies with a changed cost and scale,
 * keeping the cooldown and the cast. of builds a plain, never-empowered one.
 */
package com.talmemex.mysticalterrain.gear;

/**
 * One castable ability: its cooldown, the resonance an empowered cast spends (0 = never empowered),
 * the power scale of an empowered cast, and the cast itself.
 */
public record Active(int cooldown, int cost, float empowerScale, Cast cast) {

    /** The ability's effect; returns false when it was refused, so nothing is spent. */
    @FunctionalInterface
    public interface Cast {
        boolean fire(GearUse use);
    }

    public static Active of(int cooldownTicks, Cast cast) {
        // Cost 0 marks it as never empowered, and scale 1.0 leaves power unchanged.
        return new Active(cooldownTicks, 0, 1.0F, cast);
    }

    public Active empowered(int cost, float scale) {
        return new Active(cooldown, cost, scale, cast);
    }

    /** Sets the cost and keeps the scale. */
    public Active empowered(int cost) {
        // So empowered(c) on an Active from of keeps the scale at 1.0.
        return empowered(cost, empowerScale);
    }
}
