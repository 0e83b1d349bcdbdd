package com.talmemex.mysticalterrain.client.vfx;

import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.boss.vfx.VfxOptions;
import com.talmemex.mysticalterrain.boss.vfx.VfxParticles;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Configurable quad particle driven by {@link VfxOptions}: the orientation
 * mode, size curve, brightness fade and motion default per kind and can be
 * overridden by the options.
 */
@Environment(EnvType.CLIENT)
public class VfxParticle extends SingleQuadParticle {

	public static final ParticleRenderType GROUP = new ParticleRenderType(
			"mysticalterrain:vfx", "mt_vfx");

	// ----- size curve ids -----
	private static final int LEGACY = 8;

	/**
	 * Named curve ids start at 8, so they never collide with the plain numeric curves 1 to 7
	 * handled in size().
	 */
	private static final int K_FLARE = 8;
	private static final int K_SLASH = 9;
	private static final int K_SMOKE = 10;
	private static final int K_GLINT = 11;
	private static final int K_OPEN = 12;

	// ----- brightness fade ids -----
	private static final int F_RING = 8;
	/**
	 * Together with F_RING, the named fade ids start at 8, past the plain numeric fades 1 to 5
	 * handled in bright().
	 */
	private static final int F_FLARE = 9;
	private static final int F_SPARK = 10;
	private static final int F_EMBER = 11;
	private static final int F_SMOKE = 12;
	private static final int F_SHARD = 13;
	private static final int F_GLINT = 14;
	private static final int F_SHOCK = 15;
	private static final int F_SCORCH = 16;

	private final VfxParticles.Kind kind;
	private final SpriteSet sprites;

	private final int mode;
	private final int curve;
	private final int fade;
	/** Ticks held still and hidden before the animation starts. */
	private final int delay;
	private final int life;
	private final int variant;

	private final boolean additive;
	private final boolean soft;
	private final float tumble;
	private float turn, oTurn;
	private final boolean mirror;
	private final boolean lie;
	private final boolean flutter;

	private final float half;
	private final float yawDeg, pitchDeg, planeRoll;
	private final float spin, curl, stretch, phase;
	private final float r0, g0, b0, r1, g1, b1;
	private final boolean shift;
	/** Axis span, set only in mode 6 (zero otherwise). */
	private final double sx, sy, sz;

	private final Quaternionf q = new Quaternionf();

