// Stand-in for Minecraft's ItemEntity (not served here): a dropped stack that falls, lands and ages out.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;

    private ItemStack item = ItemStack.EMPTY;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        Vec3 v = getDeltaMovement();
        if (!onGround() && !isNoGravity()) v = v.add(0, -getGravity(), 0);
        setDeltaMovement(v);
        move(MoverType.SELF, getDeltaMovement());
        // Ground friction is fixed at 0.6 rather than read from the block below, and stacks here
        // never merge or wait out a pickup delay.
        float friction = onGround() ? 0.6f * 0.98f : 0.98f;
        setDeltaMovement(getDeltaMovement().multiply(friction, 0.98, friction));
        if (!level().isClientSide() && ++age >= LIFETIME) discard();
    }
}
