// Stand-in for Minecraft's Attributes (not served here): the vanilla attributes the mod names.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> ARMOR = of("armor", 0, 0, 30);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = of("armor_toughness", 0, 0, 20);
    public static final Holder<Attribute> ATTACK_DAMAGE = of("attack_damage", 2, 0, 2048);
    public static final Holder<Attribute> ATTACK_SPEED = of("attack_speed", 4, 0, 1024);
    public static final Holder<Attribute> FLYING_SPEED = of("flying_speed", 0.4, 0, 1024);
    public static final Holder<Attribute> FOLLOW_RANGE = of("follow_range", 32, 0, 2048);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = of("knockback_resistance", 0, 0, 1);
    public static final Holder<Attribute> MAX_ABSORPTION = of("max_absorption", 0, 0, 2048);
    public static final Holder<Attribute> MAX_HEALTH = of("max_health", 20, 1, 1024);
    public static final Holder<Attribute> MOVEMENT_SPEED = of("movement_speed", 0.7, 0, 1024);
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = of("safe_fall_distance", 3, -1024, 1024);
    public static final Holder<Attribute> STEP_HEIGHT = of("step_height", 0.6, 0, 10);
    public static final Holder<Attribute> GRAVITY = of("gravity", 0.08, -1, 1);

    private Attributes() {
    }

    /**
     * Holders here are direct and unregistered; Minecraft registers each attribute and hands out
     * registry references.
     */
    private static Holder<Attribute> of(String name, double def, double min, double max) {
        return Holder.direct(new Attribute("attribute.name." + name, def, min, max));
    }
}
