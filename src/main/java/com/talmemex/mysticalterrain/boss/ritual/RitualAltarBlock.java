/*
 * Defines the altar block, bound to one ritual per instance, with a 0 to 6 stage in its block
 * state that scales the client-side particles. It creates a RitualAltarBlockEntity and ticks it on
 * the server only. Using a matching offering calls the entity's offer and consumes one item only
 * if offer returns no refusal; any other use falls back to the empty-hand path. That path lets
 * Hollow Warden and Archon altars start once all their braziers or pillars are ready, reports the
 * count otherwise, and sends a hint for other rituals.
 */
package com.talmemex.mysticalterrain.boss.ritual;

import com.talmemex.mysticalterrain.block.MysticalBlocks;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The carved altar. Right-clicking with the right offering feeds the ritual;
 * an empty-handed right-click reports the ritual's progress or sends a hint.
 */
public class RitualAltarBlock extends BaseEntityBlock {
    /**
     * Written by the block entity's setStage, which clamps to this range. 0 marks an idle altar
     * and 6 the summoning spectacle.
     */
    public static final IntegerProperty STAGE = IntegerProperty.create("stage", 0, 6);

    /**
     * A full-width base, a narrower 12-wide pillar, and a full-width top slab that stops one pixel
     * short of a full block.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.column(16, 0, 4),
            Block.column(12, 4, 12),
            Block.column(16, 12, 15));

    /**
     * Fixed at construction. The block entity reads it back through its block state to learn which
     * ritual it runs.
     */
    private final Ritual ritual;

    public RitualAltarBlock(Ritual ritual, BlockBehaviour.Properties properties) {
        super(properties);
        this.ritual = ritual;
        this.registerDefaultState(stateDefinition.any().setValue(STAGE, 0));
    }

    public Ritual ritual() {
        return ritual;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STAGE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RitualAltarBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level world, BlockState state,
                                                                            BlockEntityType<T> type) {
        // No ticker on the client. createTickerHelper returns one only when the requested type is
        // ALTAR_ENTITY.
        return world.isClientSide() ? null : createTickerHelper(type, MysticalBosses.ALTAR_ENTITY,
                (level, pos, blockState, altar) -> RitualAltarBlockEntity.serverTick(level, pos, blockState, altar));
    }

