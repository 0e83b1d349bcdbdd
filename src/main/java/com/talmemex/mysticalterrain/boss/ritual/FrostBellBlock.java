/*
 * Handles right-clicks on a frost bell whose block state holds a number from 0 to 3. On the server
 * each use looks for a Hrimthane altar near the bell. A sneaking use retunes the bell and chimes.
 * A normal use plays the bell, sprays snowflakes and passes the bell's number to the altar's
 * ringBell, which decides whether the sequence advances. An untuned bell on 0 first takes its
 * number from the side of the altar it stands on.
 */
package com.talmemex.mysticalterrain.boss.ritual;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One of Hrimthane's frost bells. Ring it with a right-click.
 *
 * Normal use  - ring this bell. If it is still on number 0 and a Hrimthane
 *               altar is near, its number is first taken from its direction
 *               to the altar. The altar advances when the expected number is
 *               rung and resets the sequence on any other.
 * Shift-use   - cycle this bell's number from 0 to 3 and chime, without
 *               ringing it.
 */
public class FrostBellBlock extends Block {
    /**
     * The bell's tone. It sets the pitch of both the chime and the ring, and it is the number
     * handed to the altar.
     */
    public static final IntegerProperty NUMBER = IntegerProperty.create("number", 0, 3);

    /**
     * Three stacked columns: a narrow cap at the top, the wide bell body in the middle and a
     * slightly narrower base.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.column(4, 13, 16),
            Block.column(10, 3, 13),
            Block.column(8, 0, 3));

    public FrostBellBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(stateDefinition.any().setValue(NUMBER, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NUMBER);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (world instanceof ServerLevel server) {
            RitualAltarBlockEntity altar = RitualFixtures.findAltar(server, pos, Ritual.HRIMTHANE, 12);
            int number = state.getValue(NUMBER);

            // Tuning happens only when an altar is in range, so a sneaking use with no altar
            // nearby falls through and rings normally. On a plain ring, a bell already on a
            // nonzero number keeps that number.
            if (altar != null && (number == 0 || player.isShiftKeyDown())) {
                if (player.isShiftKeyDown()) {
                    // Wraps 3 back to 0. The pitch steps through 0.7, 0.95, 1.2 and 1.45 for
                    // numbers 0 to 3.
                    number = (number + 1) % 4;
                    world.setBlock(pos, state.setValue(NUMBER, number), Block.UPDATE_ALL);
                    player.sendOverlayMessage(Component.literal("§bFrost Bell tuned to: §f" + number));
                    world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS,
                            1.5F, 0.7F + number * 0.25F);
                    return InteractionResult.SUCCESS;
                }

                BlockPos centerRelative = pos.subtract(altar.getBlockPos());
                // Bearing of the bell around the altar, clockwise from north: north gives 0, east
                // π/2, south π and west -π/2, which the next step lifts to 3π/2.
                double angle = Math.atan2(centerRelative.getX(), -centerRelative.getZ());
                if (angle < 0) {
                    angle += Math.PI * 2.0;
                }
                // Rounds to the nearest quarter turn, and the modulo folds a near-full turn that
                // rounds to 4 back to 0. Example: a bell 3 east and 1 north of the altar gives
                // atan2(3, 1) ≈ 1.25 rad; 1.25 / 1.57 ≈ 0.8, which rounds to 1.
                int geometricNumber = (int) Math.round(angle / (Math.PI * 0.5)) % 4;
                if (geometricNumber != number) {
                    number = geometricNumber;
                    world.setBlock(pos, state.setValue(NUMBER, number), Block.UPDATE_ALL);
                }
            }

            world.playSound(null, pos, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 2.0F, 0.7F + number * 0.25F);
            server.sendParticles(ParticleTypes.SNOWFLAKE, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    20, 0.4, 0.4, 0.4, 0.05);

            if (altar != null) {
                altar.ringBell(server, number);
            } else {
                player.sendOverlayMessage(Component.translatable("ritual.mysticalterrain.no_altar"));
            }
        }
        return InteractionResult.SUCCESS;
    }
}
