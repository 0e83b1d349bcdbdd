/*
 * Runs an altar's ritual on the server as a small state machine with three phases. While idle it
 * counts steps; begin then starts a 70-tick spectacle; after that comes an encounter keyed on the
 * spawned boss's UUID. Offers, bell rings, incubation and the periodic brazier and pillar counts
 * all feed progress and end in begin. While the spectacle runs or a boss is tracked, ready() turns
 * away offers and bells. reset clears the counters and fixtures once the boss dies or goes
 * missing. progress, jars, timer and the boss UUID are saved with the block entity.
 */
package com.talmemex.mysticalterrain.boss.ritual;

import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.MysticalBosses;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The ritual's engine. Keeps the step counter and the bits of the jars already
 * placed, runs the summoning spectacle, spawns the boss, and resets everything
 * when the encounter ends or is abandoned.
 *
 * The spectacle timeline:
 * - tick 0..SPECTACLE: particle spiral at the altar, rising pitch sound,
 *   stage block state held at 6.
 * - tick == SPECTACLE: boss spawns above the altar.
 *   From here the altar waits on the boss's UUID.
 */
public class RitualAltarBlockEntity extends BlockEntity {
    /**
     * Length of the spectacle in ticks: 3.5 seconds at 20 ticks a second.
     */
    private static final int SPECTACLE = 70;

    /**
     * Incubation lengths in ticks, handed to incubate: 10 seconds for the egg and 30 for the
     * spores at 20 ticks a second.
     */
    private static final int HATCH = 200; // Grothmaw's egg
    private static final int GROW = 600; // Mycelord's spores

    /**
     * Step counter. For counted rituals it is compared with Ritual.steps(), and for Hrimthane with
     * the bell number. For Grothmaw and Mycelord it is 1 while something incubates.
     */
    private int progress;
    /**
     * Bit set of the Sekhmar jar indexes already offered: bit n set means jar n was placed.
     */
    private int jars;

    /**
     * While idle, counts incubation ticks. While a boss is tracked, it counts consecutive checks
     * that failed to find the boss.
     */
    private int timer;

    /**
     * begin sets it to 0, tickSpectacle counts it up to SPECTACLE, and spawnBoss returns it to -1.
     */
    private int summon = -1; // >= 0 while the spectacle runs.

    /**
     * Non-null from spawn until reset. While set, the altar accepts no new ritual.
     */
    private @Nullable UUID boss;

    public RitualAltarBlockEntity(BlockPos pos, BlockState state) {
        super(MysticalBosses.ALTAR_ENTITY, pos, state);
    }

    public Ritual ritual() {
        // Casts the block at this entity's position, so the entity must sit on a RitualAltarBlock.
        return ((RitualAltarBlock) getBlockState().getBlock()).ritual();
    }

    private boolean ready() {
        return summon < 0 && boss == null;
    }

    /**
     * Offer an item on the altar.
     *
     * @return null on acceptance, otherwise a message explaining why not.
     */
    public @Nullable Component offer(ServerLevel level, Player player, ItemStack stack, int jarIndex) {
        if (!ready()) {
            return Component.translatable("ritual.mysticalterrain.busy");
        }
        switch (ritual()) {
            case LIRAEL -> step(level, 1); // Moonpetals laid one by one
            case GROTHMAW, MYCELORD -> { // Egg / heart placed to incubate
                // progress doubles as the incubating flag, so a second egg or heart is refused
                // until the first one has hatched.
                if (progress > 0) {
                    return Component.translatable("ritual.mysticalterrain.busy");
                }
                progress = 1;
                timer = 0;
                setStage(level, 1);
            }
            case ASTRAEL -> begin(level); // Vial offered at the altar
            case SEKHMAR -> {
                // A repeated jar index gets its own refusal, so Sekhmar needs four distinct jars.
                // Example: jars 0, 2, 2 leave progress at 2, and the third offer is refused.
                if ((jars & (1 << jarIndex)) != 0) {
                    return Component.translatable("ritual.mysticalterrain.sekhmar.placed");
                }
                jars |= 1 << jarIndex;
                step(level, 1);
            }
            // Rituals without an offering path (Pyraxis, Hrimthane, Hollow Warden, Archon) are
            // refused here, and this return skips setChanged.
            default -> {
                return Component.translatable("ritual.mysticalterrain.busy");
            }
        }
        setChanged();
        return null;
    }

