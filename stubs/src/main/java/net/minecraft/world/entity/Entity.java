// Stand-in for Minecraft's Entity (not served here): id, UUID, type, position, rotation, motion, box, tags, removal and saving.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private double x, y, z;
    public double xo, zo;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean noPhysics;
    public boolean syncVelocity;
    public double fallDistance;
    public int tickCount;
    public int invulnerableTime;
    private boolean noGravity;
    private boolean invisible;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    private int ticksFrozen;
    private @Nullable Component customName;
    private final Set<String> tags = new HashSet<>();
    private @Nullable RemovalReason removalReason;
    private @Nullable Entity vehicle;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // The UUID is built from two raw random longs with no version bits set, unlike vanilla,
        // which marks it as a random version 4 UUID.
        this.uuid = new UUID(random.nextLong(), random.nextLong());
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    /** Called when a synched value changes: set on the server, or assigned from the server on the client's copy. */
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    /* ---- identity ---- */

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public Set<String> entityTags() {
        return tags;
    }

    public Component getName() {
        // Without a custom name this gives the literal registry path, such as "area_effect_cloud",
        // unlike vanilla, which gives the type's translatable description.
        return customName != null ? customName : Component.literal(EntityType.getKey(type).getPath());
    }

    public Component getDisplayName() {
        return getName();
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    /* ---- position and rotation ---- */

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = makeBoundingBox();
    }

    /**
     * Records only the old x and z; vanilla also keeps the old y and both old rotations.
     */
    public void setOldPosAndRot() {
        xo = x;
        zo = z;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void teleportTo(double x, double y, double z) {
        snapTo(x, y, z, yRot, xRot);
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
                              float yRot, float xRot, boolean resetCamera) {
        // Changing level only reassigns the field, and the method always returns true, unlike
        // vanilla, which moves the entity into the other level and can fail.
        this.level = level;
        double nx = relatives.contains(Relative.X) ? this.x + x : x;
        double ny = relatives.contains(Relative.Y) ? this.y + y : y;
        double nz = relatives.contains(Relative.Z) ? this.z + z : z;
        float ny2 = relatives.contains(Relative.Y_ROT) ? this.yRot + yRot : yRot;
        float nx2 = relatives.contains(Relative.X_ROT) ? this.xRot + xRot : xRot;
        snapTo(nx, ny, nz, ny2, nx2);
        return true;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = Math.max(-90, Math.min(90, xRot));
    }

    public void forceSetRotation(float yRot, boolean relativeY, float xRot, boolean relativeX) {
        setYRot(relativeY ? this.yRot + yRot : yRot);
        setXRot(relativeX ? this.xRot + xRot : xRot);
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(xRot, yRot);
    }

    /**
     * Ignores the partial tick; vanilla blends in the previous rotation.
     */
    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(xRot, yRot);
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double p = Math.toRadians(xRot);
        double w = Math.toRadians(-yRot);
        double c = Math.cos(p);
        return new Vec3(Math.sin(w) * c, -Math.sin(p), Math.cos(w) * c);
    }

    /**
     * Ignores the partial tick; vanilla blends the old and current position.
     */
    public Vec3 getPosition(float partialTick) {
        return position();
    }

    public float getEyeHeight() {
        return getBbHeight() * 0.85f;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    /* ---- box ---- */

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    protected AABB makeBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    /* ---- motion ---- */

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
    }

    public Vec3 getKnownMovement() {
        return deltaMovement;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    protected double getDefaultGravity() {
        return 0;
    }

    public double getGravity() {
        return noGravity ? 0 : getDefaultGravity();
    }

    public boolean onGround() {
        return onGround;
    }

    public void resetFallDistance() {
        fallDistance = 0;
    }

    public boolean causeFallDamage(double fallDistance, float damagePerDistance, DamageSource damageSource) {
        return false;
    }

    /** Moves by the given amount; lands on the first non-empty block below and stops at walls. */
    public void move(MoverType moverType, Vec3 by) {
        if (noPhysics) {
            setPos(x + by.x, y + by.y, z + by.z);
            return;
        }
        // Collision tests single points at the entity's center, never the edges of its box, so a
        // wide entity can overlap walls that vanilla's box collision would stop.
        double nx = x + by.x, nz = z + by.z, sy = y, ny = y + by.y;
        horizontalCollision = false;
        verticalCollision = false;
        if ((by.x != 0 || by.z != 0) && blockedAt(nx, sy, nz)) {
            // Step up onto a one-block ledge when the step height allows and there is room above it.
            double up = Math.floor(sy) + 1 - sy;
            if (onGround && maxUpStep() >= up && !blockedAt(nx, sy + up, nz)) {
                sy += up;
                ny = Math.max(ny + up, sy);
            } else {
                horizontalCollision = true;
                nx = x;
                nz = z;
            }
        }
        boolean landed = false;
        if (by.y <= 0) {
            // Walk the block levels between the old and the new feet height, top to bottom.
            for (int by2 = (int) Math.floor(sy - 1e-7); by2 >= Math.max((int) Math.floor(ny), level.getMinY()); by2--) {
                if (solidAt(nx, by2 + 0.5, nz)) {
                    ny = Math.max(ny, by2 + 1);
                    landed = true;
                    break;
                }
            }
        } else if (solidAt(nx, ny + getBbHeight(), nz)) {
            ny = sy;
            verticalCollision = true;
        }
        if (landed) {
            verticalCollision = true;
            if (fallDistance > 0 && this instanceof LivingEntity && level instanceof ServerLevel) {
                causeFallDamage(fallDistance, 1.0f, damageSources().fall());
            }
            fallDistance = 0;
        } else if (by.y < 0) {
            fallDistance -= by.y;
        }
        setPos(nx, ny, nz);
        onGround = landed || (by.y <= 0 && solidAt(nx, ny - 0.01, nz));
        if (landed || verticalCollision) deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
    }

    private boolean blockedAt(double x, double feetY, double z) {
        return solidAt(x, feetY + 0.01, z) || solidAt(x, feetY + Math.min(1.0, getBbHeight()) - 0.01, z);
    }

    public float maxUpStep() {
        return 0.0f;
    }

    private boolean solidAt(double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /* ---- ticking ---- */

    public void tick() {
        baseTick();
    }

    /**
     * Handles only burning and falling below the world; vanilla's base tick also puts out fire in
     * water and burns entities in lava.
     */
    public void baseTick() {
        setOldPosAndRot();
        if (remainingFireTicks > 0) {
            if (!isFireImmune() && remainingFireTicks % 20 == 0 && level instanceof ServerLevel server) {
                hurtServer(server, damageSources().onFire(), 1.0f);
            }
            remainingFireTicks--;
        }
        if (y < level.getMinY() - 64) {
            onBelowWorld();
        }
    }

    protected void onBelowWorld() {
        discard();
    }

    /* ---- damage hooks (living entities do the work) ---- */

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Fire immunity covers only the IN_FIRE damage type here; vanilla covers every type in the
        // fire tag, such as lava and burning.
        return isRemoved() || (isFireImmune() && source.is(DamageTypes.IN_FIRE));
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    public boolean shouldBeSaved() {
        return !isRemoved();
    }

    public ProjectileDeflection deflection(Projectile projectile) {
        return ProjectileDeflection.NONE;
    }

    /* ---- flags ---- */

    public boolean isFireImmune() {
        return type.fireImmune();
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void igniteForSeconds(float seconds) {
        int t = (int) (seconds * 20);
        if (t > remainingFireTicks) remainingFireTicks = t;
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticks) {
        this.ticksFrozen = ticks;
    }

    public int getTicksRequiredToFreeze() {
        return 140;
    }

    public boolean isFullyFrozen() {
        return ticksFrozen >= getTicksRequiredToFreeze();
    }

    public boolean canFreeze() {
        return true;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isInWater() {
        // Any fluid in the feet block, other than a lava block, counts as water, unlike vanilla,
        // which measures fluid height against the box and checks the water tag.
        return !level.getFluidState(blockPosition()).isEmpty() && !isInLava();
    }

    public boolean isInLava() {
        return level.getBlockState(blockPosition()).is(net.minecraft.world.level.block.Blocks.LAVA);
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    protected boolean canRide(Entity vehicle) {
        return true;
    }

    public void stopRiding() {
        vehicle = null;
    }

    /** Client-side smoothing; none on this server-only stand-in. */
    public @Nullable InterpolationHandler getInterpolation() {
        return null;
    }

    /**
     * Sounds, step sounds and game events do nothing here.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    public void gameEvent(GameEvent event) {
    }

    public void stopSeenByPlayer(ServerPlayer player) {
    }

    public void checkDespawn() {
    }

    /* ---- removal ---- */

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public final void setRemoved(RemovalReason reason) {
        // Only the first reason sticks; unlike vanilla, no level callback runs, so the level's
        // entity lists are not told of the removal.
        if (removalReason == null) removalReason = reason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    public enum RemovalReason {
        KILLED, DISCARDED, CHANGED_DIMENSION
    }

    /* ---- saving ---- */

    public void saveWithoutId(ValueOutput out) {
        // Keys and layout differ from vanilla's, which stores Pos, Motion and Rotation as lists
        // and the UUID as an int array.
        out.putDouble("X", x);
        out.putDouble("Y", y);
        out.putDouble("Z", z);
        out.putDouble("MotionX", deltaMovement.x);
        out.putDouble("MotionY", deltaMovement.y);
        out.putDouble("MotionZ", deltaMovement.z);
        out.putFloat("YRot", yRot);
        out.putFloat("XRot", xRot);
        out.putString("UUID", uuid.toString());
        out.putBoolean("OnGround", onGround);
        out.putBoolean("NoGravity", noGravity);
        out.putInt("Fire", remainingFireTicks);
        out.putInt("TicksFrozen", ticksFrozen);
        out.putString("Tags", String.join("\n", tags));
        if (customName != null) out.putString("CustomName", customName.getString());
        addAdditionalSaveData(out);
    }

    public void load(ValueInput in) {
        snapTo(in.getDoubleOr("X", 0), in.getDoubleOr("Y", 0), in.getDoubleOr("Z", 0),
                in.getFloatOr("YRot", 0), in.getFloatOr("XRot", 0));
        deltaMovement = new Vec3(in.getDoubleOr("MotionX", 0), in.getDoubleOr("MotionY", 0), in.getDoubleOr("MotionZ", 0));
        String id = in.getStringOr("UUID", "");
        if (!id.isEmpty()) uuid = UUID.fromString(id);
        onGround = in.getBooleanOr("OnGround", false);
        noGravity = in.getBooleanOr("NoGravity", false);
        remainingFireTicks = in.getIntOr("Fire", 0);
        ticksFrozen = in.getIntOr("TicksFrozen", 0);
        tags.clear();
        String t = in.getStringOr("Tags", "");
        if (!t.isEmpty()) tags.addAll(Set.of(t.split("\n")));
        String name = in.getStringOr("CustomName", "");
        customName = name.isEmpty() ? null : Component.literal(name);
        readAdditionalSaveData(in);
    }

    protected void addAdditionalSaveData(ValueOutput out) {
    }

    protected void readAdditionalSaveData(ValueInput in) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName().getString() + ", id " + id + ", "
                + String.format("%.2f, %.2f, %.2f", x, y, z) + "]";
    }
}
