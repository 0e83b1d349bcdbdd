// Stand-in for Minecraft's FloatGoal (not served here): keeps a mob swimming up in water.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
    }

    @Override
    public boolean canUse() {
        // Minecraft also checks water depth against the jump threshold.
        return mob.isInWater() || mob.isInLava();
    }

    @Override
    public void tick() {
        if (mob.getRandom().nextFloat() < 0.8f) mob.getJumpControl().jump();
    }
}
