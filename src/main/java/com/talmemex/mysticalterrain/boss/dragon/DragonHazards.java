/*
 * Runs the passive hazards of the dragon fight through one entry point, tick(level, portal,
 * fightActive), which the hub calls once per tick. Pulses start only in fight phase 0, and rifts
 * open on a countdown only in phase 2 and later. The edge runs between startEdge and stopEdge, and
 * meteors and shrouds are queued by outside calls to meteor and shroud. Each hazard keeps a list
 * of pending entries that it removes once they fire or expire. The crystal list is re-fetched
 * every 20 ticks and is shared by the pulses and crystals(). clear() drops every pending entry and
 * lifts shroud invulnerability.
 */
package com.talmemex.mysticalterrain.boss.dragon;

import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

/**
 * Passive battlefield hazards of the dragon fight: the closing void edge,
 * crystal pulses, void rifts, meteor falls and crystal shrouds. Each is
 * ticked from the hub and times itself off dragon.tickCount.
 */
final class DragonHazards {
  private final DragonRework dr;
  /**
   * Stays empty until the first refresh on a tick that is a multiple of 20.
   */
  private List<EndCrystal> crystals = List.of();

  DragonHazards(DragonRework dr) {
    this.dr = dr;
  }

  List<EndCrystal> crystals() {
    return crystals;
  }

  /** Re-fetch the pillar crystals. */
  void refreshCrystals(ServerLevel level) {
    crystals = DragonFx.spikeCrystals(level);
  }

  // ---------------------------------------------------------------------
  // SPIKE CRYSTAL PULSE: each pillar crystal charges for a beat (telegraph
  // circle + inward gather), then sends a knockback nova. Staggered so the
  // crystals do not all fire at once.
  // ---------------------------------------------------------------------

  private final List<Pulse> pulses = new ArrayList<>();

  /**
   * The at field is the tick the nova fires, WINDUP ticks after the telegraph starts.
   */
  private record Pulse(EndCrystal crystal, int at) {
  }

  /** Stagger cadence so crystals never pulse in unison (ticks per crystal). */
  private static final int STAGGER = 16;
  /**
   * Each crystal fires once per CYCLE, and its list index sets its offset. Crystals whose indices
   * differ by 10 share a slot, because 10 * 16 = 160.
   */
  private static final int CYCLE = 160;
  private static final int WINDUP = 20;

  private void startPulses(ServerLevel level, int tick) {
    for (int i = 0; i < crystals.size(); i++) {
      EndCrystal c = crystals.get(i);
      if (c.isRemoved()) continue;
      // Crystal i starts when (tick + 16i) % 160 == 0. Crystal 0 starts at tick 160, crystal 1 at
      // 144 and crystal 2 at 128.
      if ((tick + i * STAGGER) % CYCLE != 0) continue;
      Vfx.gather(level, c.position().add(0, 1.0, 0), DragonFx.V, 6.0, 16);
      Vfx.telegraphCircle(level, c.position(), 6.0, WINDUP, DragonFx.V);
      pulses.add(new Pulse(c, tick + WINDUP));
    }
  }

  private void tickPulses(ServerLevel level, int tick) {
    for (Iterator<Pulse> it = pulses.iterator(); it.hasNext(); ) {
      Pulse p = it.next();
      // A pending pulse is kept until its tick even if its crystal is gone. At that tick a removed
      // crystal's pulse is dropped without firing.
      if (tick < p.at() || p.crystal().isRemoved()) {
        if (tick >= p.at()) it.remove();
        continue;
      }
      // Removed before the nova so that each pulse fires only once.
      it.remove();
      Vec3 at = p.crystal().position();
      Vfx.nova(level, at.add(0, 1.0, 0), DragonFx.V, 6.0);
      for (ServerPlayer sp : DragonFx.players(level, at, 6.0)) {
        DragonFx.hurt(level, dr.dragon(), sp, dr.dmg(4), true);
        Vec3 out = DragonFx.away(at, sp.position());
        // The push is horizontal away from the crystal, with a fixed 0.35 upward lift.
        DragonFx.launch(sp, new Vec3(out.x, 0.35, out.z));
      }
    }
  }

  // ---------------------------------------------------------------------
  // VOID RIFT: a telegraphed vortex opens near the engaged players, pulls
  // those inside toward its center and burns them every second until it
  // collapses.
  // ---------------------------------------------------------------------

  private static final class Rift {
    final Vec3 at;
    final int open;       // tick the vortex opens (pull and burn begin)
    final int collapse;   // tick the rift closes
    /**
     * Makes the opening vortex and sound play once, and gates the pull and burn that follow.
     */
    boolean opened;

