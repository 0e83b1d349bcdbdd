/*
 * Defines a pedestal block with a boolean EYE state that starts false. Using an Eye of the Void on
 * an empty pedestal on the server first asks DragonRitual whether a ritual can begin. If it can,
 * the block sets EYE, consumes one eye, plays a sound and particles, and reports the placement to
 * DragonRitual. Any other item, or a pedestal already holding an eye, falls through to the
 * empty-hand handler, which only sends a status message. On the client, particles differ by
 * whether the eye is set.
 */
package com.talmemex.mysticalterrain.boss.dragon;

import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBosses;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Holds a single Eye of the Void; setting one in feeds the Void Ritual.
 */
public class VoidPedestalBlock extends Block {

    /**
     * Starts false; this class only ever sets it to true.
     */
    public static final BooleanProperty EYE = BooleanProperty.create("eye");

    /**
     * Three centred columns measured in pixels: a 14-wide base up to 3, a 10-wide stem from 3 to
     * 11 and a 14-wide cap from 11 to 14.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.column(14.0, 0.0, 3.0),
            Block.column(10.0, 3.0, 11.0),
            Block.column(14.0, 11.0, 14.0));

    public VoidPedestalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(EYE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(EYE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // TRY_WITH_EMPTY_HAND hands the click to useWithoutItem, so a wrong item or a filled
        // pedestal yields the status message instead.
        if (!stack.is(MysticalBosses.EYE_OF_THE_VOID) || state.getValue(EYE)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // On the client nothing changes and SUCCESS is returned; all state changes happen on the
        // server.
        if (world instanceof ServerLevel server) {
            // Refusal is checked before anything changes, so the eye is kept when the dragon is
            // already awake.
            if (!DragonRitual.canBegin(server)) {
                player.sendSystemMessage(Component.literal("§c[Void Ritual] The Void Dragon is already awake!"));
                return InteractionResult.FAIL;
            }
            // Order here: the state is written and the eye consumed before DragonRitual is told
            // about the placement.
            world.setBlock(pos, state.setValue(EYE, true), Block.UPDATE_ALL);
            stack.consume(1, player);
            SoundEvent sound = BossSounds.event("bolt.void.launch");
            // Falls back to the vanilla frame-fill sound when the custom sound lookup returns
            // null.
            if (sound == null) sound = SoundEvents.END_PORTAL_FRAME_FILL;
            world.playSound(null, pos, sound, SoundSource.BLOCKS, 1.0f, 0.6f);
            // Forty end rod particles burst just above the pedestal's top centre.
            server.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5,
                    40, 0.2, 0.3, 0.2, 0.08);
            DragonRitual.onEyePlaced(server, player);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Messages are sent only on the server so each click produces one message; both sides
        // return SUCCESS.
        if (!world.isClientSide()) {
            if (state.getValue(EYE)) {
                player.sendSystemMessage(Component.literal("§7[Void Ritual] An Eye of the Void is already set in this pedestal."));
            } else {
                player.sendSystemMessage(Component.literal(
                        "§5[Void Ritual] §dRight-click with an Eye of the Void to empower this pedestal."));
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void animateTick(BlockState state, Level world, BlockPos pos, RandomSource random) {
        // A filled pedestal sprays two spreading ash particles every call, while an empty one
        // emits a slow rising wisp with a 1 in 4 chance.
        if (state.getValue(EYE)) {
            for (int i = 0; i < 2; i++) {
                world.addParticle(ParticleTypes.WHITE_ASH,
                        pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                        (random.nextDouble() - 0.5) * 1.5, random.nextDouble() * 0.6, (random.nextDouble() - 0.5) * 1.5);
            }
        } else if (random.nextInt(4) == 0) {
            world.addParticle(ParticleTypes.WHITE_ASH,
                    pos.getX() + 0.3 + random.nextDouble() * 0.4, pos.getY() + 0.9,
                    pos.getZ() + 0.3 + random.nextDouble() * 0.4, 0, 0.02, 0);
        }
    }
}