	public VfxParticle(ClientLevel level, double x, double y, double z,
			double dx, double dy, double dz, VfxOptions o,
			VfxParticles.Kind kind, SpriteSet sprites) {
		super(level, x, y, z, sprites.first());
		this.kind = kind;
		this.sprites = sprites;

		this.mode = o.mode() == 0 ? autoMode(kind) : o.mode();
		this.curve = o.curve() == 0 ? kindCurve(kind) : o.curve();
		this.fade = o.fade() == 0 ? kindFade(kind) : o.fade();
		this.delay = Math.max(0, o.delay());
		// At least 2 ticks, so t = time / life never divides by zero.
		this.life = Math.max(2, o.life());
		// The lifetime covers the warm-up plus the animation.
		this.lifetime = this.delay + this.life;

		// At 0.005 or more, the base half-size stays above the 0.0001 cutoff in quad(). A scale of
		// 1 gives half = 0.5.
		this.half = Math.max(0.005f, o.scale() * 0.5f);
		this.quadSize = half;
		this.yawDeg = o.yaw();
		this.pitchDeg = o.pitch();
		this.phase = random.nextFloat() * (float) (Math.PI * 2);

		int c = kind == VfxParticles.Kind.SHARD ? lift(o.color()) : o.color();
		this.r0 = ((c >> 16) & 0xFF) / 255f;
		this.g0 = ((c >> 8) & 0xFF) / 255f;
		this.b0 = (c & 0xFF) / 255f;
		// A negative color2 disables the shift, and the end colour equals the start.
		this.shift = o.color2() >= 0;
		int c2 = shift
				? (kind == VfxParticles.Kind.SHARD ? lift(o.color2()) : o.color2())
				: c;
		this.r1 = ((c2 >> 16) & 0xFF) / 255f;
		this.g1 = ((c2 >> 8) & 0xFF) / 255f;
		this.b1 = (c2 & 0xFF) / 255f;
		setColor(r0, g0, b0);

		// dx/dy/dz carry velocity, or the axis span in mode 6.
		if (mode == 6) {
			this.sx = dx;
			this.sy = dy;
			this.sz = dz;
			this.xd = 0;
			this.yd = 0;
			this.zd = 0;
		} else {
			this.sx = 0;
			this.sy = 0;
			this.sz = 0;
			this.xd = dx;
			this.yd = dy;
			this.zd = dz;
		}
		// Mode 6 never collides, because dx..dz hold a span there. Otherwise, flag 512 enables
		// physics, and shards and sparks get it by default only when the mode was left at 0.
		this.hasPhysics = mode != 6 && (o.has(512)
				|| (o.mode() == 0 && (kind == VfxParticles.Kind.SHARD || kind == VfxParticles.Kind.SPARK)));
		this.gravity = Float.isNaN(o.gravity()) ? switch (kind) {
			case SPARK -> 0.55f;
			case SHARD -> 1.1f;
			case SMOKE -> -0.02f;
			case EMBER -> -0.04f;
			case DEBRIS -> 0.35f;
			default -> 0f;
		} : o.gravity();
		this.friction = Float.isNaN(o.drag()) ? switch (kind) {
			case SPARK -> 0.9f;
			case SHARD -> 0.96f;
			case SMOKE, EMBER -> 0.94f;
			case DEBRIS -> 0.93f;
			default -> 1f;
		} : o.drag();

		float s = o.spin();
		// A spin of 0 means "pick per kind", so shards, debris and smoke cannot be given exactly
		// zero spin. Shards get up to plus or minus 0.4 rad per tick.
		if (s == 0f)
			s = switch (kind) {
				case SHARD -> (random.nextFloat() - 0.5f) * 0.8f;
				case DEBRIS -> (random.nextFloat() - 0.5f) * 0.3f;
				case SMOKE -> (random.nextFloat() - 0.5f) * 0.05f;
				default -> 0f;
			};
		this.spin = s;
		this.curl = o.curl();
		this.stretch = o.stretch();
		this.mirror = o.has(1024);
		this.lie = o.has(2048);

		float startRoll = o.roll();
		if (mode == 4) {
			// Plane mode applies the roll inside the plane basis, not via roll.
			this.planeRoll = Float.isNaN(startRoll) ? 0f : startRoll;
			this.roll = 0f;
		} else {
			this.planeRoll = 0f;
			// Billboards and flat stamps start at a random angle unless a roll is given.
			boolean anyAngle = mode == 1 || mode == 2;
			this.roll = Float.isNaN(startRoll)
					? (anyAngle ? random.nextFloat() * (float) (Math.PI * 2) : 0f)
					: startRoll * Mth.DEG_TO_RAD;
		}
		this.oRoll = roll;

		this.additive = kind.glow && VfxLayers.additiveUsable();
		this.soft = (kind == VfxParticles.Kind.SMOKE || kind == VfxParticles.Kind.SCORCH)
				&& VfxLayers.softUsable();
		// 0.18 to 0.48 rad per tick, with a random sign.
		this.tumble = kind == VfxParticles.Kind.SHARD
				? (0.18f + random.nextFloat() * 0.3f) * (random.nextBoolean() ? 1 : -1) : 0f;
		this.turn = oTurn = random.nextFloat() * (float) (Math.PI * 2);

		// An explicit variant is capped at the last one, and a negative value picks one at random.
		// Smoke is forced to 0 because its sprite is chosen by age.
		int v = o.variant() >= 0
				? Math.min(o.variant(), kind.variants - 1)
				: random.nextInt(kind.variants);
		this.variant = kind == VfxParticles.Kind.SMOKE ? 0 : v;
		// Debris other than bones flutters while airborne.
		this.flutter = kind == VfxParticles.Kind.DEBRIS && variant != Vfx.Debris.BONE.ordinal();

		if (kind == VfxParticles.Kind.SMOKE) {
			setSprite(sprites.get(0, this.life));
		} else {
			// Glow kinds hold two sprite sets: the additive variants first,
			// then the non-additive fallback variants.
			int count = kind.glow ? kind.variants * 2 : kind.variants;
			int idx = kind.glow && !additive ? variant + kind.variants : variant;
			// SpriteSet.get(i, max) spreads 0..max over the sprite list, so passing count - 1 as
			// max selects sprite idx exactly. For example, a glow kind with 3 variants, drawn
			// non-additive, maps variant 1 to sprite 4 of 6. The count <= 1 guard avoids a zero
			// max.
			setSprite(count <= 1 ? sprites.first() : sprites.get(idx, count - 1));
		}
	}

