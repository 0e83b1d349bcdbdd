package com.talmemex.mysticalterrain.gear;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.SingletonGeoAnimatable;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Generic animated weapon for the whole gear arsenal: every weapon is one of these, configured
 * by a {@link WeaponKit} that supplies its abilities, tuning, palette and animation names.
 *
 * <p>{@link #use} routes a press to the primary, the alternate (shift+press), or — for charged
 * kits — starts charging; {@link #onUseTick} plays charge-level cues; {@link #releaseUsing}
 * fires the slot the charge level earned.
 */
public class MysticWeapon extends Item implements GeoItem {

    /** Use duration for charging kits, long enough to hold indefinitely. */
    private static final int HOLD = 72000;

    private final WeaponKit kit;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private Object renderProvider;

    public MysticWeapon(Item.Properties properties, WeaponKit kit) {
        super(properties);
        this.kit = kit;
        // Lets the animations triggered by triggerAnim on the server reach clients for this item.
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    public WeaponKit kit() {
        return kit;
    }

    public String gearId() {
        return kit.id();
    }

    /* ---- Controllers ------------------------------------------------------------------------- */

    /** Idle loop plus a "main" controller with triggerable use, alt and charge animations,
     *  all named "animation.&lt;weapon&gt;.&lt;state&gt;". */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // For example, kit id "x" gives "animation.x.idle", "animation.x.use" and so on.
        String anim = "animation." + kit.id() + ".";

        controllers.add(new AnimationController<MysticWeapon>("idle", 0, test ->
                test.setAndContinue(RawAnimation.begin().thenLoop(anim + "idle"))));

        // The state handler always returns STOP, so this controller plays only triggered
        // animations.
        AnimationController<MysticWeapon> main = new AnimationController<>("main", 0, test -> PlayState.STOP);
        main.triggerableAnim("use", RawAnimation.begin().thenPlay(anim + "use"));
        main.triggerableAnim("alt", RawAnimation.begin().thenPlay(anim + "alt"));
        // The looping charge pose is only triggered for kits that declare a charge.
        main.triggerableAnim("charge", RawAnimation.begin().thenLoop(anim + "charge"));
        // Note that "charge" is registered for every kit, even those without a charge.
        controllers.add(main);
    }

    /* ---- Use -------------------------------------------------------------------------------- */

    /**
     * Side-local cooldown check: client-side it reads the mirrored {@link ClientView}
     * cooldowns, server-side the player's {@link GearState}.
     */
    private static boolean ready(Level level, Player player, String key) {
        // The client reads a mirrored copy, so its answer can differ from the server's GearState.
        return level.isClientSide()
                ? ClientView.cooldown.applyAsInt(key) <= 0
                : GearState.of(player).ready(key);
    }

    @Override
    public InteractionResult use(Level world, Player user, InteractionHand hand) {
        ItemStack stack = user.getItemInHand(hand);
        // Shift+use routes to the alternate; a kit with none ignores the modifier.
        if (user.isSecondaryUseActive() && kit.alternate() != null) {
            return instant(world, user, hand, stack, GearUse.Slot.ALTERNATE);
        }
        // Charged kits start charging when the charged slot is ready; the server records the
        // charge and plays the looping charge pose on this stack.
        if (kit.charge() != null && kit.active(GearUse.Slot.CHARGED) != null
                && ready(world, user, kit.key(GearUse.Slot.CHARGED))) {
            // Called on both sides so the client also enters the use state. Only the server
            // records the charge and triggers the pose.
            user.startUsingItem(hand);
            if (world instanceof ServerLevel server) {
                long id = GeoItem.getOrAssignId(stack, server);
                GearState.of(user).beginCharge(kit.id(), id);
                triggerAnim(user, id, "main", "charge");
            }
            // CONSUME starts the hold without swinging; releaseUsing does the swing later.
            return InteractionResult.CONSUME;
        }
        return instant(world, user, hand, stack, GearUse.Slot.PRIMARY);
    }

    /** Shared instant-fire path for the primary and alternate slots. */
    private InteractionResult instant(Level level, Player player, InteractionHand hand,
            ItemStack stack, GearUse.Slot slot) {
        // PASS when the slot has no ability, so the press is not treated as handled.
        if (kit.active(slot) == null) {
            return InteractionResult.PASS;
        }
        if (!ready(level, player, kit.key(slot))) {
            // FAIL while the slot's cooldown is running.
            return InteractionResult.FAIL;
        }
        // Only the server fires. The client gets SUCCESS and swings once its own ready check has
        // passed.
        if (level instanceof ServerLevel server && !fire(server, player, hand, stack, slot, 0)) {
            return InteractionResult.FAIL;
        }
        // Swing only once the cast has gone through.
        player.swing(hand, SwingAnimation.DEFAULT, false);
        return InteractionResult.SUCCESS;
    }

    /**
     * Single settlement point for every fired ability — instant and charged alike. The cast
     * runs before any resource is spent, so a refused cast costs nothing.
     */
    private boolean fire(ServerLevel level, Player player, InteractionHand hand, ItemStack stack,
            GearUse.Slot slot, int charge) {
        Active active = kit.active(slot);
        if (active == null) {
            return false;
        }
        GearState state = GearState.of(player);
        // A cost of 0 never empowers. Otherwise stored resonance must cover the full cost.
        boolean empowered = active.cost() > 0 && state.resonance(kit.id()) >= active.cost();
        // For example, kit power 1.2 with empowerScale 1.5 gives a power of 1.8; without
        // empowering it stays 1.2.
        float power = kit.power(slot, charge) * (empowered ? active.empowerScale() : 1.0F);
        Charge spec = kit.charge();
        GearUse use = new GearUse(level, player, stack, hand, kit.arsenal(), kit, slot,
                charge, slot == GearUse.Slot.CHARGED && spec != null ? spec.levels() : 0, empowered, power);
        // A refused cast returns before any resonance, cooldown or durability is spent.
        if (!active.cast().fire(use)) {
            return false;
        }
        if (empowered) {
            state.spendResonance(kit.id(), active.cost());
            GearKit.empowerFlourish(level, player, kit.arsenal().palette());
        }
        state.cooldown(kit.key(slot), active.cooldown());
        // Pitch varies randomly between 0.95 and 1.05.
        GearKit.sound(level, player, 1.3F, 0.95F + level.getRandom().nextFloat() * 0.1F,
                kit.sounds(slot));
        triggerAnim(player, GeoItem.getOrAssignId(stack, level), "main", slot == GearUse.Slot.ALTERNATE ? "alt" : "use");
        // Each ability fire costs one durability.
        stack.hurtAndBreak(1, player, hand);
        return true;
    }

    /* ---- Charging ---------------------------------------------------------------------------- */

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // A charging kit's use lasts HOLD ticks; 0 means the item is never held in use.
        return kit.charge() != null ? HOLD : 0;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        Charge charge = kit.charge();
        return charge != null ? charge.pose() : ItemUseAnimation.NONE;
    }

    @Override
    public void onUseTick(Level world, LivingEntity user, ItemStack stack, int remainingUseTicks) {
        Charge charge = kit.charge();
        if (charge == null || !(world instanceof ServerLevel level) || !(user instanceof Player player)) {
            return;
        }
        GearState state = GearState.of(player);
        // remainingUseTicks counts down from HOLD. For example, 71980 remaining means 20 ticks
        // held.
        int held = HOLD - remainingUseTicks;
        int reached = charge.level(held);
        boolean max = reached >= charge.levels();

        Vfx.Palette pal = kit.arsenal().palette();
        // Only a rise above the stored level plays the cue, so each level fires it once per hold.
        if (reached > state.chargeLevel()) {
            // A new charge level: record it so the cue plays once, using the kit's own cue
            // if it has one.
            state.chargeLevel(reached);
            if (charge.reached() != null) {
                charge.reached().reached(level, player, kit, reached, max);
            } else {
                GearKit.chargeLevel(level, player, pal, reached, max);
            }
            // Louder at full charge; pitch rises with each level.
            GearKit.sound(level, player, max ? 1.1F : 0.7F, 0.8F + 0.15F * reached,
                    "weapon." + kit.id() + ".charge",
                    "weapon." + kit.id() + ".use");
        } else if (held % 4 == 0) {
            // Between levels: sparks every 4 ticks, more per level; a flare every 12 at max.
            Vec3 tip = GearKit.tip(player);
            // One spark at level 0, plus one more per level reached.
            Vfx.sparks(level, tip, pal.glow(), 1 + reached, 0.08, 0.1);
            // This branch already requires held % 4 == 0. A period that is not a multiple of 4
            // would only trigger on their common multiples.
            if (max && held % 12 == 0) {
                Vfx.flare(level, tip, pal.core(), 1.2, 5);
            }
        }
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level world, LivingEntity user, int remainingUseTicks) {
        Charge charge = kit.charge();
        if (charge == null || !(user instanceof Player player)) {
            return false;
        }
        // Recomputed from the remaining ticks, not taken from the stored charge level.
        int reached = charge.level(HOLD - remainingUseTicks);
        // Releasing before level 1 fires the ordinary primary instead.
        GearUse.Slot slot = reached > 0 ? GearUse.Slot.CHARGED : GearUse.Slot.PRIMARY; // quick tap = normal fire
        InteractionHand hand = player.getUsedItemHand();

        if (world instanceof ServerLevel level) {
            GearState state = GearState.of(player);
            // The pose is stopped and the charge ended before the checks, so a refused release
            // still clears them.
            stopTriggeredAnim(player, GeoItem.getOrAssignId(stack, level), "main", "charge");
            state.endCharge();
            // The server checks GearState directly, because it never reads the client mirror.
            if (kit.active(slot) == null || !state.ready(kit.key(slot))
                    || !fire(level, player, hand, stack, slot, reached)) {
                return false; // slot missing, cooling down, or the cast refused
            }
            player.swing(hand, SwingAnimation.DEFAULT, false);
            return true;
        }
        // Client: swing right away when the fire would be allowed.
        if (kit.active(slot) != null && ready(world, player, kit.key(slot))) {
            player.swing(hand, SwingAnimation.DEFAULT, false);
        }
        return false;
    }

    /* ---- Combat effects + identity ---------------------------------------------------------------- */

    @Override
    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        super.hurtEnemy(stack, target, attacker);
        if (attacker.level() instanceof ServerLevel level) {
            // The passive runs for any attacker, not only players.
            kit.passive().hit(level, attacker, target, stack);
            // Kits that use resonance gain some on every hit.
            if (attacker instanceof Player player && kit.usesResonance()) {
                // Only player attackers gain resonance.
                GearState.of(player).addResonance(kit.id(), kit.resonancePerHit());
            }
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            TooltipDisplay displayComponent, Consumer<Component> textConsumer, TooltipFlag type) {
        GearTooltips.weapon(kit, textConsumer);
    }

    /** Lazily resolves the render provider from {@link GeoRenderHooks#weapons}. */
    public Object getRenderProvider() {
        // Same lazy fill as the armor: the hook is asked again while its result stays null.
        if (renderProvider == null) {
            renderProvider = GeoRenderHooks.weapons.apply(this);
        }
        return renderProvider;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
