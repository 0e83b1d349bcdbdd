/*
 * Client side of the boss effects. It registers a particle provider for each VfxParticles kind,
 * keeping each sprite set for direct spawning, and it receives FxPayload and VfxCastPayload
 * packets. Screen effects live in shared static state: apply and screenAt raise shake and flash,
 * and a client tick handler counts them down. drawScreen paints the flash and frame overlays as
 * the last HUD layer, and cameraOffset turns the remaining shake into the per-frame yaw, pitch and
 * roll that CameraShakeMixin adds.
 */
package com.talmemex.mysticalterrain.client.vfx;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.vfx.FxPayload;
import com.talmemex.mysticalterrain.boss.vfx.VfxCastPayload;
import com.talmemex.mysticalterrain.boss.vfx.VfxOptions;
import com.talmemex.mysticalterrain.boss.vfx.VfxParticles;

import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.particle.v1.ParticleGroupRegistry;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class VfxClient {

    private static final Identifier VIGNETTE = MysticalTerrain.id("textures/gui/vfx/vignette.png");
    private static final Identifier LINES = MysticalTerrain.id("textures/gui/vfx/impact_lines.png");

    /**
     * Length in ticks of the style-2 frame overlay; drawScreen also divides by it to fade that
     * overlay.
     */
    private static final int FRAME_TICKS = 4;

    /**
     * Filled as each provider factory runs; until then spawn returns null for that kind.
     */
    private static final Map<VfxParticles.Kind, SpriteSet> SPRITES = new EnumMap<>(VfxParticles.Kind.class);

    /**
     * Shake strength is capped at 2; shakeTicks counts down and shakeTotal keeps the starting
     * count, so their ratio is the fraction still left.
     */
    private static float shake;
    private static int shakeTicks;
    private static int shakeTotal;

    /**
     * Flash alpha is capped at 0.8 and falls every tick; flashStyle picks the draw mode in
     * drawScreen.
     */
    private static int flashColor;
    private static float flash;
    private static int flashStyle;
    private static int frameTicks;

    /**
     * Last smoothed offsets, kept between frames so cameraOffset can blend toward each new random
     * target.
     */
    private static float shakeYaw;
    private static float shakePitch;
    private static float shakeRoll;

    private static final RandomSource RANDOM = RandomSource.create();

    private VfxClient() {
    }

    /** Registers providers, the particle group, and packet receivers. */
    public static void register() {
        for (Map.Entry<VfxParticles.Kind, ParticleType<VfxOptions>> e : VfxParticles.TYPES.entrySet()) {
            VfxParticles.Kind kind = e.getKey();
            ParticleProviderRegistry.getInstance().register(e.getValue(), sprites -> {
                SPRITES.put(kind, sprites);
                // A throttled spawn yields null instead of a particle.
                return (o, level, x, y, z, dx, dy, dz, random) -> allow(kind, random)
                        ? new VfxParticle(level, x, y, z, dx, dy, dz, o, kind, sprites) : null;
            });
        }

        ParticleGroupRegistry.register(VfxParticle.GROUP, VfxParticleGroup::new);
        ParticleGroupRegistry.registerOrdering(ParticleRenderType.SINGLE_QUADS, VfxParticle.GROUP);

        ClientPlayNetworking.registerGlobalReceiver(FxPayload.TYPE, (payload, context) -> apply(payload));
        ClientPlayNetworking.registerGlobalReceiver(VfxCastPayload.TYPE,
                (payload, context) -> VfxCasts.play(payload));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (shakeTicks > 0) {
                shakeTicks--;
            }
            if (frameTicks > 0) {
                frameTicks--;
            }
            // Style-2 flashes fade twice as fast: from 0.8, steps of 0.12 clear it in 7 ticks,
            // against 14 ticks at 0.06; the max stops it going negative.
            flash = Math.max(0, flash - (flashStyle == 2 ? 0.12F : 0.06F));
        });

        HudElementRegistry.addLast(MysticalTerrain.id("impact_flash"),
                (graphics, deltaTracker) -> drawScreen(graphics));
    }

    /**
     * Particle-status throttle for noise-class effects: ALL passes everything, DECREASED halves,
     * MINIMAL culls 4 of 5 (sparks/embers/shards/smoke/debris only; other kinds always pass).
     */
    private static boolean allow(VfxParticles.Kind kind, RandomSource random) {
        return switch (kind) {
            case SPARK, EMBER, SMOKE, SHARD, DEBRIS -> random.nextFloat() < density();
            default -> true;
        };
    }

    /** Render density for noise-class particles under the vanilla particle-status option. */
    public static float density() {
        return switch (Minecraft.getInstance().options.particles().get()) {
            case ALL -> 1.0F;
            case DECREASED -> 0.5F;
            case MINIMAL -> 0.2F;
        };
    }

    /** Spawns a client particle directly; null when there is no level or no sprites for the type. */
    public static @Nullable VfxParticle spawn(VfxOptions options, double x, double y, double z,
                                     double dx, double dy, double dz) {
        Minecraft mc = Minecraft.getInstance();
        VfxParticles.Kind kind = VfxParticles.kind(options.getType());
        SpriteSet sprites = kind == null ? null : SPRITES.get(kind);
        if (mc.level == null || sprites == null) {
            return null;
        }
        VfxParticle particle = new VfxParticle(mc.level, x, y, z, dx, dy, dz, options, kind, sprites);
        mc.particleEngine.add(particle);
        return particle;
    }

    /** Applies a screen effect; concurrent effects keep the stronger one currently showing. */
    public static void apply(FxPayload payload) {
        // New shake wins only if it is at least as strong as what is left of the current one:
        // strength 1.0 with 10 of 20 ticks left counts as 0.5, so 0.6 replaces it and 0.4 is
        // dropped. Ticks are floored at 1 to keep the ratio valid.
        if (payload.shake() > 0 && payload.shake() >= shake * ((float) shakeTicks / Math.max(1, shakeTotal))) {
            shake = Math.min(2.0F, payload.shake());
            shakeTicks = shakeTotal = Math.max(1, payload.shakeTicks());
        }
        // Compared with the already decayed flash; a winning style-2 flash also restarts the frame
        // overlay.
        if (payload.flash() > 0 && payload.flash() >= flash) {
            flash = Math.min(0.8F, payload.flash());
            flashColor = payload.flashColor();
            flashStyle = payload.style();
            if (payload.style() == 2) {
                frameTicks = FRAME_TICKS;
            }
        }
    }

    /** Applies a screen effect at a world position, weakened with distance and ignored beyond {@code radius}. */
    public static void screenAt(Vec3 at, double radius, double shake, int shakeTicks,
                                int flashColor, float flash, int style) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || radius <= 0) {
            return;
        }
        double d = mc.player.position().distanceTo(at);
        if (d > radius) {
            return;
        }
        // Linear falloff with a floor: with radius 20, distance 5 gives 0.75, while distance 19
        // would give 0.05 and is raised to 0.15.
        float falloff = (float) Mth.clamp(1.0 - d / radius, 0.15, 1.0);
        apply(new FxPayload((float) shake * falloff, shakeTicks, flashColor,
                flash * falloff, style));
    }

    private static void drawScreen(GuiGraphicsExtractor graphics) {
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        // The alpha bits of flashColor are dropped; the flash value alone sets the overlay alpha.
        int rgb = flashColor & 0xFFFFFF;

        if (flash > 0.01F) {
            switch (flashStyle) {
                case 1 -> {
                    // Style 1 draws a vignette at up to 1.6 times the flash alpha over a faint
                    // tint at a quarter of it.
                    graphics.blit(RenderPipelines.GUI_TEXTURED, VIGNETTE, 0, 0, 0, 0, w, h, 256, 256, 256, 256,
                            ARGB.color(Math.min(1.0F, flash * 1.6F), rgb));
                    graphics.fill(0, 0, w, h, ARGB.color(flash * 0.25F, rgb));
                }
                case 2 -> graphics.fill(0, 0, w, h, ARGB.color(flash * 0.7F, rgb));
                default -> graphics.fill(0, 0, w, h, ARGB.color(flash, rgb));
            }
        }

        if (frameTicks > 0) {
            // k runs from 1 toward 0 as frameTicks counts down: with 4 ticks left the lines
            // texture is screen-sized, and with 1 tick left it is 1.225 times the screen, centred
            // by a negative offset as both layers fade.
            float k = frameTicks / (float) FRAME_TICKS;
            float grow = 1.0F + 0.3F * (1.0F - k);
            int cw = (int) (w * grow);
            int ch = (int) (h * grow);
            graphics.blit(RenderPipelines.GUI_TEXTURED, VIGNETTE, 0, 0, 0, 0, w, h, 256, 256, 256, 256,
                    ARGB.color(0.85F * k, 0x000000));
            graphics.blit(RenderPipelines.GUI_TEXTURED, LINES, (w - cw) / 2, (h - ch) / 2, 0, 0, cw, ch,
                    256, 256, 256, 256, ARGB.color(Math.min(1.0F, 1.2F * k), 0xFFFFFF));
        }
    }

    /** Yaw/pitch/roll camera offset for this frame, or null when no shake is active. */
    public static float @Nullable [] cameraOffset(float partial) {
        if (shakeTicks <= 0 || shake <= 0) {
            return null;
        }
        // The remaining fraction minus the partial tick keeps the decay smooth: strength 1 with 10
        // of 20 ticks left and partial 0.5 gives 0.475, so yaw targets lie within about ±1.05
        // degrees.
        float k = shake * (shakeTicks - partial) / Math.max(1, shakeTotal);
        // Each call moves part of the way toward a new random target, so calling it more than once
        // per frame advances the jitter further.
        shakeYaw = Mth.lerp(0.6F, shakeYaw, (RANDOM.nextFloat() - 0.5F) * 2 * k * 2.2F);
        shakePitch = Mth.lerp(0.6F, shakePitch, (RANDOM.nextFloat() - 0.5F) * 2 * k * 1.6F);
        shakeRoll = Mth.lerp(0.5F, shakeRoll, (RANDOM.nextFloat() - 0.5F) * 2 * k * 1.2F);
        return new float[]{shakeYaw, shakePitch, shakeRoll};
    }
}
