/*
 * A ritual brazier with a lit/unlit state. On the server, using flint and steel on an unlit
 * brazier lights it, wears the tool and plays a sound. It then reports how many braziers burn
 * around the Hollow Warden altar that RitualFixtures.findAltar returns for the search argument 32.
 * Every other use only tells the player the brazier's state, and starting the ritual is left to
 * the altar's ticker.
 */
package com.talmemex.mysticalterrain.boss.ritual;

import com.talmemex.mysticalterrain.boss.MysticalBosses;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/** One of six surrounding braziers for the Hollow Warden ritual — light with flint and steel. */
public class GloomBrazierBlock extends Block {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public GloomBrazierBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New braziers start unlit. LIT must also be added in createBlockStateDefinition, or
        // setValue on it would throw.
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        // A lit brazier answers SUCCESS on both sides, so the held item never gets its own use on
        // it.
        if (state.getValue(LIT)) {
            // Only the server sends the message, so the player gets it once.
            if (!world.isClientSide()) {
                player.sendSystemMessage(Component.literal("§7[Ritual] This Gloom Brazier already burns."));
            }
            return InteractionResult.SUCCESS;
        }
        if (stack.is(Items.FLINT_AND_STEEL)) {
            if (!world.isClientSide() && world instanceof ServerLevel server) {
                // Flag 3 updates neighbours and tells clients. The block is set before counting,
                // so the count includes this brazier.
                world.setBlock(pos, state.setValue(LIT, true), 3);
                // Costs one point of durability, and hurtAndBreak breaks the tool when it runs
                // out.
                stack.hurtAndBreak(1, player, hand);
                world.playSound(null, pos, SoundEvents.FLINTANDSTEEL_USE, SoundSource.BLOCKS, 1.0F, 0.8F);

                RitualAltarBlockEntity altar = RitualFixtures.findAltar(server, pos, Ritual.HOLLOW_WARDEN, 32);
                // With no altar found, the message reads 1/6, counting only this brazier.
                int count = altar != null ? RitualFixtures.count(server, altar.getBlockPos(), MysticalBosses.GLOOM_BRAZIER, LIT) : 1;

                player.sendSystemMessage(Component.literal("§5[Ritual] §dGloom Brazier lit! (" + count + "/6 lit)"));
                // The altar's ticker begins the ritual once six burn.
            }
            return InteractionResult.SUCCESS;
        }
        // Any other item falls through to useWithoutItem, which gives the hint.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        if (!world.isClientSide()) {
            if (state.getValue(LIT)) {
                player.sendSystemMessage(Component.literal("§7[Ritual] This Gloom Brazier already burns."));
            } else {
                player.sendSystemMessage(Component.literal("§5[Ritual] §eLight this Gloom Brazier with Flint and Steel."));
            }
        }
        return InteractionResult.SUCCESS;
    }
}
