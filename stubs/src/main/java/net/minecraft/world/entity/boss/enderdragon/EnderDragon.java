// Stand-in for Minecraft's EnderDragon (not served here): phases (synched to the client's copy), fly-to-target movement, parts, crystal healing and the death ticks.
package net.minecraft.world.entity.boss.enderdragon;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class EnderDragon extends Mob implements Enemy {
    /** The phase id, synched so that the client's copy runs the same phase's client ticks. */
    public static final EntityDataAccessor<Integer> DATA_PHASE = SynchedEntityData.defineId(EnderDragon.class, EntityDataSerializers.INT);
    private static final double FLY_SPEED = 0.6;

    public final EnderDragonPart head;
    public final EnderDragonPart neck;
    public final EnderDragonPart body;
    public final EnderDragonPart tail1;
    public final EnderDragonPart tail2;
    public final EnderDragonPart tail3;
    public final EnderDragonPart wing1;
    public final EnderDragonPart wing2;
    public final DragonFlightHistory flightHistory = new DragonFlightHistory();
    public int dragonDeathTime;
    public @Nullable EndCrystal nearestCrystal;
    private final EnderDragonPhaseManager phaseManager;
    private @Nullable EnderDragonFight dragonFight;
    private @Nullable BlockPos fightOrigin;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        this.head = new EnderDragonPart(this, "head", 1.0F, 1.0F);
        this.neck = new EnderDragonPart(this, "neck", 3.0F, 3.0F);
        this.body = new EnderDragonPart(this, "body", 5.0F, 3.0F);
        this.tail1 = new EnderDragonPart(this, "tail", 2.0F, 2.0F);
        this.tail2 = new EnderDragonPart(this, "tail", 2.0F, 2.0F);
        this.tail3 = new EnderDragonPart(this, "tail", 2.0F, 2.0F);
        this.wing1 = new EnderDragonPart(this, "wing", 4.0F, 2.0F);
        this.wing2 = new EnderDragonPart(this, "wing", 4.0F, 2.0F);
        this.phaseManager = new EnderDragonPhaseManager(this);
        this.noPhysics = true;
        setNoGravity(true);
    }

    @Override
    protected AttributeSupplier.Builder fallbackAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 200.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PHASE, EnderDragonPhase.HOVERING.getId());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        if (DATA_PHASE.equals(accessor) && level().isClientSide()) {
            phaseManager.setPhase(EnderDragonPhase.getById(entityData.get(DATA_PHASE)));
        }
        super.onSyncedDataUpdated(accessor);
    }

    public EnderDragonPhaseManager getPhaseManager() {
        return phaseManager;
    }

    public @Nullable EnderDragonFight getDragonFight() {
        return dragonFight;
    }

    public void setDragonFight(EnderDragonFight dragonFight) {
        this.dragonFight = dragonFight;
    }

    public @Nullable BlockPos getFightOrigin() {
        return fightOrigin;
    }

    public void setFightOrigin(BlockPos fightOrigin) {
        this.fightOrigin = fightOrigin;
    }

    @Override
    public void aiStep() {
        flightHistory.record(getY(), getYRot());
        if (isDeadOrDying()) {
            level().addParticle(ParticleTypes.EXPLOSION, getX() + (random.nextFloat() - 0.5F) * 8.0F,
                    getY() + 2.0 + (random.nextFloat() - 0.5F) * 4.0F, getZ() + (random.nextFloat() - 0.5F) * 8.0F,
                    0.0, 0.0, 0.0);
        } else {
            DragonPhaseInstance phase = phaseManager.getCurrentPhase();
            if (level().isClientSide()) {
                phase.doClientTick();
            } else if (level() instanceof ServerLevel server && !isNoAi()) {
                checkCrystals(server);
                phase.doServerTick(server);
                phase = phaseManager.getCurrentPhase();
                Vec3 target = phase.getFlyTargetLocation();
                if (target != null) {
                    flyToward(target);
                }
                if (dragonFight != null) {
                    dragonFight.updateDragon(this);
                }
                // Unlike Minecraft, no blocks that the dragon's body passes through are broken.
                tickParts();
                if (!phase.isSitting()) {
                    knockBack(server, entitiesAround(wing1.getBoundingBox().inflate(4.0, 2.0, 4.0).move(0.0, -2.0, 0.0)));
                    knockBack(server, entitiesAround(wing2.getBoundingBox().inflate(4.0, 2.0, 4.0).move(0.0, -2.0, 0.0)));
                }
                hurt(server, entitiesAround(head.getBoundingBox().inflate(1.0)));
                hurt(server, entitiesAround(neck.getBoundingBox().inflate(1.0)));
            }
        }
        tickParts();
        yBodyRot = getYRot();
    }

    private List<Entity> entitiesAround(AABB box) {
        return level().getEntitiesOfClass(Entity.class, box,
                e -> e != this && !(e instanceof EnderDragonPart) && e instanceof LivingEntity);
    }

    private void flyToward(Vec3 target) {
        Vec3 to = target.subtract(position());
        double dist = to.length();
        if (dist < 1.0E-4) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Moves straight at up to 0.6 blocks a tick and snaps the yaw; Minecraft accelerates
        // toward the target by the phase's fly speed and turns gradually.
        Vec3 step = to.scale(Math.min(1.0, FLY_SPEED / dist));
        setDeltaMovement(step);
        if (step.x * step.x + step.z * step.z > 1.0E-6) {
            setYRot((float) (Mth.atan2(step.x, -step.z) * 180.0 / Math.PI));
        }
        setPos(getX() + step.x, getY() + step.y, getZ() + step.z);
    }

    // Head forward, tail behind, wings to the sides, turned with the yaw (forward is (sin, 0, -cos)).
    private void tickParts() {
        // Uses fixed offsets from the yaw alone; Minecraft places the neck and tail from the
        // flight history, so they trail and bend.
        double r = Math.toRadians(getYRot());
        double fx = Math.sin(r), fz = -Math.cos(r);
        placePart(head, fx, fz, 6.5, 0.0, 1.0);
        placePart(neck, fx, fz, 5.0, 0.0, 0.5);
        placePart(body, fx, fz, 0.5, 0.0, 0.0);
        placePart(tail1, fx, fz, -4.0, 0.0, 0.5);
        placePart(tail2, fx, fz, -6.0, 0.0, 0.5);
        placePart(tail3, fx, fz, -8.0, 0.0, 0.5);
        placePart(wing1, fx, fz, 0.0, 4.5, 2.0);
        placePart(wing2, fx, fz, 0.0, -4.5, 2.0);
    }

    private void placePart(EnderDragonPart part, double fx, double fz, double forward, double right, double up) {
        part.setPos(getX() + fx * forward - fz * right, getY() + up, getZ() + fz * forward + fx * right);
    }

    private void checkCrystals(ServerLevel level) {
        if (nearestCrystal != null) {
            if (nearestCrystal.isRemoved()) {
                nearestCrystal = null;
            } else if (tickCount % 10 == 0 && getHealth() < getMaxHealth()) {
                setHealth(getHealth() + 1.0F);
            }
        }
        if (random.nextInt(10) == 0) {
            EndCrystal closest = null;
            double best = Double.MAX_VALUE;
            for (EndCrystal crystal : level.getEntitiesOfClass(EndCrystal.class, getBoundingBox().inflate(32.0), c -> !c.isRemoved())) {
                double d = crystal.distanceToSqr(this);
                if (d < best) {
                    best = d;
                    closest = crystal;
                }
            }
            nearestCrystal = closest;
        }
    }

    protected void knockBack(ServerLevel level, List<Entity> entities) {
        double cx = (body.getBoundingBox().minX + body.getBoundingBox().maxX) / 2.0;
        double cz = (body.getBoundingBox().minZ + body.getBoundingBox().maxZ) / 2.0;
        for (Entity entity : entities) {
            if (entity instanceof LivingEntity living) {
                double dx = living.getX() - cx;
                double dz = living.getZ() - cz;
                double d = Math.max(dx * dx + dz * dz, 0.1);
                living.push(dx / d * 4.0, 0.2, dz / d * 4.0);
                if (!phaseManager.getCurrentPhase().isSitting()) {
                    living.hurtServer(level, damageSources().mobAttack(this), 5.0F);
                }
            }
        }
    }

    protected void hurt(ServerLevel level, List<Entity> entities) {
        for (Entity entity : entities) {
            if (entity instanceof LivingEntity living) {
                living.hurtServer(level, damageSources().mobAttack(this), 10.0F);
            }
        }
    }

    public boolean hurt(ServerLevel level, EnderDragonPart part, DamageSource source, float amount) {
        if (phaseManager.getCurrentPhase().getPhase() == EnderDragonPhase.DYING) {
            return false;
        }
        amount = phaseManager.getCurrentPhase().onHurt(source, amount);
        if (part != head) {
            amount = amount / 4.0F + Math.min(amount, 1.0F);
        }
        if (amount < 0.01F) {
            return false;
        }
        // Any damage source gets through here; Minecraft passes on only damage from a player or a
        // source tagged to always kill the dragon, and sends a sitting dragon to take off once it
        // has taken a quarter of its health.
        reallyHurt(level, source, amount);
        if (isDeadOrDying() && !phaseManager.getCurrentPhase().isSitting()) {
            setHealth(1.0F);
            dead = false;
            phaseManager.setPhase(EnderDragonPhase.DYING);
        }
        return true;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return hurt(level, body, source, amount);
    }

    protected void reallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.hurtServer(level, source, amount);
    }

    public void onCrystalDestroyed(ServerLevel level, EndCrystal crystal, BlockPos pos, DamageSource source) {
        // Minecraft hits the head for 10 with an explosion source whatever broke the crystal and
        // also tells the current phase; here only a player's hit counts and no phase is told.
        if (crystal == nearestCrystal) {
            nearestCrystal = null;
            if (source.getEntity() instanceof Player) {
                reallyHurt(level, source, 10.0F);
            }
        }
    }

    @Override
    protected void tickDeath() {
        // No experience drops and the body does not spin; Minecraft drops experience and turns 20
        // degrees a tick while rising.
        ++dragonDeathTime;
        setDeltaMovement(0.0, 0.1, 0.0);
        setPos(getX(), getY() + 0.1, getZ());
        if (dragonDeathTime >= 200 && !isRemoved()) {
            if (dragonFight != null) {
                dragonFight.setDragonKilled(this);
            }
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("DragonPhase", phaseManager.getCurrentPhase().getPhase().getId());
        output.putInt("DragonDeathTime", dragonDeathTime);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        phaseManager.setPhase(EnderDragonPhase.getById(input.getIntOr("DragonPhase", EnderDragonPhase.HOVERING.getId())));
        dragonDeathTime = input.getIntOr("DragonDeathTime", 0);
    }
}
