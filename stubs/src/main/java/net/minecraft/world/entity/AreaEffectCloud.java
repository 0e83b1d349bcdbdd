// Stand-in for Minecraft's AreaEffectCloud (not served here): a lingering radius that applies its effects to living entities.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * Radius, duration, effects and owner are never saved, unlike vanilla, which writes them to the
 * entity's save data.
 */
public class AreaEffectCloud extends Entity {
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private final Map<Entity, Integer> victims = new HashMap<>();
    private float radius = 3.0f;
    private float radiusPerTick;
    private int duration = 600;
    private int waitTime = 20;
    private int reapplicationDelay = 20;
    private float potionDurationScale = 1.0f;
    private @Nullable ParticleOptions customParticle;
    private @Nullable LivingEntity owner;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityType.AREA_EFFECT_CLOUD, level);
        setPos(x, y, z);
    }

    public void setOwner(@Nullable LivingEntity owner) {
        this.owner = owner;
    }

    public @Nullable LivingEntity getOwner() {
        return owner;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setRadiusPerTick(float radiusPerTick) {
        this.radiusPerTick = radiusPerTick;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public void setPotionDurationScale(float scale) {
        this.potionDurationScale = scale;
    }

    public void setCustomParticle(@Nullable ParticleOptions particle) {
        this.customParticle = particle;
    }

    // The particle the cloud shows (vanilla falls back to the entity effect; null here when none is set).
    public @Nullable ParticleOptions getParticle() {
        return customParticle;
    }

    public void addEffect(MobEffectInstance effect) {
        effects.add(effect);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        if (tickCount >= waitTime + duration) {
            discard();
            return;
        }
        if (tickCount < waitTime) return;
        if (radiusPerTick != 0) {
            radius += radiusPerTick;
            if (radius < 0.5f) {
                discard();
                return;
            }
        }
        if (tickCount % 5 != 0 || effects.isEmpty()) return;
        victims.values().removeIf(until -> tickCount >= until);
        AABB box = new AABB(getX() - radius, getY() - 0.5, getZ() - radius, getX() + radius, getY() + 3, getZ() + radius);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            if (victims.containsKey(e)) continue;
            double dx = e.getX() - getX(), dz = e.getZ() - getZ();
            if (dx * dx + dz * dz > radius * radius) continue;
            victims.put(e, tickCount + reapplicationDelay);
            for (MobEffectInstance fx : effects) {
                int d = fx.isInfiniteDuration() ? fx.getDuration() : Math.max(1, (int) (fx.getDuration() * potionDurationScale));
                // Instantaneous effects are added as timed instances here, unlike vanilla, which
                // applies them at once instead of adding an effect instance.
                e.addEffect(new MobEffectInstance(fx.getEffect(), d, fx.getAmplifier(), fx.isAmbient(), fx.isVisible()), this);
            }
        }
    }
}
