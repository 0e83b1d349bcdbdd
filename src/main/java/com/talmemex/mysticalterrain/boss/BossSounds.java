/*
 * Builds and looks up the mod's sound events in two sets: four per boss (roar, ambient, hurt,
 * death) keyed by boss id, and any number of extra events named one per line in a bundled text
 * resource, keyed by that line. register() must run first. Until then of() throws for every id,
 * event() returns null and play() stays silent. Both sets reuse an event already in the sound
 * registry under the same identifier, and register a new one only when none exists.
 */
package com.talmemex.mysticalterrain.boss;

import com.talmemex.mysticalterrain.MysticalTerrain;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The four sounds each boss plays. */
public record BossSounds(SoundEvent roar, SoundEvent ambient, SoundEvent hurt, SoundEvent death) {

    /**
     * Boss ids. Each yields identifiers of the form boss.<id>.<kind>, e.g. boss.pyraxis.roar, and
     * MysticalBosses also builds one essence item per entry.
     */
    public static final String[] BOSSES = {
            "pyraxis", "hrimthane", "lirael", "grothmaw", "hollow_warden",
            "bogrot", "sekhmar", "mycelord", "archon", "astrael"
    };

    private static final Map<String, BossSounds> ALL = new HashMap<>();
    private static final Map<String, SoundEvent> EVENTS = new HashMap<>();

    static void register() {
        for (String id : BOSSES) {
            ALL.put(id, new BossSounds(
                    sound(id, "roar"), sound(id, "ambient"),
                    sound(id, "hurt"), sound(id, "death")));
        }
        // Every sound event listed in mysticalterrain_sounds.txt, one path per line.
        try (InputStream in = BossSounds.class.getResourceAsStream("/mysticalterrain_sounds.txt")) {
            // A missing resource is not an error; EVENTS simply stays empty.
            if (in != null) {
                // Splitting on \n and then trimming also strips a trailing \r, so files with CRLF
                // line endings still give clean paths, and blank lines are skipped.
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    String path = line.trim();
                    if (!path.isEmpty()) {
                        Identifier key = MysticalTerrain.id(path);
                        // Reuses an event already registered under this key, such as one created
                        // by MysticalBosses' static fields or by sound() above, instead of
                        // registering it a second time.
                        SoundEvent event = BuiltInRegistries.SOUND_EVENT.getOptional(key).orElseGet(
                                () -> Registry.register(BuiltInRegistries.SOUND_EVENT, key,
                                        SoundEvent.createVariableRangeEvent(key)));
                        EVENTS.put(path, event);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read mysticalterrain_sounds.txt", e);
        }
    }

    /** A listed sound by its event path, or null if none. */
    public static @Nullable SoundEvent event(String key) {
        return EVENTS.get(key);
    }

    /** Play a listed sound at a world position. Silent no-op for an unknown key. */
    public static void play(ServerLevel level, Vec3 at, String key, float volume, float pitch) {
        SoundEvent event = EVENTS.get(key);
        if (event != null) {
            level.playSound(null, at.x, at.y, at.z, event, SoundSource.HOSTILE, volume, pitch);
        }
    }

    /** @throws IllegalStateException if {@code id} is not a registered boss. */
    public static BossSounds of(String id) {
        BossSounds sounds = ALL.get(id);
        if (sounds == null) {
            throw new IllegalStateException("Boss sounds for " + id + " were not registered");
        }
        return sounds;
    }

    /**
     * Same reuse-or-register rule as the file loop, applied to the identifier boss.<boss>.<kind>.
     */
    private static SoundEvent sound(String boss, String kind) {
        Identifier id = MysticalTerrain.id("boss." + boss + "." + kind);
        return BuiltInRegistries.SOUND_EVENT.getOptional(id).orElseGet(
                () -> Registry.register(BuiltInRegistries.SOUND_EVENT, id,
                        SoundEvent.createVariableRangeEvent(id)));
    }
}
