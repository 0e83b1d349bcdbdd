// Stand-in for Minecraft's EvokerFangs (not served here): after a warm-up, bites living entities in its box once.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class EvokerFangs extends Entity {
    private int warmupDelayTicks;
    private int lifeTicks = 22;
    private @Nullable LivingEntity owner;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) {
        super(type, level);
    }

    public EvokerFangs(Level level, double x, double y, double z, float yRot, int warmupDelay, @Nullable LivingEntity owner) {
        this(EntityType.EVOKER_FANGS, level);
        this.warmupDelayTicks = warmupDelay;
        this.owner = owner;
        setYRot((float) Math.toDegrees(yRot));
        setPos(x, y, z);
    }

    @Override
    public void tick() {
        super.tick();
        // No client-side bite animation or sound here.
        if (!(level() instanceof ServerLevel level)) return;
        if (--warmupDelayTicks == -8) {
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.2, 0.0, 0.2), LivingEntity::isAlive)) {
                // Only the owner is spared; Minecraft also spares the owner's allies.
                if (e != owner) {
                    e.hurtServer(level, damageSources().indirectMagic(this, owner), 6.0f);
                }
            }
        }
        if (warmupDelayTicks < 0 && --lifeTicks < 0) discard();
    }
}