    /** A Frost Bell was rung. Only bells rung in order from 0 advance Hrimthane's ritual. */
    public void ringBell(ServerLevel level, int bell) {
        if (!ready() || ritual() != Ritual.HRIMTHANE) {
            return;
        }
        // Bells must arrive as 0, 1, 2, 3, each matching progress, and the fourth correct ring
        // reaches Hrimthane's four steps. Example: for 0, 1, 3, progress is 2 at the third ring,
        // so the chant resets and must restart from bell 0.
        if (bell == progress) {
            level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.BLOCKS, 2.0F, 0.6F + bell * 0.2F);
            step(level, 1);
        } else {
            // Wrong order: the chant shatters
            level.playSound(null, worldPosition, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 1.5F, 0.6F);
            // The wrong bell itself is not counted, so bell 0 rung at progress 1 leaves progress
            // at 0, not 1.
            progress = 0;
            setStage(level, 0);
        }
        setChanged();
    }

    /** Starts the summoning if the altar is idle. */
    public boolean acceptThrown(ServerLevel level) {
        if (!ready()) {
            return false;
        }
        begin(level);
        return true;
    }

    private void step(ServerLevel level, int by) {
        // The stage mirrors the counter, and setStage caps it at 6.
        progress += by;
        setStage(level, progress);
        BossFx.burst(level, Vec3.atCenterOf(worldPosition).add(0, 0.8, 0),
                ritual().particle(), 20, 0.3, 0.05);
        // Reaching the step count starts the spectacle within the same offer or ring.
        if (progress >= ritual().steps()) {
            begin(level);
        }
    }

    private void setStage(Level level, int stage) {
        BlockState state = getBlockState();
        int clamped = Math.max(0, Math.min(6, stage));
        // Writes the block only on a real change, sparing a block update on ticks where incubation
        // or a count leaves the stage unchanged.
        if (state.getValue(RitualAltarBlock.STAGE) != clamped) {
            level.setBlock(worldPosition, state.setValue(RitualAltarBlock.STAGE, clamped), Block.UPDATE_ALL);
        }
    }

    // -- ticking --------------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos, BlockState state, RitualAltarBlockEntity altar) {
        if (level instanceof ServerLevel server) {
            altar.tick(server);
        }
    }

    private void tick(ServerLevel level) {
        // Only one phase runs per tick: the spectacle first, then the boss watch, then the
        // ritual's own idle work.
        if (summon >= 0) {
            tickSpectacle(level);
            return;
        }
        if (boss != null) {
            // Encounter running: watch for death or abandonment (boss missing
            // for several checks while the altar is loaded) so the ritual is
            // never wedged.
            if ((level.getGameTime() % 40) == 0) {
                Entity alive = level.getEntity(boss);
                if (alive != null && alive.isAlive()) {
                    timer = 0;
                } else if (alive != null || (level.isLoaded(worldPosition) && ++timer > 3)) {
                    reset(level);
                }
            }
            return;
        }
        switch (ritual()) {
            case GROTHMAW -> incubate(level, HATCH, SoundEvents.TURTLE_EGG_CRACK);
            case MYCELORD -> incubate(level, GROW, SoundEvents.ROOTED_DIRT_PLACE);
            case HOLLOW_WARDEN -> {
                // Polled once a second: the stage follows the lit-brazier count, and six lit
                // braziers start the spectacle.
                if ((level.getGameTime() % 20) == 0) {
                    int lit = RitualFixtures.count(level, worldPosition, MysticalBosses.GLOOM_BRAZIER, GloomBrazierBlock.LIT);
                    setStage(level, lit);
                    if (lit >= 6) {
                        begin(level);
                    }
                }
            }
            case ARCHON -> {
                // Same polling for pillars, with five charged ones starting the spectacle.
                if ((level.getGameTime() % 20) == 0) {
                    int charged = RitualFixtures.count(level, worldPosition, MysticalBosses.RUNE_PILLAR, RunePillarBlock.CHARGED);
                    setStage(level, charged);
                    if (charged >= 5) {
                        begin(level);
                    }
                }
            }
            default -> { }
        }
    }

    private void incubate(ServerLevel level, int duration, SoundEvent call) {
        // progress of 0 means nothing is incubating, so the timer stays put.
        if (progress <= 0) {
            return;
        }
        timer++;
        // Integer division steps the stage by quarters of the duration. With HATCH at 200, timers
        // 1 to 49 show stage 1, 50 shows 2, 150 shows 4 and 200 shows 5, just before begin raises
        // it to 6.
        int stage = 1 + (timer * 4) / duration; // walks stage 1 → 5
        setStage(level, stage);
        if (timer % 40 == 0) {
            level.playSound(null, worldPosition, call, SoundSource.BLOCKS, 1.5F, 0.6F);
            BossFx.burst(level, Vec3.atCenterOf(worldPosition).add(0, 1.0, 0),
                    ritual().particle(), 10, 0.4, 0.05);
        }
        if (timer >= duration) {
            begin(level);
        }
    }

    /** Begin the summoning spectacle. */
    public void begin(ServerLevel level) {
        // Setting summon to 0 makes the next ticks run the spectacle in place of every other
        // phase. progress and jars stay as they are until spawnBoss clears them.
        summon = 0;
        setStage(level, 6);
        Vec3 center = Vec3.atCenterOf(worldPosition);
        level.playSound(null, center.x, center.y, center.z, MysticalBosses.RITUAL_ACTIVATE,
                SoundSource.HOSTILE, 6.0F, 0.9F);
        // Compares squared distance with 64 * 64, so only players within 64 blocks get the
        // ritual.mysticalterrain.<id>.begin message.
        for (ServerPlayer p : level.getPlayers(player -> player.distanceToSqr(center) < 64 * 64.0)) {
            p.sendSystemMessage(Component.translatable("ritual.mysticalterrain." + ritual().id() + ".begin"));
        }
        setChanged();
    }

    private void tickSpectacle(ServerLevel level) {
        // Incremented first, so the spectacle covers summon 1 to 70. The local progress, a
        // fraction that shadows the field, runs from 1/70 to 1.
        summon++;
        Vec3 center = Vec3.atCenterOf(worldPosition).add(0, 0.6, 0);
        double progress = (double) summon / SPECTACLE;

        // Particle spiral climbing above the altar
        for (int arm = 0; arm < 3; arm++) {
            // Three arms 120 degrees apart, turning 0.3 radians a tick. They shrink from a radius
            // near 4 to 0.5 while climbing 6 blocks. Example: at summon 35, progress is 0.5, the
            // radius 2.25 and the height 3 blocks above center.
            double angle = summon * 0.3 + arm * Math.PI * 2 / 3;
            double radius = 3.5 * (1.0 - progress) + 0.5;
            level.sendParticles(ritual().particle(),
                    center.x + Math.cos(angle) * radius,
                    center.y + progress * 6.0,
                    center.z + Math.sin(angle) * radius,
                    3, 0.05, 0.05, 0.05, 0.01);
        }
        // The accent particle's vertical spread widens with progress, up to 3 blocks.
        level.sendParticles(ritual().accent(), center.x, center.y + 1.0, center.z, 2, 0.2, progress * 3, 0.2, 0.02);

        // Plays at summon 20, 40 and 60, with pitch 0.5 plus progress: about 0.79, 1.07 and 1.36.
        if (summon % 20 == 0) {
            level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.HOSTILE, 3.0F, 0.5F + (float) progress);
        }
        if (summon >= SPECTACLE) {
            spawnBoss(level);
        }
    }

    private void spawnBoss(ServerLevel level) {
        // Cleared first, so that even if creation fails and reset runs, the next tick no longer
        // treats the spectacle as running.
        summon = -1;
        MysticalBoss mob = ritual().boss().create(level, EntitySpawnReason.EVENT);
        // With no entity created, reset clears the ritual so the altar does not stay at stage 6.
        if (mob == null) {
            reset(level);
            return;
        }
        BlockPos at = worldPosition.above();
        // Centered on the block above the altar, with a random yaw and level pitch.
        mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        mob.beginIntro(worldPosition);
        level.addFreshEntity(mob);
        // From here the boss watch in tick takes over. The timer is zeroed below because that
        // watch reuses it as its miss counter.
        boss = mob.getUUID();
        progress = 0;
        jars = 0;
        this.timer = 0;
        BossFx.burst(level, Vec3.atCenterOf(at), ParticleTypes.EXPLOSION, 4, 1.5, 0.0);
        setStage(level, 0);
        setChanged();
    }

    private void reset(ServerLevel level) {
        // summon is left alone here; both callers run only while it is -1.
        boss = null;
        progress = 0;
        jars = 0;
        timer = 0;
        setStage(level, 0);
        // Passes the altar position to RitualFixtures.resetAll, the same position the fixture
        // counts are taken around.
        RitualFixtures.resetAll(level, worldPosition);
        setChanged();
    }

    // -- persistence ----------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput view) {
        super.saveAdditional(view);
        view.putInt("Progress", progress);
        view.putInt("Jars", jars);
        view.putInt("Timer", timer);
        // The boss key is written only while a boss is tracked, and loadAdditional maps its
        // absence back to null.
        if (boss != null) {
            view.store("Boss", UUIDUtil.CODEC, boss);
        }
    }

    @Override
    protected void loadAdditional(ValueInput view) {
        super.loadAdditional(view);
        // Missing keys load as 0, matching a fresh idle altar.
        progress = view.getIntOr("Progress", 0);
        jars = view.getIntOr("Jars", 0);
        timer = view.getIntOr("Timer", 0);
        boss = view.read("Boss", UUIDUtil.CODEC).orElse(null);
    }

}
