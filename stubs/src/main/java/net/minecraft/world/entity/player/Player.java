// Stand-in for Minecraft's Player (not served here): abilities, inventory, item cooldowns, melee attacks, messages.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private int attackStrengthTicker;

    /** Messages sent to this player (system and overlay), oldest first, for checks to read. */
    public final List<Component> receivedMessages = new ArrayList<>();

    protected Player(Level level, String name) {
        super(playerType(), level);
        this.name = name;
    }

    private static EntityType<Player> playerType() {
        return EntityType.PLAYER;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.ATTACK_SPEED)
                .add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    @Override
    protected AttributeSupplier.Builder fallbackAttributes() {
        return createAttributes();
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public boolean isCreative() {
        // Creative is read from instabuild, not from a game mode as in Minecraft.
        return abilities.instabuild;
    }

    @Override
    public boolean isSpectator() {
        // Always false, so no spectator mode exists here.
        return false;
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source)
                || abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    @Override
    public float getEyeHeight() {
        // Fixed at standing height; Minecraft lowers it when crouching or swimming.
        return 1.62f;
    }

    public void sendSystemMessage(Component message) {
        receivedMessages.add(message);
        // Messages are stored and printed to standard output instead of being sent to a client.
        System.out.println("[to " + name + "] " + message.getString());
    }

    public void sendOverlayMessage(Component message) {
        receivedMessages.add(message);
    }

    /** The ticks since the last swing over the attack delay (20 / attack speed), from 0 to 1. */
    public float getAttackStrengthScale(float partialTick) {
        double delay = 20 / getAttributeValue(Attributes.ATTACK_SPEED);
        return (float) Math.clamp((attackStrengthTicker + partialTick) / delay, 0, 1);
    }

    /** Every swing of the arm starts the attack strength over. */
    @Override
    public void swing(InteractionHand hand, SwingAnimation animation, boolean updateSelf) {
        super.swing(hand, animation, updateSelf);
        attackStrengthTicker = 0;
    }

    /**
     * A left click on an entity: the swing, then the blow with the player's attack damage and the held item's
     * hurtEnemy when it landed. The swing comes first, so the target reads the strength 0 when it is hurt.
     */
    public void attack(Entity target) {
        ItemStack weapon = getMainHandItem();
        swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
        // Damage is the full attribute value, with no strength scaling, critical hit, sweep or
        // knockback as in Minecraft.
        if (level() instanceof ServerLevel level && target.hurtServer(level, damageSources().playerAttack(this),
                (float) getAttributeValue(Attributes.ATTACK_DAMAGE)) && target instanceof LivingEntity living
                && !weapon.isEmpty()) {
            weapon.getItem().hurtEnemy(weapon, living, this);
        }
    }

    @Override
    public void tick() {
        attackStrengthTicker++;
        cooldowns.tick();
        super.tick();
    }

    /** Healing a dead player back above zero revives it here (there is no respawn). */
    @Override
    public void setHealth(float health) {
        super.setHealth(health);
        if (getHealth() > 0 && dead) {
            dead = false;
            deathTime = 0;
        }
    }

    /** Players are not removed after dying here; they stay dead until healed. */
    @Override
    protected void tickDeath() {
        deathTime++;
    }
}
