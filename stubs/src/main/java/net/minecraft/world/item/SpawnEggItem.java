// Stand-in for Minecraft's SpawnEggItem (not served here): an item that spawns its entity type where it is used on a block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.context.UseOnContext;

public class SpawnEggItem extends Item {
    private final EntityType<?> type;

    public SpawnEggItem(Properties properties) {
        super(properties);
        this.type = properties.spawnEggType;
    }

    // Spawns in the clicked block when it has no collision shape, else in the block against the clicked face.
    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        // Minecraft's sets the entity of a clicked spawner instead; here spawners are treated as
        // any block.
        BlockPos pos = context.getClickedPos();
        Direction face = context.getClickedFace();
        BlockPos at = level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                ? pos : pos.offset(face.getStepX(), face.getStepY(), face.getStepZ());
        Entity entity = type.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (entity == null) {
            return InteractionResult.PASS;
        }
        // No stack name or entity data is applied, unlike Minecraft.
        entity.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        level.addFreshEntity(entity);
        context.getItemInHand().consume(1, context.getPlayer());
        return InteractionResult.SUCCESS;
    }
}
