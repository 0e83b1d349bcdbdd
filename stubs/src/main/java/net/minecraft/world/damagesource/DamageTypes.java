// Stand-in for Minecraft's DamageTypes (not served here): the damage type keys, and the damage type tags as fixed sets.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public final class DamageTypes {
    public static final ResourceKey<DamageType> IN_FIRE = key("in_fire");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire");
    public static final ResourceKey<DamageType> LAVA = key("lava");
    public static final ResourceKey<DamageType> IN_WALL = key("in_wall");
    public static final ResourceKey<DamageType> DROWN = key("drown");
    public static final ResourceKey<DamageType> FALL = key("fall");
    public static final ResourceKey<DamageType> OUT_OF_WORLD = key("out_of_world");
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    public static final ResourceKey<DamageType> MAGIC = key("magic");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    public static final ResourceKey<DamageType> WITHER = key("wither");
    public static final ResourceKey<DamageType> FREEZE = key("freeze");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    public static final ResourceKey<DamageType> ARROW = key("arrow");
    public static final ResourceKey<DamageType> THORNS = key("thorns");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion");
    public static final ResourceKey<DamageType> BAD_RESPAWN_POINT = key("bad_respawn_point");
    public static final ResourceKey<DamageType> MACE_SMASH = key("mace_smash");
    public static final ResourceKey<DamageType> SPEAR = key("spear");

    /** Tag path -> member types (the vanilla data-pack tags the mod reads, fixed here). */
    private static final Map<String, Set<ResourceKey<DamageType>>> TAGS = Map.of(
            "bypasses_invulnerability", Set.of(OUT_OF_WORLD, GENERIC_KILL),
            "bypasses_armor", Set.of(ON_FIRE, IN_WALL, DROWN, FALL, OUT_OF_WORLD, GENERIC_KILL, MAGIC, INDIRECT_MAGIC,
                    WITHER, FREEZE),
            "is_fall", Set.of(FALL),
            "is_fire", Set.of(IN_FIRE, ON_FIRE, LAVA),
            "is_drowning", Set.of(DROWN),
            "is_freezing", Set.of(FREEZE),
            "is_projectile", Set.of(ARROW, MOB_PROJECTILE),
            "is_explosion", Set.of(EXPLOSION, BAD_RESPAWN_POINT),
            "always_hurts_ender_dragons", Set.of(EXPLOSION, BAD_RESPAWN_POINT));

    private DamageTypes() {
    }

    static boolean inTag(ResourceKey<DamageType> type, TagKey<DamageType> tag) {
        // Matches on the tag's path only, ignoring its namespace and registry, so a tag in another
        // namespace with the same path matches here, unlike Minecraft's data-pack tags.
        Set<ResourceKey<DamageType>> members = TAGS.get(tag.location().getPath());
        return members != null && members.contains(type);
    }

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(id));
    }
}