	/** Raises dark colours so the brightest channel reaches at least 107. */
	private static int lift(int c) {
		// Example: 0x202020 has a maximum of 32, so 75 is added, giving 0x6B6B6B. No channel can
		// exceed 107 + 0.
		int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
		int add = 107 - Math.max(r, Math.max(g, b));
		if (add <= 0)
			return c & 0xFFFFFF;
		r += add;
		g += add;
		b += add;
		return (r << 16) | (g << 8) | b;
	}

	private static int autoMode(VfxParticles.Kind kind) {
		return switch (kind) {
			case RING, SHOCK, RUNE, CRACK, SCORCH, TELEGRAPH -> 2;
			case BOLT, BEAM -> 6;
			case SLASH -> 8;
			default -> 1;
		};
	}

	private static int kindCurve(VfxParticles.Kind kind) {
		return switch (kind) {
			case GLINT -> K_GLINT;
			case FLARE -> K_FLARE;
			case SLASH -> K_SLASH;
			case SHOCK, RING -> 6;
			case SMOKE -> K_SMOKE;
			case WISP -> 3;
			case SPARK -> 2;
			case RUNE, CRACK, HEX -> K_OPEN;
			default -> 5;
		};
	}

	private static int kindFade(VfxParticles.Kind kind) {
		return switch (kind) {
			case FLARE -> F_FLARE;
			case RING -> F_RING;
			case SPARK -> F_SPARK;
			case EMBER -> F_EMBER;
			case SMOKE -> F_SMOKE;
			case SHARD -> F_SHARD;
			case GLINT -> F_GLINT;
			case SHOCK -> F_SHOCK;
			case TELEGRAPH -> 5;
			case BOLT -> 4;
			case WISP, RUNE, HEX -> 3;
			case DEBRIS, CRACK -> 2;
			case SCORCH -> F_SCORCH;
			default -> 1;
		};
	}

	@Override
	public void tick() {
		// The warm-up counts toward lifetime. Copying the previous state keeps the first visible
		// frame from interpolating from stale values.
		if (age < delay) {
			// Warm-up: hold still until the delay has passed.
			age++;
			xo = x;
			yo = y;
			zo = z;
			oRoll = roll;
			oTurn = turn;
			return;
		}
		// Turns the horizontal velocity about Y by curl radians each tick, keeping its speed, so
		// the path spirals.
		if (curl != 0f) {
			float c = Mth.cos(curl), s = Mth.sin(curl);
			double nx = xd * c - zd * s;
			zd = xd * s + zd * c;
			xd = nx;
		}
		if (flutter && !onGround) {
			xd += Mth.sin(age * 0.25f + phase) * 0.004f;
			zd += Mth.cos(age * 0.21f + phase) * 0.004f;
		}
		// Saved before super.tick() moves the particle, so extract() interpolates between
		// consecutive ticks.
		oRoll = roll;
		oTurn = turn;
		super.tick();
		// Landed shards stop spinning and tumbling. Other kinds keep turning on the ground.
		if (kind != VfxParticles.Kind.SHARD || !onGround) {
			roll += spin;
			turn += tumble;
		}
		if (flutter && !onGround)
			roll += Mth.sin(age * 0.3f + phase) * 0.06f;
		if (kind == VfxParticles.Kind.SMOKE && !removed) {
			// Smoke's frame follows its own animation age, clamped to life, across the whole
			// sprite list.
			setSprite(sprites.get(Math.min(age - delay, life), life));
		}
	}