    Rift(Vec3 at, int open, int collapse) {
      this.at = at;
      this.open = open;
      this.collapse = collapse;
    }
  }

  private final List<Rift> rifts = new ArrayList<>();
  /**
   * Counts down only on ticks when the fight is active and in phase 2 or later, so the first set
   * comes 440 such ticks in.
   */
  private int nextRifts = 440;

  /** Opens a set of rifts; the next set follows in 20-24s. */
  void openRifts(ServerLevel level, Vec3 portal) {
    RandomSource r = dr.dragon().getRandom();
    // nextInt(81) gives 0 to 80, so the next set comes after 400 to 480 ticks.
    nextRifts = 400 + r.nextInt(81);
    List<ServerPlayer> engaged = dr.engaged();
    // One engaged player gives 2 rifts, three give 4, and five or more are capped at 5. With no
    // players, max(0, -1) is 0, which still gives 2.
    int want = Math.min(5, 2 + Math.max(0, engaged.size() - 1));
    List<Vec3> spots = new ArrayList<>();
    // Gives at most want * 4 attempts, so rejected spots can leave fewer rifts than wanted.
    for (int tries = 0; tries < want * 4 && spots.size() < want; tries++) {
      Vec3 base;
      if (!engaged.isEmpty()) {
        // Players are picked round-robin. Each player's first try uses their predicted position,
        // and later tries scatter 6 to 14 blocks around them.
        ServerPlayer sp = engaged.get(tries % engaged.size());
        if (tries < engaged.size()) {
          base = DragonRework.predict(sp, 30);   // first pick per player lands where they're going
        } else {
          double ang = r.nextDouble() * Math.PI * 2;
          double rr = 6 + r.nextDouble() * 8;
          base = sp.position().add(Math.cos(ang) * rr, 0, Math.sin(ang) * rr);
        }
      } else {
        double ang = r.nextDouble() * Math.PI * 2;
        double rr = 8 + r.nextDouble() * 22;
        base = portal.add(Math.cos(ang) * rr, 0, Math.sin(ang) * rr);
      }
      // Probes from 3 blocks up. Spots with no ground, or more than 120 blocks flat from the
      // portal, are skipped.
      Vec3 grounded = DragonFx.groundBelow(level, base.add(0, 3, 0));
      if (grounded == null || DragonFx.flatDist(grounded, portal) > 120) continue;
      boolean tooClose = false;
      // Rejects any spot within 8 blocks of one already accepted.
      for (Vec3 s : spots) if (s.distanceTo(grounded) < 8) tooClose = true;
      if (!tooClose) spots.add(grounded);
    }
    int tick = dr.dragon().tickCount;
    for (Vec3 spot : spots) {
      Vfx.telegraphCircle(level, spot, 3.0, 30, DragonFx.V);
      // The rift opens when the 30-tick telegraph ends and stays open 140 ticks, the same length
      // as the vortex effect.
      rifts.add(new Rift(spot, tick + 30, tick + 170));
    }
  }

  private void tickRifts(ServerLevel level, int tick) {
    for (Iterator<Rift> it = rifts.iterator(); it.hasNext(); ) {
      Rift rift = it.next();
      if (!rift.opened && tick >= rift.open) {
        rift.opened = true;
        Vfx.vortex(level, rift.at.add(0, 0.1, 0), 3.5, 5.0, DragonFx.V, 140);
        DragonFx.sound(level, rift.at, "void_fissure.hit", 3.0f, 0.7f);
      }
      if (rift.opened) {
        // Counted from the open tick, so the first burn lands on the opening tick and then every
        // 20 ticks.
        boolean burst = (tick - rift.open) % 20 == 0;
        for (ServerPlayer sp : DragonFx.players(level, rift.at, 5.0)) {
          double dy = sp.getY() - rift.at.y;
          // Keeps only players inside a cylinder of radius 3.5 that reaches from 1 block below the
          // centre to 5 above.
          if (DragonFx.flatDist(sp.position(), rift.at) > 3.5 || dy < -1.0 || dy > 5)
            continue;
          Vec3 in = DragonFx.flat(rift.at.subtract(sp.position()));
          // Skips the pull within 0.2 blocks of the centre, where normalizing a near-zero vector
          // would be unstable.
          if (in.lengthSqr() > 0.04) DragonFx.nudge(sp, in.normalize().scale(0.05));
          if (burst) DragonFx.hurt(level, dr.dragon(), sp, dr.dmg(2), true);
        }
      }
      // Checked after the pull and burn, so the collapse tick still applies them. At tick 170
      // after opening, 140 % 20 == 0, so a final burn lands.
      if (tick >= rift.collapse) {
        Vfx.nova(level, rift.at.add(0, 0.5, 0), DragonFx.V, 3.5);
        it.remove();
      }
    }
  }

