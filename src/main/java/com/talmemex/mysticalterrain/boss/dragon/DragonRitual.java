/*
 * Runs the summoning ritual at the end portal from static state. ticks is -1 while idle and counts
 * summon ticks otherwise. While idle, tick places any missing pedestals every 100 game ticks, and
 * onEyePlaced starts a summon through begin once four found pedestals all hold an eye. Every later
 * tick runs tickSummon, which draws beams and effects, creates the dragon at tick 80 and queues
 * the empty spikes. At tick 260 it clears the pedestals' eyes and returns to idle. tickRebuild
 * raises a crystal on each queued spike on a staggered schedule.
 */
package com.talmemex.mysticalterrain.boss.dragon;

import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBosses;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.mixin.EnderDragonFightAccessor;
import com.talmemex.mysticalterrain.mixin.EnderDragonFightInvoker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.EndSpikeFeature;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Summons the dragon once all four void pedestals around the portal hold an eye,
 *  then rebuilds the crystals on emptied spikes. */
public final class DragonRitual {

    /**
     * Pedestal columns sit 9 blocks from the portal along each horizontal axis. pedestals()
     * returns them in this order and skips any that are missing.
     */
    private static final int[][] OFFSETS = {
            {9, 0}, {-9, 0}, {0, 9}, {0, -9}
    };

    /**
     * Summon ticks counted from begin: the pedestal burst comes at 70, the dragon at 80, the first
     * crystal at 100 with one more every 12 after it, and the end at 260.
     */
    private static final int RISE_AT = 80;
    private static final int DONE_AT = 260;
    private static final int DARK_UNTIL = 70;
    private static final int REBUILD_FROM = 100;
    private static final int REBUILD_EVERY = 12;

    /**
     * Within this class it is raised only around createNewDragon at tick 80.
     */
    private static boolean allowSpawn;
    /**
     * -1 means idle; any value of 0 or more means a summon is running.
     */
    private static int ticks = -1;
    private static @Nullable Vec3 focus;
    /**
     * Spikes queued when the dragon arrives. Handled entries become null instead of being removed,
     * so later indices keep their due ticks.
     */
    private static final List<EndSpikeFeature.EndSpike> REBUILD = new ArrayList<>();

    private DragonRitual() {
    }

    public static boolean allowsSpawn() {
        return allowSpawn;
    }

    public static void setAllowSpawn(boolean allow) {
        allowSpawn = allow;
    }

    public static void tick(ServerLevel level) {
        EnderDragonFight fight = level.getDragonFight();
        if (fight == null) {
            return;
        }
        if (level.getGameTime() % 100 == 0L && ticks < 0) {
            placePedestals(level, fight);
        }
        if (ticks >= 0) {
            tickSummon(level, fight);
        }
    }

    public static boolean canBegin(ServerLevel level) {
        // All three must hold: a fight exists, no summon is running, and the level lists no
        // dragons.
        return level.getDragonFight() != null && ticks < 0 && level.getDragons().isEmpty();
    }

    public static void onEyePlaced(ServerLevel level, Player player) {
        EnderDragonFight fight = level.getDragonFight();
        if (fight == null) {
            return;
        }
        List<BlockPos> pedestals = pedestals(level, fight);
        // Only found pedestal blocks are read, so EYE is present on each. If fewer than four are
        // found, the ritual cannot begin even when all of them are filled.
        long filled = pedestals.stream()
                .filter(p -> level.getBlockState(p).getValue(VoidPedestalBlock.EYE)).count();
        if (pedestals.size() == 4 && filled == 4) {
            begin(level, fight);
            return;
        }
        for (ServerPlayer near : level.getPlayers(p -> p.distanceToSqr(player) < 64 * 64)) {
            near.sendSystemMessage(Component.translatable("message.mysticalterrain.void_stirs",
                    filled, 4));
        }
    }