	private float size(float t, float time) {
		return switch (curve) {
			case 6 -> 0.15f + 0.85f * (1 - (1 - t) * (1 - t) * (1 - t));
			// Overshoots to 1.15 at t = 0.12, then settles to 1 by t = 0.32.
			case 4 -> t < 0.12f ? 1.15f * (t / 0.12f)
					: 1.15f - 0.15f * Math.min(1f, (t - 0.12f) / 0.2f);
			// Uses raw time rather than t, so the 12% pulse keeps its pace whatever the life.
			case 3 -> 1f + 0.12f * Mth.sin(time * 0.45f + phase);
			case 2 -> 1f - t;
			case 1 -> 0.2f + 0.8f * (1 - (1 - t) * (1 - t));
			case 7 -> t;
			case K_FLARE -> 0.55f + 0.45f * Math.min(1f, t / 0.15f);
			case K_SLASH -> 0.7f + 0.3f * (1 - (1 - t) * (1 - t));
			case K_SMOKE -> 0.7f + 0.8f * t;
			// Peaks near t = 0.45, reaches 0 at t = 1 / 1.1 (about 0.91) and stays at 0. The
			// max(0, ...) keeps pow away from negative bases.
			case K_GLINT -> (float) Math.pow(Math.max(0, Mth.sin((float) Math.PI * Math.min(1f, t * 1.1f))), 0.7);
			case K_OPEN -> t < 0.1f ? 0.6f + 0.4f * (1 - (1 - t / 0.1f) * (1 - t / 0.1f)) : 1f;
			default -> 1f;
		};
	}

	private float bright(float t, float time) {
		return switch (fade) {
			case 1 -> 1f - t;
			case 2 -> t < 0.7f ? 1f : (1f - t) / 0.3f;
			case 3 -> Math.min(1f, t / 0.12f) * Math.min(1f, (1f - t) / 0.3f);
			case 4 -> (0.55f + 0.45f * Mth.sin(time * 2.3f + phase) * Mth.cos(time * 0.9f)) * Mth.sqrt(1f - t);
			case 5 -> Math.min(1f, t / 0.1f);
			case F_RING -> (1f - t) * (1f - t);
			case F_FLARE -> t < 0.15f ? 1f : (1f - t) / 0.85f;
			case F_SPARK -> 1f - t * t;
			// The phase depends on half, so embers of different sizes flicker out of step.
			case F_EMBER -> Math.min(1f, (1f - t) * 1.5f) * (0.65f + 0.35f * Mth.sin(time * 0.9f + half * 80f));
			// Rises over the first sixth of the life and never exceeds 0.55.
			case F_SMOKE -> 0.55f * (1f - t) * Math.min(1f, t * 6f);
			case F_SHARD -> t > 0.8f ? (1f - t) / 0.2f : 1f;
			case F_GLINT -> 1f - t * t * t;
			case F_SHOCK -> (float) Math.pow(1f - t, 1.5);
			case F_SCORCH -> 0.85f * (t < 0.6f ? 1f : (1f - t) / 0.4f);
			default -> 1f;
		};
	}

	/** False during the warm-up, otherwise frustum-tested. */
	boolean visible(Frustum frustum) {
		if (age < delay)
			return false;
		// The margin covers the size curves' overshoot above 1. Mode 6 boxes the span from the
		// position, and mode 5 adds the trail length speed * stretch.
		double r = half * 1.3 + 0.25;
		if (mode == 6)
			return frustum.isVisible(
					new AABB(x, y, z, x + sx, y + sy, z + sz).inflate(r));
		if (mode == 5)
			r += Math.sqrt(xd * xd + yd * yd + zd * zd) * stretch;
		return frustum.isVisible(new AABB(x - r, y - r, z - r, x + r, y + r, z + r));
	}

