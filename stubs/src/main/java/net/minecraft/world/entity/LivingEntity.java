// Stand-in for Minecraft's LivingEntity (not served here): attributes, health, damage and death, effects, equipment, item use.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    private static final Identifier ABSORPTION_EFFECT = Identifier.withDefaultNamespace("effect.absorption");

    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    protected boolean dead;
    public int deathTime;
    public int hurtTime;
    public int hurtDuration;
    public float yBodyRot;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    private float speed;
    protected float lastHurt;
    protected int lastHurtByPlayerMemoryTime;
    private @Nullable LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private boolean fallFlying;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private @Nullable InteractionHand usedHand;
    private boolean swinging;
    public int swingTime;
    private @Nullable SwingAnimation currentSwing;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = FabricDefaultAttributeRegistry.get(type);
        this.attributes = new AttributeMap(supplier != null ? supplier : fallbackAttributes().build());
        this.health = getMaxHealth();
        this.yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT).add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.GRAVITY);
    }

    /** The attributes used when none are registered for the type (runs inside the constructor). */
    protected AttributeSupplier.Builder fallbackAttributes() {
        return createLivingAttributes();
    }

    /* ---- attributes ---- */

    public @Nullable AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public int getArmorValue() {
        return attributes.hasAttribute(Attributes.ARMOR) ? (int) Math.floor(getAttributeValue(Attributes.ARMOR)) : 0;
    }

    @Override
    public float maxUpStep() {
        return attributes.hasAttribute(Attributes.STEP_HEIGHT) ? (float) getAttributeValue(Attributes.STEP_HEIGHT) : 0.6f;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    protected double getDefaultGravity() {
        return attributes.hasAttribute(Attributes.GRAVITY) ? getAttributeValue(Attributes.GRAVITY) : 0.08;
    }

    /* ---- health ---- */

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (getHealth() > 0) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0;
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        this.absorptionAmount = Math.max(0, Math.min(getMaxAbsorption(), amount));
    }

    public float getMaxAbsorption() {
        return attributes.hasAttribute(Attributes.MAX_ABSORPTION) ? (float) getAttributeValue(Attributes.MAX_ABSORPTION) : 0;
    }

    /* ---- damage ---- */

    public int getInvulnerableTime() {
        return invulnerableTime;
    }

    public void setInvulnerableTime(int ticks) {
        this.invulnerableTime = ticks;
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        if (isRemoved()) return true;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // The entity's own invulnerable flag is not consulted in this stub, unlike Minecraft's,
        // which honors it for damage that does not bypass invulnerability.
        return isFireImmune() && source.is(DamageTypeTags.IS_FIRE);
    }

    /** The host's damage step: gates, i-frames, actuallyHurt, then death or the after-damage event. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        if (amount < 0) amount = 0;
        float base = amount;
        boolean blocked = false;
        // Any positive damage from an entity is fully blocked here, whatever its direction, while
        // Minecraft checks the attack angle and the blocking item's rules.
        if (amount > 0 && isBlocking() && source.getEntity() != null && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            blocked = true;
            amount = 0;
        }
        float before = getHealth() + getAbsorptionAmount();
        boolean hurt = true;
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (amount <= lastHurt) return false;
            actuallyHurt(level, source, amount - lastHurt);
            lastHurt = amount;
            hurt = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(level, source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            setLastHurtByMob(living);
            if (attacker instanceof Player) lastHurtByPlayerMemoryTime = 100;
        }
        if (hurt && !blocked && attacker != null && source.getDirectEntity() == attacker
                && (source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK))) {
            Vec3 away = position().subtract(attacker.position());
            knockback(0.4, -away.x, -away.z);
        }
        float dealt = Math.max(0, before - (getHealth() + getAbsorptionAmount()));
        if (isDeadOrDying()) {
            if (!ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) {
                if (getHealth() <= 0) setHealth(1);
            } else {
                die(source);
            }
        } else {
            ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, base, dealt, blocked);
        }
        return !blocked;
    }

    /** Armor, resistance and absorption, then health. */
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source)) return;
        // This fixed list stands where Minecraft checks the bypasses_armor damage-type tag, so
        // types added to that tag are still reduced by armor here.
        if (!DamageTypesBypassArmor.bypasses(source)) {
            float armor = getArmorValue();
            float toughness = attributes.hasAttribute(Attributes.ARMOR_TOUGHNESS) ? (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS) : 0;
            float f = 2.0f + toughness / 4.0f;
            float reduce = Math.max(armor - amount / f, armor * 0.2f);
            amount *= 1.0f - Math.min(20.0f, reduce) / 25.0f;
        }
        MobEffectInstance res = getEffect(MobEffects.RESISTANCE);
        if (res != null && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            amount = Math.max(0, amount * (1.0f - 0.2f * (res.getAmplifier() + 1)));
        }
        float absorbed = Math.min(getAbsorptionAmount(), amount);
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        amount -= absorbed;
        if (amount > 0) setHealth(getHealth() - amount);
    }

    /** The armor-bypassing damage types, kept next to the damage code. */
    private static final class DamageTypesBypassArmor {
        static boolean bypasses(DamageSource source) {
            return source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC) || source.is(DamageTypes.FALL)
                    || source.is(DamageTypes.DROWN) || source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.ON_FIRE)
                    || source.is(DamageTypes.WITHER) || source.is(DamageTypes.FREEZE)
                    || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        }
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        dead = true;
        if (level() instanceof ServerLevel server) {
            dropAllDeathLoot(server, source);
        }
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }

    /**
     * The body is empty in this stub, while Minecraft drops the loot table, equipment and
     * experience here.
     */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - (attributes.hasAttribute(Attributes.KNOCKBACK_RESISTANCE) ? getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) : 0);
        if (strength <= 0) return;
        double len = Math.sqrt(x * x + z * z);
        if (len < 1.0E-5) return;
        Vec3 v = getDeltaMovement();
        double kx = x / len * strength, kz = z / len * strength;
        setDeltaMovement(v.x / 2 - kx, onGround() ? Math.min(0.4, v.y / 2 + strength) : v.y, v.z / 2 - kz);
        syncVelocity = true;
    }

    public @Nullable LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    /**
     * Null in this stub, while Minecraft's LivingEntity returns the generic hurt sound.
     */
    protected @Nullable SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    /**
     * Null in this stub, while Minecraft's LivingEntity returns the generic death sound.
     */
    protected @Nullable SoundEvent getDeathSound() {
        return null;
    }

    /* ---- effects ---- */

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public @Nullable MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    /**
     * Always true here, while Minecraft refuses some effects for some entity types.
     */
    public boolean canBeAffected(MobEffectInstance effect) {
        return true;
    }

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        if (!canBeAffected(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old == null) {
            activeEffects.put(effect.getEffect(), effect);
            onEffectAdded(effect);
            return true;
        }
        return old.update(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed != null) onEffectRemoved(removed);
        return removed != null;
    }

    protected void onEffectAdded(MobEffectInstance effect) {
        if (effect.getEffect() == MobEffects.INVISIBILITY) updateInvisibilityStatus();
        if (effect.getEffect() == MobEffects.ABSORPTION) {
            // Absorption raises the absorption cap by 4 a level and fills it.
            float amount = 4.0f * (effect.getAmplifier() + 1);
            AttributeInstance max = getAttribute(Attributes.MAX_ABSORPTION);
            if (max != null) {
                max.addOrUpdateTransientModifier(new AttributeModifier(ABSORPTION_EFFECT, amount,
                        AttributeModifier.Operation.ADD_VALUE));
            }
            setAbsorptionAmount(Math.max(getAbsorptionAmount(), amount));
        }
    }

    protected void onEffectRemoved(MobEffectInstance effect) {
        if (effect.getEffect() == MobEffects.INVISIBILITY) updateInvisibilityStatus();
        if (effect.getEffect() == MobEffects.ABSORPTION) {
            AttributeInstance max = getAttribute(Attributes.MAX_ABSORPTION);
            if (max != null) max.removeModifier(ABSORPTION_EFFECT);
            setAbsorptionAmount(getAbsorptionAmount());
        }
    }

    protected void updateInvisibilityStatus() {
        setInvisible(hasEffect(MobEffects.INVISIBILITY));
    }

    protected void tickEffects() {
        List<MobEffectInstance> ended = new ArrayList<>();
        for (MobEffectInstance e : activeEffects.values()) {
            // An absorption effect ends once its absorption is used up.
            if (!e.tick() || e.getEffect() == MobEffects.ABSORPTION && getAbsorptionAmount() <= 0) ended.add(e);
        }
        for (MobEffectInstance e : ended) removeEffect(e.getEffect());
    }

    /* ---- equipment and hands ---- */

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack old = getItemBySlot(slot);
        applyItemModifiers(slot, old, false);
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
        applyItemModifiers(slot, getItemBySlot(slot), true);
    }

    private void applyItemModifiers(EquipmentSlot slot, ItemStack stack, boolean add) {
        if (stack.isEmpty()) return;
        ItemAttributeModifiers mods = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (mods == null) return;
        for (ItemAttributeModifiers.Entry e : mods.modifiers()) {
            if (!e.slot().test(slot)) continue;
            AttributeInstance inst = getAttribute(e.attribute());
            if (inst == null) continue;
            AttributeModifier m = e.modifier();
            if (add) inst.addOrUpdateTransientModifier(m);
            else inst.removeModifier(m.id());
        }
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public @Nullable InteractionHand getUsedItemHand() {
        return usedHand;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        useItemRemaining = stack.getUseDuration(this);
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        usedHand = null;
        useItemRemaining = 0;
    }

    public void releaseUsingItem() {
        if (isUsingItem()) {
            useItem.getItem().releaseUsing(useItem, level(), this, useItemRemaining);
            stopUsingItem();
        }
    }

    protected void updateUsingItem() {
        if (!isUsingItem()) return;
        if (getItemInHand(usedHand) != useItem) {
            stopUsingItem();
            return;
        }
        useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
        if (useItemRemaining > 0 && --useItemRemaining == 0) stopUsingItem();
    }

    public @Nullable ItemStack getItemBlockingWith() {
        if (!isUsingItem()) return null;
        if (useItem.has(DataComponents.BLOCKS_ATTACKS) || useItem.getUseAnimation() == ItemUseAnimation.BLOCK) return useItem;
        return null;
    }

    public boolean isBlocking() {
        return getItemBlockingWith() != null;
    }

    public void swing(InteractionHand hand, SwingAnimation animation, boolean updateSelf) {
        // The hand is not recorded in this stub, unlike Minecraft, which stores it as the swinging
        // arm.
        swinging = true;
        swingTime = 0;
        currentSwing = animation;
    }

    public boolean isSwinging() {
        return swinging;
    }

    public @Nullable SwingAnimation getCurrentSwing() {
        return currentSwing;
    }

    /* ---- flight, climbing, rotation ---- */

    public boolean isFallFlying() {
        return fallFlying;
    }

    public void stopFallFlying() {
        fallFlying = false;
    }

    public boolean onClimbable() {
        // Always false here, while Minecraft checks the block at the entity's feet for climbable
        // blocks.
        return false;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (to.distanceToSqr(from) > 128 * 128) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved() && !isSpectator();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    /** Pushing apart from touching entities is not simulated here. */
    protected void pushEntities() {
    }

    /* ---- ticking ---- */

    @Override
    public void tick() {
        super.tick();
        updateUsingItem();
        aiStep();
        if (isDeadOrDying() && level() instanceof ServerLevel) {
            tickDeath();
        }
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (invulnerableTime > 0) invulnerableTime--;
        if (hurtTime > 0) hurtTime--;
        if (lastHurtByPlayerMemoryTime > 0) lastHurtByPlayerMemoryTime--;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) {
            lastHurtByMob = null;
        }
        if (swinging && currentSwing != null && ++swingTime >= currentSwing.duration()) {
            swinging = false;
            swingTime = 0;
            currentSwing = null;
        }
        if (!isDeadOrDying()) tickEffects();
    }

    /** Server AI (when alive), then movement with gravity and friction. */
    public void aiStep() {
        if (isDeadOrDying()) {
            xxa = 0;
            zza = 0;
            jumping = false;
        } else if (level() instanceof ServerLevel server) {
            serverAiStep();
            // Thaw by 2 a tick (no powder snow here); fully frozen entities take freeze damage every 2 seconds.
            setTicksFrozen(Math.max(0, getTicksFrozen() - 2));
            if (tickCount % 40 == 0 && isFullyFrozen() && canFreeze()) hurtServer(server, damageSources().freeze(), 1.0f);
        }
        if (jumping && onGround()) jumpFromGround();
        travel(new Vec3(xxa, yya, zza));
        pushEntities();
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public void jumpFromGround() {
        Vec3 v = getDeltaMovement();
        // A fixed 0.42 here, while Minecraft reads the jump strength attribute and adds jump boost
        // and the sprint push.
        setDeltaMovement(v.x, 0.42, v.z);
    }

    public void setXxa(float xxa) {
        this.xxa = xxa;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    protected void serverAiStep() {
    }

    protected void travel(Vec3 input) {
        float moveSpeed = onGround() ? getSpeed() : 0.02f;
        if (input.lengthSqr() > 1.0E-7 && moveSpeed > 0) {
            Vec3 in = input.lengthSqr() > 1 ? input.normalize() : input;
            double sin = Math.sin(Math.toRadians(getYRot())), cos = Math.cos(Math.toRadians(getYRot()));
            Vec3 rel = new Vec3(in.x * cos - in.z * sin, in.y, in.z * cos + in.x * sin).scale(moveSpeed);
            setDeltaMovement(getDeltaMovement().add(rel.x, 0, rel.z));
        }
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        double vy = v.y;
        if (!isNoGravity() && !onGround()) vy -= getGravity();
        if (hasEffect(MobEffects.LEVITATION)) vy = 0.05 * (getEffect(MobEffects.LEVITATION).getAmplifier() + 1);
        // Ground friction is always 0.6 here, while Minecraft takes the friction of the block
        // beneath and handles water, lava and gliding separately.
        float friction = onGround() ? 0.6f * 0.91f : 0.91f;
        setDeltaMovement(v.x * friction, isNoGravity() ? vy * 0.91 : vy * 0.98, v.z * friction);
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float damagePerDistance, DamageSource source) {
        double safe = attributes.hasAttribute(Attributes.SAFE_FALL_DISTANCE) ? getAttributeValue(Attributes.SAFE_FALL_DISTANCE) : 3;
        float damage = (float) Math.ceil((fallDistance - safe) * damagePerDistance);
        if (damage <= 0 || !(level() instanceof ServerLevel server)) return false;
        hurtServer(server, source, damage);
        return true;
    }

    @Override
    protected void onBelowWorld() {
        if (level() instanceof ServerLevel server) hurtServer(server, damageSources().fellOutOfWorld(), 4.0f);
    }

    /* ---- saving ---- */

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        // Active effects and equipment are not saved in this stub either, unlike Minecraft.
        out.putFloat("Health", health);
        // Of the saved attributes, only the base max health is kept here.
        if (attributes.hasAttribute(Attributes.MAX_HEALTH)) out.putDouble("MaxHealthBase", getAttribute(Attributes.MAX_HEALTH).getBaseValue());
        out.putFloat("AbsorptionAmount", absorptionAmount);
        out.putInt("HurtTime", hurtTime);
        out.putInt("DeathTime", deathTime);
        out.putBoolean("FallFlying", fallFlying);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        if (attributes.hasAttribute(Attributes.MAX_HEALTH)) {
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(in.getDoubleOr("MaxHealthBase", getAttribute(Attributes.MAX_HEALTH).getBaseValue()));
        }
        health = in.getFloatOr("Health", getMaxHealth());
        absorptionAmount = in.getFloatOr("AbsorptionAmount", 0);
        hurtTime = in.getIntOr("HurtTime", 0);
        deathTime = in.getIntOr("DeathTime", 0);
        fallFlying = in.getBooleanOr("FallFlying", false);
    }
}
