package com.talmemex.mysticalterrain.gear;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jspecify.annotations.Nullable;

/**
 * Generic armor for the gear arsenal, one instance per (set, slot). The model name selects
 * the geometry, idle animation and equipment asset.
 *
 * <p>Set bonuses are derived from what is actually worn: {@link #pieces} counts current
 * equipment, so removing a piece breaks the set.
 */
public class MysticArmor extends Item implements GeoItem {

    /** Armor slots checked for set pieces. */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * Set membership is plain string equality on this value.
     */
    private final String set;
    private final String model;
    private final EquipmentSlot slot;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Stays null until first requested. If the hook returns null, it is asked again on the next
     * call.
     */
    private Object renderProvider;

    public MysticArmor(Item.Properties properties, String set, String model, EquipmentSlot slot) {
        super(properties);
        this.set = set;
        this.model = model;
        this.slot = slot;
    }

    /** The shared model/equipment-asset name this piece renders with. */
    public String model() {
        return model;
    }

    /** The owning boss, for set-bonus matching. */
    public String set() {
        return set;
    }

    public EquipmentSlot slot() {
        return slot;
    }

    /** Worn-piece counts by set, from current equipment, in slot order. */
    public static Map<String, Integer> worn(Player player) {
        // Insertion order follows SLOTS. For example, a helmet of set A, a chest of set B and
        // leggings of set A give {A=2, B=1}.
        Map<String, Integer> counts = new LinkedHashMap<>(2);
        for (EquipmentSlot s : SLOTS) {
            if (player.getItemBySlot(s).getItem() instanceof MysticArmor armor) {
                // Armor from several sets is counted separately, so a mixed outfit gives several
                // entries.
                counts.merge(armor.set, 1, Integer::sum);
            }
        }
        return counts;
    }

    /** How many pieces of {@code set} are currently worn (0..4). */
    public static int pieces(Player player, String set) {
        int n = 0;
        for (EquipmentSlot s : SLOTS) {
            if (player.getItemBySlot(s).getItem() instanceof MysticArmor armor
                    && armor.set.equals(set)) {
                n++;
            }
        }
        return n;
    }

    /** True when all four pieces of {@code set} are worn. */
    public static boolean wearsFullSet(Player player, String set) {
        // SLOTS has four entries, so 4 is both the maximum and a complete set.
        return pieces(player, set) == 4;
    }

    /**
     * The set whose full four pieces are worn, looked up through the chest piece, or
     * {@code null} if none.
     */
    public static @Nullable String fullSet(Player player) {
        // Every full set includes a chest piece, so the chest alone names the only candidate.
        // Without a chest piece this returns null, even if three other pieces match.
        return player.getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof MysticArmor chest
                && wearsFullSet(player, chest.set) ? chest.set : null;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            TooltipDisplay displayComponent, Consumer<Component> textConsumer, TooltipFlag type) {
        Player viewer = ClientView.player.get();
        // With no client player to look at, the tooltip is shown as if no pieces were worn.
        GearTooltips.armor(set, viewer == null ? 0 : pieces(viewer, set), textConsumer);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The animation name comes from the model, so every piece sharing a model plays the same
        // idle loop.
        controllers.add(new AnimationController<MysticArmor>("idle", 0, test ->
                test.setAndContinue(RawAnimation.begin().thenLoop("animation." + model + ".idle"))));
    }

    /** Lazily resolves the render provider from {@link GeoRenderHooks#armor}. */
    public Object getRenderProvider() {
        // The lazy fill is unsynchronized. A race would at worst ask the hook twice.
        if (renderProvider == null) {
            renderProvider = GeoRenderHooks.armor.apply(this);
        }
        return renderProvider;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