	@Override
	public void extract(QuadParticleRenderState submittable, Camera camera, float tickProgress) {
		if (age < delay)
			return;
		float time = (age - delay) + tickProgress;
		float t = Mth.clamp(time / life, 0f, 1f);

		float b = Mth.clamp(bright(t, time), 0f, 1f);
		// Below about 1/255, nothing visible would be drawn.
		if (b <= 0.004f)
			return;

		Vec3 cam = camera.position();
		float px = (float) (Mth.lerp(tickProgress, xo, x) - cam.x);
		float py = (float) (Mth.lerp(tickProgress, yo, y) - cam.y);
		float pz = (float) (Mth.lerp(tickProgress, zo, z) - cam.z);

		float c = size(t, time);
		float size = half * c;

		// Near the camera: smoke fades out, shards and debris are skipped when
		// very close and otherwise capped in size relative to the distance.
		if (kind == VfxParticles.Kind.SMOKE || kind == VfxParticles.Kind.SHARD
				|| kind == VfxParticles.Kind.DEBRIS) {
			float dist = Mth.sqrt(px * px + py * py + pz * pz);
			if (kind == VfxParticles.Kind.SMOKE) {
				// Smoke is invisible within 0.3 of the camera and reaches full brightness at 1.1 +
				// size. With size 0.5, that is at 1.6.
				b *= Mth.clamp((dist - 0.3f) / (0.8f + size), 0f, 1f);
				if (b <= 0.004f)
					return;
			} else if (dist < 0.3f) {
				return;
			} else {
				// Caps the size at 7% of the distance. At distance 2, no more than 0.14.
				size = Math.min(size, dist * 0.07f);
			}
		}

		float r = r0, g = g0, bl = b0;
		if (shift) {
			// The colour reaches color2 at 60% of the life and holds it after that.
			float k = Math.min(1f, t / 0.6f);
			r = Mth.lerp(k, r0, r1);
			g = Mth.lerp(k, g0, g1);
			bl = Mth.lerp(k, b0, b1);
		}

		// Plain kinds fade through alpha; additive glow scales the colour at
		// full alpha; the non-additive glow fallback normalises the colour and
		// fades through alpha.
		int color;
		if (!kind.glow) {
			color = ARGB.colorFromFloat(b, r, g, bl);
		} else if (additive) {
			color = ARGB.colorFromFloat(1f, r * b, g * b, bl * b);
		} else {
			// Rescales so the brightest channel is 1 and moves that channel's level into alpha.
			// The guard below avoids dividing by a near-zero channel.
			float m = Math.max(r, Math.max(g, bl));
			if (m < 0.004f)
				return;
			color = ARGB.colorFromFloat(b * Math.min(1f, m), r / m, g / m, bl / m);
		}
		int light = getLightCoords(tickProgress);

		float ang = Mth.lerp(tickProgress, oRoll, roll);
		Quaternionf q = this.q;
		if (kind == VfxParticles.Kind.SHARD && mode == 1) {
			// Tumbling shard: the quad's width follows the turn angle, the
			// back side flips V.
			float across = Mth.cos(Mth.lerp(tickProgress, oTurn, turn));
			q.set(camera.rotation());
			if (ang != 0f)
				q.rotateZ(ang);
			// The width never drops below a quarter, so the edge-on shard never collapses to a
			// line.
			quad(submittable, q, px, py, pz, size, size * Math.max(0.25f, Math.abs(across)),
					color, light, false, across < 0f);
			return;
		}

		switch (mode) {
			case 2 -> {
				// Flat on the ground, turned by yaw and roll.
				q.rotationY((float) Math.PI - yawDeg * Mth.DEG_TO_RAD - ang).rotateX(-(float) Math.PI / 2);
				quad(submittable, q, px, py, pz, size, size, color, light, true);
			}
			case 3 -> {
				// Facing the direction given by yaw and pitch.
				facing(q, yawDeg, pitchDeg);
				if (ang != 0f)
					q.rotateZ(ang);
				quad(submittable, q, px, py, pz, size, size, color, light, true);
			}
			case 4 -> {
				// Lying in the plane given by yaw, pitch and roll.
				plane(q, yawDeg, pitchDeg, planeRoll);
				if (ang != 0f)
					q.rotateZ(ang);
				quad(submittable, q, px, py, pz, size, size, color, light, true);
			}
			case 5 -> {
				// Strip stretched along the velocity, trailing behind the particle.
				float speed = (float) Math.sqrt(xd * xd + yd * yd + zd * zd);
				if (speed < 0.001f) {
					faceCamera(submittable, camera, px, py, pz, size, ang, color, light);
					break;
				}
				Vector3f axis = new Vector3f((float) xd, (float) yd, (float) zd).div(speed);
				float halfLen = size + speed * stretch * 0.5f;
				float back = halfLen - size;
				float cx = px - axis.x * back, cy = py - axis.y * back, cz = pz - axis.z * back;
				alongAxis(q, axis, cx, cy, cz);
				quad(submittable, q, cx, cy, cz, halfLen, size, color, light, false);
			}
			case 6 -> {
				// Fixed strip from the particle position along the span,
				// optionally lying flat.
				float len = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
				if (len < 0.001f) {
					faceCamera(submittable, camera, px, py, pz, half, ang, color, light);
					break;
				}
				Vector3f axis = new Vector3f((float) sx, (float) sy, (float) sz).div(len);
				// The length follows the size curve, and the width stays at half. The strip grows
				// from the particle position toward the end of the span.
				float halfLen = len * c * 0.5f;
				float cx = px + axis.x * halfLen, cy = py + axis.y * halfLen, cz = pz + axis.z * halfLen;
				if (lie && lying(q, axis))
					quad(submittable, q, cx, cy, cz, halfLen, half, color, light, true);
				else {
					alongAxis(q, axis, cx, cy, cz);
					quad(submittable, q, cx, cy, cz, halfLen, half, color, light, false);
				}
			}
			case 7 -> {
				// Faces the camera around the vertical axis only.
				Quaternionf cr = camera.rotation();
				if (cr.y * cr.y + cr.w * cr.w < 1e-6f) {
					// No usable yaw component: fall back to the full camera rotation.
					q.set(cr);
				} else {
					// Keeping only the y and w parts gives the camera's yaw alone. A near-zero
					// result would not normalise, hence the guard.
					q.set(0f, cr.y, 0f, cr.w).normalize();
				}
				if (ang != 0f)
					q.rotateZ(ang);
				quad(submittable, q, px, py, pz, size, size, color, light, false);
			}
			case 8 -> {
				// Tilted slash sheet turned by yaw.
				q.rotationY(-yawDeg * Mth.DEG_TO_RAD).rotateX(-1.2207963f);
				quad(submittable, q, px, py, pz, size, size, color, light, true);
			}
			default -> faceCamera(submittable, camera, px, py, pz, size, ang, color, light);
		}
	}