    /** The offering this altar consumes by item, if any. */
    private @Nullable Item offering() {
        // Only Lirael, Grothmaw, Mycelord and Astrael take an item here. Sekhmar accepts jars
        // through the jar index instead, and the other rituals get null, so no item matches.
        return switch (ritual) {
            case LIRAEL -> MysticalBlocks.MOONPETAL.asItem();
            case GROTHMAW -> MysticalBosses.PRIMAL_EGG;
            case MYCELORD -> MysticalBosses.SPORE_HEART;
            case ASTRAEL -> MysticalBosses.STARLIGHT_VIAL;
            default -> null; // SEKHMAR and any others handled separately
        };
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        // TRY_WITH_EMPTY_HAND makes the game run useWithoutItem next, so an empty hand or an item
        // that isn't an offering still gets the progress report or hint.
        if (stack.isEmpty()) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        Item required = offering();
        // A negative index means the stack is not a jar. For Sekhmar the index picks the bit the
        // block entity records.
        int jarIndex = MysticalBosses.jarIndex(stack);
        boolean accepts = (required != null && stack.is(required))
                || (ritual == Ritual.SEKHMAR && jarIndex >= 0);
        if (!accepts) {
            // Not an offering for this altar: fall back to the empty-hand interaction.
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        if (!(world.getBlockEntity(pos) instanceof RitualAltarBlockEntity altar)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // The client skips offer and just returns SUCCESS; the server decides. The item is
        // consumed only after offer returns null, so a refused offering, such as on a busy altar
        // or a repeated jar, stays in the player's hand.
        if (world instanceof ServerLevel server) {
            Component refusal = altar.offer(server, player, stack, jarIndex);
            if (refusal != null) {
                player.sendOverlayMessage(refusal);
                return InteractionResult.FAIL;
            }
            stack.consume(1, player);
            world.playSound(null, pos, SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.BLOCKS, 1.0F, 0.8F);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (world.isClientSide() || !(world instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS;
        }
        // Hollow Warden and Archon take no offering, so the empty-hand use is where players check
        // or trigger them. The counts come from RitualFixtures.count around the altar, using the
        // LIT or CHARGED property.
        if (ritual == Ritual.HOLLOW_WARDEN) {
            if (world.getBlockEntity(pos) instanceof RitualAltarBlockEntity altar) {
                int lit = RitualFixtures.count(server, pos, MysticalBosses.GLOOM_BRAZIER, GloomBrazierBlock.LIT);
                // With six braziers lit, the spectacle starts at once instead of waiting for the
                // block entity's next 20-tick check.
                if (lit >= 6) {
                    player.sendSystemMessage(Component.literal(
                            "§5[Ritual] §dAll 6 Gloom Braziers burn! The Hollow Warden stirs..."));
                    altar.begin(server);
                    return InteractionResult.SUCCESS;
                }
                player.sendSystemMessage(Component.literal(
                        "§5[Ritual] §c" + lit + "/6 Gloom Braziers lit. Light all six braziers to awaken the Hollow Warden!"));
                return InteractionResult.SUCCESS;
            }
        } else if (ritual == Ritual.ARCHON) {
            if (world.getBlockEntity(pos) instanceof RitualAltarBlockEntity altar) {
                int charged = RitualFixtures.count(server, pos, MysticalBosses.RUNE_PILLAR, RunePillarBlock.CHARGED);
                // Same pattern as the braziers, with five charged pillars as the threshold.
                if (charged >= 5) {
                    player.sendSystemMessage(Component.literal(
                            "§b[Ritual] §dAll 5 Rune Pillars are charged! Archon stirs..."));
                    altar.begin(server);
                    return InteractionResult.SUCCESS;
                }
                player.sendSystemMessage(Component.literal(
                        "§b[Ritual] §c" + charged + "/5 Rune Pillars charged. Charge all five pillars with Lapis to awaken Archon!"));
                return InteractionResult.SUCCESS;
            }
        }
        // Reached by every other ritual, and by the two above if no block entity is found. The key
        // is built from the id, for example ritual.mysticalterrain.pyraxis.hint.
        player.sendSystemMessage(Component.translatable("ritual.mysticalterrain." + ritual.id() + ".hint"));
        return InteractionResult.SUCCESS;
    }

    @Override
    public void animateTick(BlockState state, Level world, BlockPos pos, RandomSource random) {
        int stage = state.getValue(STAGE);
        // Particle attempts grow with the stage, from 1 at stage 0 to 13 at stage 6. Each has a
        // one-in-three chance, so a call shows about 0.33 to 4.3 particles on average.
        int rate = 1 + stage * 2;
        for (int i = 0; i < rate; i++) {
            if (random.nextInt(3) == 0) {
                // Spawned over the middle 0.6 of the top face. They rise faster at higher stages:
                // 0.02 at stage 0, 0.08 at stage 6.
                world.addParticle(ritual.particle(),
                        pos.getX() + 0.2 + random.nextDouble() * 0.6,
                        pos.getY() + 1.0,
                        pos.getZ() + 0.2 + random.nextDouble() * 0.6,
                        0.0, 0.02 + stage * 0.01, 0.0);
            }
        }
        // At any stage above 0, enchant glyphs start 2 blocks above the altar's centre and fall
        // toward it with up to one unit of sideways spread. Each call has a one-in-four chance of
        // spawning one.
        if (stage > 0 && random.nextInt(4) == 0) {
            world.addParticle(ParticleTypes.ENCHANT,
                    pos.getX() + 0.5, pos.getY() + 2, pos.getZ() + 0.5,
                    (random.nextDouble() - 0.5) * 2.0, -1.0, (random.nextDouble() - 0.5) * 2.0);
        }
    }
}