  // ---------------------------------------------------------------------
  // THE CLOSING VOID: the edge shrinks toward the portal; players outside
  // it take damage and darkness.
  // ---------------------------------------------------------------------

  private static final int FULL = 1200;   // 60s from full radius to floor
  /**
   * The edge radius shrinks from OUTER to INNER over FULL ticks.
   */
  private static final double INNER = 30;
  private static final double OUTER = 50;

  private boolean edge;
  private int edgeTicks;
  private final Set<UUID> warned = new HashSet<>();

  /**
   * Restarts from the full radius only when the edge is off. A repeat call while it runs keeps its
   * progress.
   */
  void startEdge() {
    if (!edge) {
      edge = true;
      edgeTicks = 0;
      warned.clear();
    }
  }

  void stopEdge() {
    // Leaves edgeTicks and warned as they are, and the next startEdge resets them.
    edge = false;
  }

  boolean edgeOn() {
    return edge;
  }

  double edgeRadius() {
    // At 600 ticks, t = 0.5 and the radius is 40. From 1200 ticks on it stays 30.
    double t = Math.min(edgeTicks, FULL) / (double) FULL;
    return OUTER - (OUTER - INNER) * t;
  }

  private void tickEdge(ServerLevel level, Vec3 portal) {
    edgeTicks++;
    double radius = edgeRadius();
    if (edgeTicks % 10 == 0) {
      // Draws 24 of the 48 ring points each half second, switching between even and odd points.
      int offset = (edgeTicks / 10) % 2;   // alternate halves of the ring every 0.5s
      for (int i = offset; i < 48; i += 2) {
        double ang = (i / 48.0) * Math.PI * 2;
        double x = portal.x + Math.cos(ang) * radius;
        double z = portal.z + Math.sin(ang) * radius;
        Vec3 g = DragonFx.ground(level, x, z);
        // Falls back to the portal height where no ground is found.
        double y = g != null ? g.y : portal.y;
        Vfx.smoke(level, new Vec3(x, y + 0.6, z), 0x0A0A0A, 3, 0.5, 2.4);
        if (i % 3 == 0) {
          level.sendParticles(ParticleTypes.END_ROD, x, y + 0.8, z, 2, 0.3, 1.2, 0.3, 0.02);
        }
      }
    }
    // Damage and darkness come once every 20 edge ticks.
    if (edgeTicks % 20 != 0) return;
    EnderDragon dragon = dr.dragon();
    for (ServerPlayer sp : level.players()) {
      if (!sp.isAlive() || sp.isSpectator() || sp.isCreative()) continue;
      double d = DragonFx.flatDist(sp.position(), portal);
      if (d <= radius || d > 200) continue;   // players beyond 200 are left alone
      DragonFx.hurt(level, dragon, sp, dr.dmg(3), true);
      sp.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, false, false),
          dragon);
      // Set.add is true only on a player's first hit since the last startEdge, so each player is
      // warned once.
      if (warned.add(sp.getUUID())) {
        sp.sendOverlayMessage(Component.translatableWithFallback(
            "message.mysticalterrain.dragon.edge", "The void closes in"));
      }
    }
  }

  // ---------------------------------------------------------------------
  // METEOR FALL: a telegraphed meteor falls from high above onto the
  // aimed point and bursts on impact.
  // ---------------------------------------------------------------------

  private static final class Meteor {
    final Vec3 from;
    final Vec3 to;
    final boolean big;
    int age;

    Meteor(Vec3 from, Vec3 to, boolean big) {
      this.from = from;
      this.to = to;
      this.big = big;
    }
  }

  private final List<Meteor> meteors = new ArrayList<>();

  void meteor(ServerLevel level, Vec3 to, boolean big) {
    RandomSource r = dr.dragon().getRandom();
    // Starts 30 blocks above the target, offset up to 6 blocks on each horizontal axis.
    Vec3 from = to.add((r.nextDouble() * 2 - 1) * 6, 30, (r.nextDouble() * 2 - 1) * 6);
    Vfx.telegraphCircle(level, to, big ? 5.0 : 3.5, 20, DragonFx.V);
    meteors.add(new Meteor(from, to, big));
  }

  private void tickMeteors(ServerLevel level) {
    for (Iterator<Meteor> it = meteors.iterator(); it.hasNext(); ) {
      Meteor m = it.next();
      m.age++;
      // One twentieth of the path per tick. At age 20, from + vel * 20 equals to.
      Vec3 vel = m.to.subtract(m.from).scale(0.05);   // 20 ticks to fall
      Vec3 at = m.from.add(vel.scale(m.age));
      Vfx.meteorTrail(level, at, vel, DragonFx.V);
      if (m.age % 3 == 0) Vfx.flare(level, at, 0xFFFFFF, m.big ? 2.4 : 1.6, 4);
      // Lands at age 20, when the 20-tick telegraph ends.
      if (m.age < 20) continue;
      it.remove();
      impact(level, m);
    }
  }

  private void impact(ServerLevel level, Meteor m) {
    double radius = m.big ? 5.0 : 3.5;
    float base = m.big ? 18 : 12;
    EnderDragon dragon = dr.dragon();
    Vfx.heavyImpact(level, m.to, DragonFx.V, m.big ? 1.8 : 1.2);
    // Queries a wider sphere, then keeps only players within the flat radius and 4 blocks
    // vertically.
    for (ServerPlayer sp : DragonFx.players(level, m.to, radius + 2)) {
      double d = DragonFx.flatDist(sp.position(), m.to);
      if (d > radius || Math.abs(sp.getY() - m.to.y) > 4) continue;
      // Damage scales from full at the centre to half at the rim. A big meteor at d = 2.5 deals
      // dmg(18) * 0.75.
      DragonFx.hurt(level, dragon, sp, dr.dmg(base) * (float) (1 - 0.5 * d / radius),
          false);
      Vec3 away = DragonFx.away(m.to, sp.position());
      DragonFx.launch(sp, new Vec3(away.x * 0.8, 0.4, away.z * 0.8));
    }
    // Leaves a burning pool only from phase 2 onward.
    if (dr.fightPhase() >= 2) {
      // burning crater in phase 2+
      DragonFx.pool(level, dragon, m.to, m.big ? 3.5f : 2.5f, 100);
    }
    DragonFx.sound(level, m.to, m.big ? "slam.hit" : "fireball.hit", m.big ? 6.0f : 3.0f,
        0.85f + dragon.getRandom().nextFloat() * 0.3f);
  }

  // ---------------------------------------------------------------------
  // CRYSTAL ARMOR SHROUD: the crystal wears a bubble and is invulnerable
  // for the given time; it shatters outward when the shroud ends.
  // ---------------------------------------------------------------------

  private record Shroud(EndCrystal crystal, int until) {
  }

  private final List<Shroud> shrouds = new ArrayList<>();

  void shroud(ServerLevel level, EndCrystal crystal, int ticks) {
    crystal.setPermanentlyInvulnerable(true);
    Vfx.shieldBubble(level, crystal.position().add(0, 1.0, 0), 1.8, DragonFx.V, ticks);
    // The deadline is an absolute dragon tick.
    shrouds.add(new Shroud(crystal, dr.dragon().tickCount + ticks));
  }

  private void tickShrouds(ServerLevel level, int tick) {
    for (Iterator<Shroud> it = shrouds.iterator(); it.hasNext(); ) {
      Shroud s = it.next();
      // The shroud ends at its deadline or early if the crystal is gone. Shards appear only for a
      // crystal still in the world.
      if (tick < s.until() && !s.crystal().isRemoved()) continue;
      s.crystal().setPermanentlyInvulnerable(false);
      if (!s.crystal().isRemoved()) {
        Vfx.shards(level, s.crystal().position().add(0, 1.0, 0), 0xFFFFFF, 12, 0.4);
      }
      it.remove();
    }
  }

  /** Drops all hazards and lifts the shrouded crystals' invulnerability. */
  void clear() {
    // Lifts invulnerability before the list is dropped, so no crystal stays locked.
    for (Shroud s : shrouds) s.crystal().setPermanentlyInvulnerable(false);
    shrouds.clear();
    pulses.clear();
    rifts.clear();
    meteors.clear();
    edge = false;
  }

  /** One hub tick's work: refresh crystals, pulses, rifts, meteors, the edge, shrouds. */
  void tick(ServerLevel level, Vec3 portal, boolean fightActive) {
    EnderDragon dragon = dr.dragon();
    int tick = dragon.tickCount;
    // Crystals are re-fetched every 20 ticks, so pulse indices can shift when the list changes.
    if (tick % 20 == 0) refreshCrystals(level);
    // New pulses start only in phase 0, but tickPulses below still resolves pending ones in any
    // phase.
    if (fightActive && dr.fightPhase() == 0) startPulses(level, tick);
    tickPulses(level, tick);
    if (fightActive && dr.fightPhase() >= 2) {
      nextRifts--;
      // openRifts resets nextRifts itself.
      if (nextRifts <= 0) openRifts(level, portal);
    }
    tickRifts(level, tick);
    tickMeteors(level);
    // The edge runs whenever it is on, whatever fightActive is.
    if (edge) tickEdge(level, portal);
    tickShrouds(level, tick);
  }
}