	private void faceCamera(QuadParticleRenderState state, Camera camera,
			float x, float y, float z, float size, float ang, int color, int light) {
		q.set(camera.rotation());
		if (ang != 0f)
			q.rotateZ(ang);
		quad(state, q, x, y, z, size, size, color, light, false);
	}

	private void quad(QuadParticleRenderState state, Quaternionf q,
			float x, float y, float z, float halfLen, float halfWid,
			int color, int light, boolean twoSided) {
		quad(state, q, x, y, z, halfLen, halfWid, color, light, twoSided, false);
	}

	private void quad(QuadParticleRenderState state, Quaternionf q,
			float x, float y, float z, float halfLen, float halfWid,
			int color, int light, boolean twoSided, boolean flip) {
		// Skip degenerate quads; this also keeps the aspect ratio below finite.
		if (halfLen <= 0.0001f || halfWid <= 0.0001f)
			return;
		boolean flipU = mirror;
		// Two-sided quads on the plain translucent layer are turned toward the
		// camera, mirroring U so the image reads the same way.
		if (twoSided && !additive && !soft) {
			Vector3f n = q.transform(new Vector3f(0f, 0f, 1f));
			// Positions are camera-relative, so -x, -y, -z points at the camera. A normal facing
			// away is turned half a turn about Y.
			if (n.x * -x + n.y * -y + n.z * -z < 0f) {
				q.rotateY((float) Math.PI);
				flipU = !flipU;
			}
		}
		// The quaternion is scaled by k so its squared length equals halfLen / halfWid, with
		// halfWid passed as the size; for example, halfLen 0.8 and halfWid 0.2 give k = 2.
		float k = (float) Math.sqrt(halfLen / halfWid);
		float u0 = getU0(), u1 = getU1();
		if (flipU) {
			float s = u0;
			u0 = u1;
			u1 = s;
		}
		float v0 = flip ? getV1() : getV0();
		float v1 = flip ? getV0() : getV1();
		state.add(getLayer(), x, y, z, q.x * k, q.y * k, q.z * k, q.w * k,
				halfWid, u0, u1, v0, v1, color, light);
	}

