// Stand-in for Minecraft's ExperienceOrb (not served here): a resting orb holding an experience value.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** Spawns the amount as orbs of at most 2477 each. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        // Cuts plain 2477-point chunks; vanilla picks tiered orb sizes and may merge with nearby
        // orbs.
        while (amount > 0) {
            int v = Math.min(amount, 2477);
            amount -= v;
            level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, v));
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (tickCount >= 6000) discard();
    }
}
