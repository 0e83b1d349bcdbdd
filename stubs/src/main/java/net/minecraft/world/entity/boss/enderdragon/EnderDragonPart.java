// Stand-in for Minecraft's EnderDragonPart (not served here): a named hit box of the dragon that hands its damage to the dragon.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class EnderDragonPart extends Entity {
    public final EnderDragon parentMob;
    public final String name;
    private final float width;
    private final float height;

    public EnderDragonPart(EnderDragon parentMob, String name, float width, float height) {
        super(parentMob.getType(), parentMob.level());
        this.parentMob = parentMob;
        this.name = name;
        this.width = width;
        this.height = height;
        setPos(parentMob.getX(), parentMob.getY(), parentMob.getZ());
    }

    @Override
    public float getBbWidth() {
        return width;
    }

    @Override
    public float getBbHeight() {
        return height;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return !isInvulnerableTo(level, source) && parentMob.hurt(level, this, source, amount);
    }
}
