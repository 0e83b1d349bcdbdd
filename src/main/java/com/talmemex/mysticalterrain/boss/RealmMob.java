package com.talmemex.mysticalterrain.boss;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * A non-boss realm mob. Its actions, movement, death particle and sounds all come from
 * the {@link RealmMobs.Kind} registered for its id.
 */
public class RealmMob extends MysticalBoss {

    /** Realm mobs have no phases. */
    private static final float[] NO_PHASES = new float[0];

    public RealmMob(EntityType<? extends Monster> type, Level level) {
        // The id from idOf(type) becomes bossId(), which every kind() lookup depends on.
        super(type, level, RealmMobs.idOf(type), BossEvent.BossBarColor.WHITE);
    }

    /**
     * Looked up on every call rather than cached.
     */
    private RealmMobs.Kind kind() {
        return RealmMobs.kind(bossId());
    }

    @Override
    public boolean isBoss() {
        return false;
    }

    @Override
    protected void defineActions(List<BossAction> out) {
        kind().actions().accept(out);
    }

    @Override
    protected float[] phaseThresholds() {
        return NO_PHASES;
    }

    @Override
    protected boolean hovers() {
        return kind().flies();
    }

    @Override
    protected double hoverHeight() {
        return kind().hover();
    }

    @Override
    protected double preferredDistance() {
        return kind().distance();
    }

    @Override
    protected double targetRange() {
        return 24;
    }

    @Override
    public int introTicks() {
        return 1;
    }

    @Override
    public int deathTicks() {
        return kind().deathTicks();
    }

    /** Runs when the kind allows it and the target is more than five blocks away; otherwise walks. */
    @Override
    protected String moveAnim() {
        LivingEntity target = getTarget();
        // 25 is five blocks squared, compared against the squared distance to avoid a square root.
        return kind().runs() && target != null && distanceToSqr(target) > 25 ? "run" : "walk";
    }

    /** A burst of the kind's death particle on the last death tick. */
    @Override
    protected void onDeathTick(ServerLevel level, int tick) {
        // With kind().deathTicks() at 0 this tick is -1, so the burst never fires if ticks start
        // at 0.
        if (tick == deathTicks() - 1) {
            // 16 particles centred mid-body, spread half the width sideways and a third of the
            // height vertically.
            level.sendParticles(kind().deathParticle(), getX(), getY() + getBbHeight() / 2,
                    getZ(), 16, getBbWidth() / 2, getBbHeight() / 3, getBbWidth() / 2, 0.02);
        }
    }

    /** Realm mobs roar with their ambient sound. */
    @Override
    protected SoundEvent roarSound() {
        // The BossSounds roar entry is never used for realm mobs.
        return kind().sounds().ambient();
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return kind().sounds().ambient();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return kind().sounds().hurt();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return kind().sounds().death();
    }
}
