// Stand-in for Minecraft's Item (not served here): default components from Properties and the overridable use/tooltip hooks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item {
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    final Map<DataComponentType<?>, Object> components;
    final ResourceKey<Item> id;

    public Item(Properties properties) {
        this.components = new LinkedHashMap<>(properties.components);
        // A null id is accepted; Minecraft's constructor fails without one.
        this.id = properties.id;
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    /**
     * Always PASS; Minecraft's also starts eating, equipping or blocking from the stack's
     * components.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /**
     * Always 0; Minecraft's reads it from consumable or blocking components.
     */
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        return 0;
    }

    /**
     * Always NONE; Minecraft's picks it from consumable or blocking components.
     */
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.NONE;
    }

    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingUseTicks) {
    }

    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remainingUseTicks) {
        return false;
    }

    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
    }

    /**
     * Always false; Minecraft's glints for enchanted stacks or a glint override.
     */
    public boolean isFoil(ItemStack stack) {
        return false;
    }

    @Override
    public String toString() {
        return id == null ? "unregistered item" : id.identifier().toString();
    }

    public interface TooltipContext {
    }

    public static class Properties {
        private static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");

        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        ResourceKey<Item> id;
        EntityType<?> spawnEggType;

        public Properties() {
            components.put(DataComponents.MAX_STACK_SIZE, 64);
            components.put(DataComponents.RARITY, Rarity.COMMON);
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties rarity(Rarity rarity) {
            return component(DataComponents.RARITY, rarity);
        }

        public Properties stacksTo(int maxStackSize) {
            return component(DataComponents.MAX_STACK_SIZE, maxStackSize);
        }

        public Properties durability(int maxDamage) {
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.MAX_DAMAGE, maxDamage);
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        /**
         * Records nothing; Minecraft adds a component making the item resist fire.
         */
        public Properties fireResistant() {
            return this;
        }

        /**
         * Ignored; Minecraft adds a repairable component.
         */
        public Properties repairable(TagKey<Item> repairItems) {
            return this;
        }

        /**
         * Ignored; Minecraft adds an enchantable component.
         */
        public Properties enchantable(int enchantmentValue) {
            return this;
        }

        /**
         * Ignored; Minecraft uses the block's name key.
         */
        public Properties useBlockDescriptionPrefix() {
            return this;
        }

        public Properties spawnEgg(EntityType<?> type) {
            this.spawnEggType = type;
            return this;
        }

        public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
            return tool(material, attackDamage);
        }

        public Properties axe(ToolMaterial material, float attackDamage, float attackSpeed) {
            return tool(material, attackDamage);
        }

        // Only the damage modifier is kept: a weapon's attack speed changes nothing that the mod reads.
        private Properties tool(ToolMaterial material, float attackDamage) {
            return durability(material.durability())
                    .repairable(material.repairItems())
                    .enchantable(material.enchantmentValue())
                    .attributes(ItemAttributeModifiers.builder()
                            .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID,
                                    attackDamage + material.attackDamageBonus(), AttributeModifier.Operation.ADD_VALUE),
                                    EquipmentSlotGroup.bySlot(EquipmentSlot.MAINHAND))
                            .build());
        }
    }
}
