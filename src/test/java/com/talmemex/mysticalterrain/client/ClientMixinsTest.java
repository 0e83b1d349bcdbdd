/*
 * Runs the client mixins in-process against a live server level, driving frames and ticks through
 * LocalClient. A mod boss's bar is drawn with the styled atlas and pushes vanilla bars further
 * down, and an overlay reset also empties BossBarState. A Vfx screen shake moves the camera's yaw
 * and pitch until it runs out. The ender dragon's growl and flap are swapped for the mod's own
 * sounds, while other dragon sounds and other namespaces pass through untouched.
 */
package com.talmemex.mysticalterrain.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.TestHost;
import com.talmemex.mysticalterrain.boss.BossEntities;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.client.boss.BossBarState;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.LocalClient;

/** The client mixins (boss bar overlay, camera shake, dragon sounds) as the in-process client runs them. */
class ClientMixinsTest {
    private final ServerLevel level = TestHost.overworld();
    private final Minecraft mc = Minecraft.getInstance();
    /** The server's player for the local client (joined at the overworld's origin by the launcher). */
    private final ServerPlayer client = ClientPlayNetworking.serverPlayer;

    private static boolean styledBar(GuiGraphicsExtractor.Draw draw) {
        // A draw is counted as the styled bar only when it uses the mod's boss-bar atlas texture.
        return MysticalTerrain.id("textures/gui/boss_bar/atlas.png").equals(draw.texture());
    }

    /** The plain bar's track: vanilla's 182-wide dark fill. */
    private static List<GuiGraphicsExtractor.Draw> plainTracks(GuiGraphicsExtractor frame) {
        // Width 182 and colour 0xFF303030 together single out the plain bar's track from every
        // other fill in the frame.
        return frame.draws.stream().filter(d -> d.kind().equals("fill") && d.w() == 182 && d.color() == 0xFF303030).toList();
    }

    @Test
    void aModBossBarIsDrawnByTheStyledRendererAndResetClearsItsCache() {
        BossHealthOverlay overlay = mc.gui.getBossOverlay();
        // Resetting first keeps bars from earlier tests out of the layout measured here.
        overlay.reset();
        ServerBossEvent plain = new ServerBossEvent(UUID.randomUUID(), Component.literal("Plain"),
                BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);
        plain.addPlayer(client);
        GuiGraphicsExtractor vanilla = LocalClient.frame();
        assertFalse(vanilla.draws.stream().anyMatch(ClientMixinsTest::styledBar));
        // With only the plain bar on screen, its track sits at y 12.
        assertEquals(12, plainTracks(vanilla).getFirst().y());

        // Whichever boss type is registered first; the created entity is cast to reach
        // bossState().
        MysticalBoss boss = (MysticalBoss) BossEntities.BOSSES.values().iterator().next().create(level, EntitySpawnReason.COMMAND);
        // The boss is placed twelve blocks east of the client player.
        boss.setPos(client.getX() + 12, client.getY(), client.getZ());
        level.addFreshEntity(boss);
        try {
            // Ten ticks let the boss's state reach the client's BossBarState.
            for (int i = 0; i < 10; i++) {
                level.tick();
            }
            UUID bar = boss.bossState().bar();
            assertTrue(BossBarState.ids().contains(bar));
            GuiGraphicsExtractor styled = LocalClient.frame();
            assertTrue(styled.draws.stream().anyMatch(ClientMixinsTest::styledBar));
            List<GuiGraphicsExtractor.Draw> tracks = plainTracks(styled);
            assertEquals(1, tracks.size());
            // Only one plain track remains and it lies below y 12, so the styled bar took the top
            // slot.
            assertTrue(tracks.getFirst().y() > 12, "the plain bar is laid out below the styled one");

            overlay.reset();
            assertTrue(BossBarState.ids().isEmpty());
        } finally {
            boss.discard();
            plain.removeAllPlayers();
            overlay.reset();
        }
    }

    @Test
    void theCameraShakesWhileAVfxShakeRuns() {
        // The strongest shake (2.0, the cap) always replaces a running one, so it ends after its own 5 ticks.
        Vfx.screen(level, client.position(), 16, 2.0, 5, 0xFFFFFF, 0.0F);
        Camera camera = new Camera();
        // Yaw 30 and pitch 10 are set as the baseline; after update, a running shake must have
        // moved both.
        camera.setup(Vec3.ZERO, 30.0F, 10.0F);
        camera.update(mc.getDeltaTracker());
        assertNotEquals(30.0F, camera.yRot());
        assertNotEquals(10.0F, camera.xRot());
        for (int i = 0; i < 5; i++) {
            // Five client ticks use up the shake's five-tick run.
            LocalClient.tick();
        }
        // Set up again, because the earlier update already moved the rotation.
        camera.setup(Vec3.ZERO, 30.0F, 10.0F);
        camera.update(mc.getDeltaTracker());
        assertEquals(30.0F, camera.yRot());
        assertEquals(10.0F, camera.xRot());
    }

    private static SimpleSoundInstance sound(Identifier id) {
        // Volume 1, pitch 1 and position (1, 2, 3) give the remapped sound something to compare
        // against.
        return new SimpleSoundInstance(id, SoundSource.HOSTILE, 1.0F, 1.0F, RandomSource.create(), false, 0,
                SoundInstance.Attenuation.LINEAR, 1, 2, 3, false);
    }

    @Test
    void theDragonsVanillaSoundsPlayAsTheModsOwn() {
        SoundManager sounds = mc.getSoundManager();
        List<SoundInstance> played = sounds.getSoundEngine().played;
        sounds.play(sound(Identifier.withDefaultNamespace("entity.ender_dragon.growl")));
        SimpleSoundInstance roar = (SimpleSoundInstance) played.getLast();
        // The growl turns into the mod's roar at volume 5 with a slightly varied pitch. It keeps
        // the source and position of the original.
        assertEquals(MysticalTerrain.id("boss.ender_dragon.roar"), roar.getIdentifier());
        assertEquals(SoundSource.HOSTILE, roar.getSource());
        assertEquals(5.0F, roar.getVolume());
        assertTrue(roar.getPitch() >= 0.95F && roar.getPitch() <= 1.05F, "pitch " + roar.getPitch());
        assertEquals(new Vec3(1, 2, 3), new Vec3(roar.getX(), roar.getY(), roar.getZ()));
        // A delayed play goes through the same swap: the flap becomes the mod's flap.
        sounds.playDelayed(sound(Identifier.withDefaultNamespace("entity.ender_dragon.flap")), 10);
        assertEquals(MysticalTerrain.id("boss.ender_dragon.flap"), played.getLast().getIdentifier());

        // The fireball explosion is not swapped, and neither is a growl under another namespace.
        // assertSame proves the very instance played is the one passed in.
        for (Identifier kept : List.of(Identifier.withDefaultNamespace("entity.ender_dragon.fireball_explode"),
                Identifier.fromNamespaceAndPath("othermod", "entity.ender_dragon.growl"))) {
            SimpleSoundInstance sound = sound(kept);
            sounds.play(sound);
            assertSame(sound, played.getLast());
        }
    }
}
