package com.talmemex.mysticalterrain.boss.dragon;

import org.jspecify.annotations.Nullable;

/**
 * The dragon's move table: each move's animation name, its state value, where
 * it is used, its length, its telegraph window, its pick weight, its cooldowns
 * per phase and its hit frames. hits/teleFrom are in ticks from the move's
 * start; teleTo is exclusive.
 */
public enum DragonMove {
  /**
   * Arguments: anim, state, where, length, teleFrom, teleTo, weight, per-phase cooldowns, then the
   * hit ticks.
   */
  FIREBALL("fireball",9,Where.VANILLA,20,-1,-1,0,off(),4),
  STRAFE_BREATH("strafe_breath",10,Where.AIR,60,0,16,10,cd(30,22,16,16),16,24,32,40,48),
  RAKE_DIVE("rake_dive",11,Where.AIR,40,4,20,12,cd(16,12,9,9),20),
  ROAR("roar",6,Where.AIR,48,0,12,4,cd(20,15,12,12),12),
  TALON_RAPTURE("talon_rapture",12,Where.AIR,80,2,20,8,cd(-1,35,28,22),20,64),
  WING_WARD("wing_ward",13,Where.HOVER,50,0,8,3,cd(30,30,25,20),8),
  VOID_BEAM("void_beam",14,Where.HOVER,70,0,30,8,cd(-1,24,18,14),30,38,46,54,62),
  GRAVITY_WELL("gravity_well",15,Where.HOVER,80,10,32,2,cd(-1,30,24,20),32,44,56,68),
  METEOR_RAIN("meteor_rain",16,Where.HOVER,100,0,30,6,cd(-1,45,36,30),30,40,50,60,70,80),
  /**
   * No hit frames; it telegraphs for its whole 140-tick length.
   */
  CRYSTAL_RECALL("crystal_recall",3,Where.HOVER,140,0,140,5,cd(-1,60,50,-1)),
  SHATTERDIVE("shatterdive",17,Where.HOVER,50,0,50,6,cd(-1,-1,60,40),48),
  DIVE("dive",8,Where.CHAIN,80,0,80,0,off()),
  SLAM("slam",5,Where.CHAIN,40,-1,-1,0,off(),2),
  OBLIVION_NOVA("oblivion_nova",18,Where.HOVER,120,10,96,8,cd(-1,-1,-1,50),96),
  /**
   * BREATH and PERCH_ROAR share state 0, so byState never returns them.
   */
  BREATH("breath",0,Where.VANILLA,200,0,10,0,off(),10),
  PERCH_ROAR("perch_roar",0,Where.VANILLA,40,0,15,0,off(),15),
  // perch moves
  BREATH_SWEEP("breath_sweep",2,Where.PERCH,60,0,16,10,cd(24,18,14,12),16,24,32,40,48),
  TAIL_SWEEP("tail_sweep",19,Where.PERCH,44,0,21,2,cd(14,11,9,8),21),
  RENDING_BITE("rending_bite",20,Where.PERCH,32,2,21,14,cd(8,6,5,4),10,21),
  VOID_FISSURE("void_fissure",21,Where.PERCH,40,14,28,8,cd(-1,16,12,10),14,28),
  WING_STORM("wing_storm",22,Where.PERCH,52,0,18,7,cd(-1,22,16,14),18,30,42),
  POUNCE("pounce",23,Where.PERCH,44,6,22,8,cd(-1,-1,20,15),22);

  public enum Where { AIR, HOVER, PERCH, CHAIN, VANILLA }

  public final String anim;          // animation name
  public final int state;            // state value; 0 = none
  public final Where where;
  public final int length;           // ticks
  public final int teleFrom;         // telegraph window start, or -1
  public final int teleTo;
  private final int weight;
  /** cooldown seconds at phases 0..3; negative = not available at that phase. */
  private final int[] cooldown;
  private final int[] hits;          // hit frame ticks

  private static int[] cd(int a, int b, int c, int d) {
    return new int[]{a, b, c, d};
  }

  private static int[] off() {
    return new int[]{-1, -1, -1, -1};
  }

  DragonMove(String anim, int state, Where where, int length, int teleFrom,
             int teleTo, int weight, int[] cooldown, int... hits) {
    this.anim = anim;
    this.state = state;
    this.where = where;
    this.length = length;
    this.teleFrom = teleFrom;
    this.teleTo = teleTo;
    this.weight = weight;
    this.cooldown = cooldown;
    this.hits = hits;
  }

  /** Available at this phase (cooldown present at the phase index). */
  public boolean available(int phase) {
    // The phase is clamped to 0..3; a phase of 5 reads the phase 3 column.
    return cooldown[Math.max(0, Math.min(3, phase))] >= 0;
  }

  /** Cooldown in ticks at this phase; -1 = not available. */
  public int cooldownTicks(int phase) {
    int s = cooldown[Math.max(0, Math.min(3, phase))];
    // Seconds times 20. ROAR in phase 1 gives 15 s, i.e. 300 ticks.
    return s < 0 ? -1 : s * 20;
  }

  /** Pick weight; meteor rain weighs more in later phases. */
  public int weight(int phase) {
    // From phase 2 on this replaces the table weight of 6.
    if (this == METEOR_RAIN) return phase >= 3 ? 10 : phase == 2 ? 8 : 6;
    return weight;
  }

  /** True when a hit frame lands on this tick. */
  public boolean hitAt(int tick) {
    for (int f : hits) if (f == tick) return true;
    return false;
  }

  public boolean telegraphing(int elapsed) {
    // teleTo is exclusive. RAKE_DIVE telegraphs on ticks 4 to 19; -1 means never.
    return teleFrom >= 0 && elapsed >= teleFrom && elapsed < teleTo;
  }

  /** Moves with super armor. */
  public boolean superArmor() {
    return this == METEOR_RAIN || this == SHATTERDIVE || this == DIVE
        || this == SLAM || this == OBLIVION_NOVA;
  }

  public boolean pickable() {
    // CHAIN and VANILLA moves are never picked on their own.
    return where == Where.AIR || where == Where.HOVER || where == Where.PERCH;
  }

  public static @Nullable DragonMove byAnim(String anim) {
    for (DragonMove m : ALL) if (m.anim.equals(anim)) return m;
    return null;
  }

  public static @Nullable DragonMove byState(int state) {
    // 0 means no move, so it is never matched.
    if (state == 0) return null;
    for (DragonMove m : ALL) if (m.state == state) return m;
    return null;
  }

  /**
   * Cached because values() returns a new array on each call.
   */
  private static final DragonMove[] ALL = values();
}
