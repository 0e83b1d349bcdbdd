// Stand-in for Minecraft's ItemStack (not served here): an item, a count, damage and per-stack data components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    /**
     * Kept outside the components, so get never sees it; in Minecraft damage is a data component.
     */
    private int damage;
    private final Map<DataComponentType<?>, Object> patch = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return item == null ? Items.AIR : item;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.isInTag(tag, getItem());
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    /**
     * Always shrinks; Minecraft skips it for creative players.
     */
    public void consume(int amount, LivingEntity entity) {
        shrink(amount);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        if (isEmpty()) {
            return null;
        }
        if (patch.containsKey(type)) {
            return (T) patch.get(type);
        }
        return (T) item.components.get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    public <T> void set(DataComponentType<T> type, T value) {
        patch.put(type, value);
    }

    public int getMaxDamage() {
        Integer max = get(DataComponents.MAX_DAMAGE);
        return max == null ? 0 : max;
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0;
    }

    /**
     * Only floored at 0; Minecraft also caps it at max damage.
     */
    public void setDamageValue(int damage) {
        this.damage = Math.max(0, damage);
    }

    /**
     * No Unbreaking or creative check; Minecraft applies both before damaging.
     */
    public void hurtAndBreak(int amount, LivingEntity entity, InteractionHand hand) {
        if (!isDamageableItem()) {
            return;
        }
        setDamageValue(damage + amount);
        if (damage >= getMaxDamage()) {
            shrink(1);
            damage = 0;
        }
    }

    public ItemUseAnimation getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public int getUseDuration(LivingEntity user) {
        return getItem().getUseDuration(this, user);
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        copy.patch.putAll(patch);
        return copy;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.patch.equals(b.patch);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
