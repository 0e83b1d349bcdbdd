/*
 * Defines a hostile mob, registered as its own entity type, for gear tests to hit. It never acts.
 * It starts at full health from a 1000-point pool and resists knockback fully, so it stays where
 * it was placed across many blows. Tests get one through at, which builds it, sets its position
 * and adds it to a server level.
 */
package com.talmemex.mysticalterrain.gear;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** The stand-in target: a hostile mob without AI, with a deep health pool, that melee blows do not knock back. */
class Dummy extends Monster {
    private static final ResourceKey<EntityType<?>> KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace("test_dummy"));
    /**
     * Registered once, when the class is first initialized; the box is 0.6 wide and 1.95 tall.
     */
    static final EntityType<Dummy> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE, KEY,
            EntityType.Builder.<Dummy>of(Dummy::new, MobCategory.MONSTER).sized(0.6f, 1.95f).build(KEY));

    Dummy(EntityType<Dummy> type, Level level) {
        super(type, level);
        setNoAi(true);
        // Fills health to the attribute maximum, so a new dummy sits at 1000 and any blow shows up
        // against getMaxHealth.
        setHealth(getMaxHealth());
    }

    @Override
    protected AttributeSupplier.Builder fallbackAttributes() {
        // A knockback resistance of 1 is full resistance, so a target hit repeatedly keeps the
        // position that tests compare.
        return createMonsterAttributes().add(Attributes.MAX_HEALTH, 1000).add(Attributes.KNOCKBACK_RESISTANCE, 1);
    }

    /** A dummy standing at the given position. */
    static Dummy at(ServerLevel level, double x, double y, double z) {
        Dummy d = new Dummy(TYPE, level);
        d.setPos(x, y, z);
        // The position is set before the dummy is added, so it joins the level already in place
        // and can be hit from then on.
        level.addFreshEntity(d);
        return d;
    }
}
