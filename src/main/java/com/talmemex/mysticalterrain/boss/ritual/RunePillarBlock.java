/*
 * A block with one boolean CHARGED state, which a player sets by using lapis lazuli on it. On the
 * server, charging stores the new state, uses up one lapis, plays a sound, then looks for an
 * Archon altar within 32 blocks across and 16 up or down. It counts the charged pillars around
 * that altar, and at five or more it calls the altar's begin. With any other item or an empty
 * hand, the player gets a status or hint message. While charged, the pillar shows enchant
 * particles on the client.
 */
package com.talmemex.mysticalterrain.boss.ritual;

import com.talmemex.mysticalterrain.boss.MysticalBosses;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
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

/** One of five surrounding pillars for the Archon ritual — charge with lapis. */
public class RunePillarBlock extends Block {
    public static final BooleanProperty CHARGED = BooleanProperty.create("charged");

    public RunePillarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(CHARGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(CHARGED);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        boolean isCharged = state.getValue(CHARGED);
        // An already charged pillar returns SUCCESS before the item is checked, so no second lapis
        // is used and the status message is shown.
        if (isCharged) {
            if (!world.isClientSide()) {
                player.sendSystemMessage(Component.literal("§7[Ritual] This Rune Pillar is already charged."));
            }
            return InteractionResult.SUCCESS;
        }
        if (stack.is(Items.LAPIS_LAZULI)) {
            if (!world.isClientSide() && world instanceof ServerLevel server) {
                // The state is written before the altar count runs, so the count includes this
                // pillar. Flag 3 updates neighbours and syncs the change to clients.
                world.setBlock(pos, state.setValue(CHARGED, true), 3);
                stack.consume(1, player);
                world.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS, 1.0F, 1.3F);
                
                RitualAltarBlockEntity altar = RitualFixtures.findAltar(server, pos, Ritual.ARCHON, 32);
                // With no altar in range the message shows 1, since only this pillar is known to
                // be charged, and the ritual never begins. Example: four charged pillars near the
                // altar plus this one gives 5.
                int count = altar != null ? RitualFixtures.count(server, altar.getBlockPos(), MysticalBosses.RUNE_PILLAR, CHARGED) : 1;
                
                player.sendSystemMessage(Component.literal("§b[Ritual] §aRune Pillar charged! (" + count + "/5 charged)"));
                // The check is >= 5, so it still passes if more than five charged pillars sit
                // within the altar's reach.
                if (altar != null && count >= 5) {
                    altar.begin(server);
                }
            }
            return InteractionResult.SUCCESS;
        }
        // TRY_WITH_EMPTY_HAND hands a non-lapis use over to useWithoutItem, which sends the
        // charging hint.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        if (!world.isClientSide()) {
            if (state.getValue(CHARGED)) {
                player.sendSystemMessage(Component.literal("§7[Ritual] This Rune Pillar is already charged."));
            } else {
                player.sendSystemMessage(Component.literal("§b[Ritual] §eCharge this Rune Pillar by right-clicking with Lapis Lazuli."));
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void animateTick(BlockState state, Level world, BlockPos pos, RandomSource random) {
        if (state.getValue(CHARGED)) {
            // Particles appear 1.6 blocks above the block's base centre. Each drifts sideways with
            // x and z speed in [-1, 1) and moves down at 1.2.
            world.addParticle(ParticleTypes.ENCHANT, pos.getX() + 0.5, pos.getY() + 1.6, pos.getZ() + 0.5,
                    (random.nextDouble() - 0.5) * 2.0, -1.2, (random.nextDouble() - 0.5) * 2.0);
        }
    }
}
