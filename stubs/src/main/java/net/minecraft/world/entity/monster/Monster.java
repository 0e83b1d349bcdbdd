// Stand-in for Minecraft's Monster (not served here): a hostile pathfinding mob.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Monster extends PathfinderMob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 5;
    }

    public static AttributeSupplier.Builder createMonsterAttributes() {
        return Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE);
    }

    @Override
    protected AttributeSupplier.Builder fallbackAttributes() {
        return createMonsterAttributes();
    }

    /**
     * Always true here, unlike Minecraft, which rejects peaceful difficulty and spots that are too
     * bright.
     */
    public static boolean checkMonsterSpawnRules(EntityType<? extends Monster> type, ServerLevel level,
                                                 EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        return true;
    }
}