	/** X along the axis, the quad's face turned toward the camera. */
	private static void alongAxis(Quaternionf q, Vector3f axis, float cx, float cy, float cz) {
		// toCam x axis is perpendicular to both the strip and the view line. When the camera looks
		// straight down the axis, the cross product vanishes, so world up is used instead, or
		// world X if the axis is nearly vertical. z = axis x y is the part of toCam across the
		// axis, so the face points at the camera.
		Vector3f toCam = new Vector3f(-cx, -cy, -cz);
		Vector3f y = new Vector3f(toCam).cross(axis);
		if (y.lengthSquared() < 1e-6f)
			y.set(Math.abs(axis.y) < 0.9f ? 0f : 1f, Math.abs(axis.y) < 0.9f ? 1f : 0f, 0f).cross(axis);
		y.normalize();
		Vector3f z = new Vector3f(axis).cross(y);
		basis(q, axis, y, z);
	}

	/**
	 * Lays the strip flat: X along the axis, the normal as close to vertical
	 * as possible. Returns false when the axis is (nearly) vertical.
	 */
	private static boolean lying(Quaternionf q, Vector3f axis) {
		// Removes the axis component from world up (up - axis * axis.y). This leaves nothing for a
		// vertical axis, and the caller then falls back to alongAxis.
		Vector3f n = new Vector3f(-axis.x * axis.y, 1f - axis.y * axis.y, -axis.z * axis.y);
		if (n.lengthSquared() < 1e-4f)
			return false;
		n.normalize();
		Vector3f y = new Vector3f(n).cross(axis);
		basis(q, axis, y, n);
		return true;
	}

	/** Normal from yaw and pitch, the quad kept as upright as possible. */
	private static void facing(Quaternionf q, float yawDeg, float pitchDeg) {
		float yr = yawDeg * Mth.DEG_TO_RAD, pr = pitchDeg * Mth.DEG_TO_RAD;
		float cp = Mth.cos(pr);
		Vector3f n = new Vector3f(-Mth.sin(yr) * cp, -Mth.sin(pr), Mth.cos(yr) * cp);
		// Same projection of world up off the normal. When the pitch is near plus or minus 90 the
		// normal is vertical, so the horizontal yaw direction serves as up.
		Vector3f y = new Vector3f(-n.x * n.y, 1f - n.y * n.y, -n.z * n.y);
		if (y.lengthSquared() < 1e-4f)
			y.set(-Mth.sin(yr), 0f, Mth.cos(yr));
		y.normalize();
		Vector3f x = new Vector3f(y).cross(n);
		basis(q, x, y, n);
	}

	/**
	 * Quad lying in the plane containing the yaw/pitch direction, its X axis
	 * rotated from the sideways direction by the roll.
	 */
	private static void plane(Quaternionf q, float yawDeg, float pitchDeg, float rollDeg) {
		float yr = yawDeg * Mth.DEG_TO_RAD, pr = pitchDeg * Mth.DEG_TO_RAD;
		float cp = Mth.cos(pr);
		Vector3f f = new Vector3f(-Mth.sin(yr) * cp, -Mth.sin(pr), Mth.cos(yr) * cp); // forward
		Vector3f right = new Vector3f(-Mth.cos(yr), 0f, -Mth.sin(yr));                // sideways
		Vector3f up = new Vector3f(right).cross(f);
		float rr = rollDeg * Mth.DEG_TO_RAD;
		Vector3f x = right.mul(Mth.cos(rr)).add(up.mul(Mth.sin(rr))).normalize();
		Vector3f n = new Vector3f(x).cross(f);
		basis(q, x, f, n);
	}

	/**
	 * setFromNormalized needs orthonormal columns. Every caller passes unit vectors that are
	 * mutually perpendicular.
	 */
	private static void basis(Quaternionf q, Vector3f x, Vector3f y, Vector3f z) {
		q.setFromNormalized(new Matrix3f(x, y, z));
	}

	@Override
	public ParticleRenderType getGroup() {
		return GROUP;
	}

	@Override
	protected Layer getLayer() {
		if (additive)
			return VfxLayers.additive();
		return soft ? VfxLayers.soft() : Layer.TRANSLUCENT;
	}

	// Glow kinds render at full brightness.
	@Override
	protected int getLightCoords(float tint) {
		return kind.glow ? 15728880 : super.getLightCoords(tint);
	}
}
