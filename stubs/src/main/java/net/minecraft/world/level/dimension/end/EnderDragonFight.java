// Stand-in for Minecraft's EnderDragonFight (not served here): the End's dragon, its boss bar, kill state, crystals and exit portal.
package net.minecraft.world.level.dimension.end;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.EndSpikeFeature;

import org.jspecify.annotations.Nullable;

public class EnderDragonFight {
    private final ServerLevel level;
    private final ServerBossEvent dragonEvent = new ServerBossEvent(UUID.randomUUID(),
            Component.translatable("entity.minecraft.ender_dragon"), BossEvent.BossBarColor.PINK, BossEvent.BossBarOverlay.PROGRESS);
    private final BlockPos origin;
    private @Nullable BlockPos exitPortalLocation;
    private boolean dragonKilled;
    private boolean previouslyKilled;
    private @Nullable UUID dragonUUID;
    private int crystalsAlive;
    private @Nullable DragonRespawnStage respawnStage;
    private int respawnTime;
    private boolean needsStateScanning = true;

    public EnderDragonFight(ServerLevel level) {
        this.level = level;
        this.origin = BlockPos.ZERO;
        dragonEvent.setPlayBossMusic(true);
        dragonEvent.setCreateWorldFog(true);
    }

    // Vanilla's order: the bar shows unless the dragon is killed; while the fight has no dragon and it is not killed,
    // it adopts one found in the level or creates a new one (every tick here, where vanilla also waits 1200 ticks
    // for a dragon it lost sight of).
    public void tick() {
        dragonEvent.setVisible(!dragonKilled);
        if (needsStateScanning) {
            needsStateScanning = false;
            updateCrystalCount();
        }
        // Every stage lasts 40 ticks here and only steps to the next one, while Minecraft's stages
        // each time themselves and also rebuild pillars and crystals.
        if (respawnStage != null && ++respawnTime >= 40) {
            DragonRespawnStage[] stages = DragonRespawnStage.values();
            setRespawnStage(stages[Math.min(respawnStage.ordinal() + 1, stages.length - 1)]);
        }
        if (dragonUUID != null && level.getEntity(dragonUUID) == null) {
            dragonUUID = null;
        }
        if (dragonUUID == null && !dragonKilled) {
            List<? extends EnderDragon> dragons = level.getDragons();
            if (!dragons.isEmpty()) {
                adopt(dragons.get(0));
            } else {
                createNewDragon();
            }
        }
        // Every player in the level joins the bar and none is ever removed; Minecraft keeps only
        // the players within range of the origin.
        for (ServerPlayer player : level.players()) {
            if (!dragonEvent.getPlayers().contains(player)) {
                dragonEvent.addPlayer(player);
            }
        }
    }

    private void adopt(EnderDragon dragon) {
        dragonUUID = dragon.getUUID();
        dragon.setDragonFight(this);
        dragon.setFightOrigin(origin);
    }

    private @Nullable EnderDragon createNewDragon() {
        EnderDragon dragon = new EnderDragon(EntityType.ENDER_DRAGON, level);
        adopt(dragon);
        dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
        dragon.snapTo(origin.getX() + 0.5, 128.0, origin.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        level.addFreshEntity(dragon);
        return dragon;
    }

    private void setRespawnStage(DragonRespawnStage stage) {
        respawnStage = stage;
        respawnTime = 0;
        if (stage == DragonRespawnStage.SUMMONING_DRAGON) {
            if (createNewDragon() != null) {
                dragonKilled = false;
            }
        } else if (stage == DragonRespawnStage.END) {
            respawnStage = null;
        }
    }

    public void updateDragon(EnderDragon dragon) {
        if (dragon.getUUID().equals(dragonUUID)) {
            dragonEvent.setProgress(dragon.getHealth() / dragon.getMaxHealth());
            if (dragon.hasCustomName()) {
                dragonEvent.setName(dragon.getDisplayName());
            }
        }
    }

    public void setDragonKilled(EnderDragon dragon) {
        if (dragon.getUUID().equals(dragonUUID)) {
            dragonEvent.setProgress(0.0F);
            dragonEvent.setVisible(false);
            // Only the exit portal follows a kill here; Minecraft also opens an end gateway and
            // places the dragon egg on the first kill.
            spawnExitPortal(true);
            previouslyKilled = true;
            dragonKilled = true;
        }
    }

    public boolean hasPreviouslyKilledDragon() {
        return previouslyKilled;
    }

    public void onCrystalDestroyed(EndCrystal crystal, DamageSource source) {
        updateCrystalCount();
        if (dragonUUID != null && level.getEntity(dragonUUID) instanceof EnderDragon dragon) {
            dragon.onCrystalDestroyed(level, crystal, crystal.blockPosition(), source);
        }
    }

    private void updateCrystalCount() {
        crystalsAlive = 0;
        for (EndSpikeFeature.EndSpike spike : EndSpikeFeature.getSpikesForLevel(level)) {
            crystalsAlive += level.getEntitiesOfClass(EndCrystal.class, spike.getTopBoundingBox(), c -> !c.isRemoved()).size();
        }
    }

    // The portal is a bedrock block on the ground over the origin, placed once; the flag is kept for the portal's state.
    private void spawnExitPortal(boolean previouslyKilled) {
        // Minecraft builds the whole portal podium, filled with end portal blocks once the dragon
        // is killed, whereas here one bedrock block is set once.
        if (exitPortalLocation == null) {
            exitPortalLocation = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, origin);
            level.setBlockAndUpdate(exitPortalLocation, Blocks.BEDROCK.defaultBlockState());
        }
    }
}