    /**
     * With no stored portal location, uses the surface above the fight's origin, or above the
     * world origin when that is null too.
     */
    private static BlockPos portal(ServerLevel level, EnderDragonFight fight) {
        BlockPos at = ((EnderDragonFightAccessor) fight).mysticalterrain$portalLocation();
        if (at == null) {
            BlockPos origin = ((EnderDragonFightAccessor) fight).mysticalterrain$origin();
            at = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    origin != null ? origin : BlockPos.ZERO);
        }
        return at;
    }

    public static List<BlockPos> pedestals(ServerLevel level, EnderDragonFight fight) {
        BlockPos portal = portal(level, fight);
        List<BlockPos> found = new ArrayList<>();
        for (int[] o : OFFSETS) {
            BlockPos at = findInColumn(level, portal.offset(o[0], 0, o[1]));
            if (at != null) {
                found.add(at);
            }
        }
        return found;
    }

    /**
     * Scans from 8 blocks below to 12 above, lowest first, and returns the first pedestal it
     * finds.
     */
    private static @Nullable BlockPos findInColumn(ServerLevel level, BlockPos around) {
        for (int dy = -8; dy <= 12; dy++) {
            BlockPos at = around.above(dy);
            if (level.getBlockState(at).is(MysticalBosses.VOID_PEDESTAL)) {
                return at;
            }
        }
        return null;
    }

    /** Puts a pedestal on an obsidian base into each loaded column around the portal
     *  that lacks one, if the ground there is near the portal's height. */
    private static void placePedestals(ServerLevel level, EnderDragonFight fight) {
        BlockPos portal = portal(level, fight);
        for (int[] o : OFFSETS) {
            BlockPos column = portal.offset(o[0], 0, o[1]);
            if (!level.isLoaded(column) || findInColumn(level, column) != null) {
                continue;
            }

            BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            // Skips columns whose surface is within 8 blocks of the world's bottom or more than 10
            // from the portal's height.
            if (top.getY() <= level.getMinY() + 8 || Math.abs(top.getY() - portal.getY()) > 10) {
                continue;
            }

            // Only solid blocks under the pedestal become obsidian, with crying obsidian in the
            // centre; air there stays air.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos base = top.offset(dx, -1, dz);
                    if (!level.getBlockState(base).isAir()) {
                        level.setBlockAndUpdate(base, dx == 0 && dz == 0
                                ? Blocks.CRYING_OBSIDIAN.defaultBlockState()
                                : Blocks.OBSIDIAN.defaultBlockState());
                    }
                }
            }
            level.setBlockAndUpdate(top, MysticalBosses.VOID_PEDESTAL.defaultBlockState());
        }
    }

    private static void begin(ServerLevel level, EnderDragonFight fight) {
        ticks = 0;
        REBUILD.clear();
        Vec3 at = Vec3.atBottomCenterOf(portal(level, fight)).add(0, 24, 0);
        focus = at;

        level.playSound(null, at.x, at.y, at.z, MysticalBosses.RITUAL_ACTIVATE,
                SoundSource.HOSTILE, 10f, 0.7f);
        Vfx.explosion(level, at, DragonFx.V, 3.0);
        Vfx.screen(level, at, 160, 0.6, 20, DragonFx.V.glow(), 0.35f);

        for (ServerPlayer near : level.getPlayers(p -> p.distanceToSqr(at) < 180 * 180)) {
            near.addEffect(new MobEffectInstance(MobEffects.DARKNESS, DARK_UNTIL, 0, false, false));
            near.sendSystemMessage(Component.translatable("message.mysticalterrain.dragon_ritual"));
        }
    }

    private static void tickSummon(ServerLevel level, EnderDragonFight fight) {
        ticks++;
        // When focus is unset, falls back to the same point begin uses, 24 blocks above the
        // portal.
        Vec3 at = focus != null ? focus
                : Vec3.atBottomCenterOf(portal(level, fight)).add(0, 24, 0);
        List<BlockPos> pedestals = pedestals(level, fight);

        EnderDragon found = level.getDragons().isEmpty() ? null : level.getDragons().get(0);
        // After the rise, beams aim 2 blocks above the first listed dragon. Before then, or when
        // there is no dragon, they aim at focus.
        Vec3 to = found != null && ticks > RISE_AT ? found.position().add(0, 2, 0) : at;

        if (ticks % 2 == 0) {
            for (BlockPos p : pedestals) {
                Vec3 from = Vec3.atBottomCenterOf(p).add(0, 1.1, 0);
                Vec3 d = to.subtract(from);
                double len = d.length();
                // Dots are spaced 1.5 apart, and their start shifts each draw. On even ticks,
                // ticks % 8 is 0, 2, 4 or 6, so start is 0, 0.375, 0.75 or 1.125, and the dots
                // creep toward the target.
                double start = (ticks % 8) / 8.0 * 1.5;
                for (double s = start; s < len; s += 1.5) {
                    Vec3 pt = from.add(d.scale(s / len));
                    level.sendParticles(ParticleTypes.END_ROD, pt.x, pt.y, pt.z, 1, 0.02, 0.02, 0.02, 0);
                }
                if (ticks % 6 == 0) {
                    Vfx.beam(level, from, to, DragonFx.V, 0.45);
                    Vfx.flare(level, from, DragonFx.V.glow(), 2, 8);
                }
            }
        }

        if (ticks < RISE_AT) {
            // The cloud grows over time: r is 2 at tick 20 and 4.95 at tick 79.
            double r = 1.0 + ticks / 20.0;
            if (ticks % 4 == 0) {
                level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 12, r, r, r, 0.08);
                Vfx.smoke(level, at, DragonFx.V.smoke(), 6, r, 2.0);
            }
            if (ticks % 3 == 0) {
                Vfx.gather(level, at, DragonFx.V, 4.0 + r, 14);
                Vfx.flare(level, at, DragonFx.V.core(), 1.0 + ticks / 30.0, 6);
            }
            // The ring sits 24 blocks below focus, back at portal height, and the sound's pitch
            // rises from 0.625 at tick 20 to 0.875 at tick 60.
            if (ticks % 20 == 0) {
                Vfx.ring(level, at.add(0, -24, 0), DragonFx.V.glow(), 18, 24);
                BossSounds.play(level, at, "boss.ender_dragon.channel.start", 6f, 0.5f + ticks / 160f);
            }
        }

        if (ticks == DARK_UNTIL) {
            for (BlockPos p : pedestals) {
                Vec3 base = Vec3.atBottomCenterOf(p).add(0, 1, 0);
                Vfx.pillar(level, Vec3.atBottomCenterOf(p), DragonFx.V, 30, 1.6);
                Vfx.lightning(level, base.add(0, 40, 0), base, DragonFx.V, 4);
                Vfx.flash(level, base, 64, 0xFFFFFF, 0.3f);
            }
        }

        if (ticks == RISE_AT) {
            EnderDragonFightAccessor access = (EnderDragonFightAccessor) fight;
            // A recorded kill is cleared, and the exit portal is placed with false, before the new
            // dragon is created.
            if (access.mysticalterrain$dragonKilled()) {
                access.mysticalterrain$spawnExitPortal(false);
                access.mysticalterrain$setDragonKilled(false);
            }
            allowSpawn = true;
            EnderDragon spawned = access.mysticalterrain$createNewDragon();
            allowSpawn = false;

            if (spawned != null) {
                ((DragonReworkHolder) spawned).mysticalterrain$rework()
                        .beginSummon(Vec3.atBottomCenterOf(portal(level, fight)).add(0, 28, 0));
                level.playSound(null, at.x, at.y, at.z, MysticalBosses.DRAGON_SUMMON,
                        SoundSource.HOSTILE, 12f, 1.0f);
                Vfx.explosion(level, at, DragonFx.V, 6.0);
                Vfx.screen(level, at, 160, 1.4, 30, DragonFx.V.glow(), 0.55f);
            }

            access.mysticalterrain$dragonEvent().setDarkenScreen(false);

            REBUILD.clear();
            // Queues only the spikes that are empty at this moment.
            REBUILD.addAll(DragonFx.emptySpikes(level));
        }

        tickRebuild(level, fight, pedestals);

        // Queued spikes are dropped here, so an index of 14 or more (due at 268 or later) is never
        // raised.
        if (ticks >= DONE_AT) {
            ticks = -1;
            REBUILD.clear();
            ((EnderDragonFightAccessor) fight).mysticalterrain$dragonEvent().setDarkenScreen(false);
            for (BlockPos p : pedestals) {
                BlockState block = level.getBlockState(p);
                // Flag 3 updates neighbours and sends the change to clients. Clearing every found
                // pedestal means a new ritual needs four fresh eyes.
                level.setBlock(p, block.setValue(VoidPedestalBlock.EYE, false), 3);
                Vec3 top = Vec3.atBottomCenterOf(p).add(0, 1, 0);
                level.sendParticles(ParticleTypes.END_ROD, top.x, top.y, top.z, 20, 0.3, 0.3, 0.3, 0.1);
                Vfx.smoke(level, top, DragonFx.V.smoke(), 6, 0.4, 1.2);
                Vfx.impact(level, top, DragonFx.V, 0.8);
            }
        }
    }

    /**
     * Spike i is due at 100 + 12 * i. For i = 2 that is tick 124, and beams from pedestal i mod
     * count appear on ticks 114, 117, 120 and 123 before it. On its due tick a spike is raised
     * only if it is still empty, and its entry is then nulled. The crystal count is refreshed once
     * per tick in which any crystal was raised.
     */
    private static void tickRebuild(ServerLevel level, EnderDragonFight fight, List<BlockPos> pedestals) {
        if (REBUILD.isEmpty() || ticks < REBUILD_FROM - 12) {
            return;
        }
        boolean raised = false;
        for (int i = 0; i < REBUILD.size(); i++) {
            EndSpikeFeature.EndSpike spike = REBUILD.get(i);
            if (spike == null) {
                continue;
            }
            int due = REBUILD_FROM + i * REBUILD_EVERY;
            Vec3 top = DragonFx.spikeTop(spike).add(0, 1, 0);

            // With no pedestals the beams are skipped, but the spike is still rebuilt on its due
            // tick.
            if (ticks >= due - 12 && ticks < due && ticks % 3 == 0 && !pedestals.isEmpty()) {
                Vec3 from = Vec3.atBottomCenterOf(pedestals.get(i % pedestals.size())).add(0, 1.1, 0);
                Vfx.beam(level, from, top, DragonFx.V, 0.35, 4);
                Vfx.gather(level, top, DragonFx.V, 3.0, 8);
            }

            if (ticks == due) {
                if (DragonFx.emptySpikes(level).contains(spike)) {
                    DragonFx.rebuildCrystal(level, spike);
                    raised = true;
                }
                REBUILD.set(i, null);
            }
        }
        if (raised) {
            ((EnderDragonFightInvoker) fight).mysticalterrain$updateCrystalCount();
        }
    }
}
