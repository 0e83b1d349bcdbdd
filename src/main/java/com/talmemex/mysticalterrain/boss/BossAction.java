/*
 * Describes one boss move as a fluent builder: it records an animation name, a length and hit
 * moments, plus optional limits, tags, combos, movement windows and callbacks. Times are given in
 * seconds and stored as ticks at 20 per second, using Math.round. Each setter changes this
 * instance and returns it, so calls can be chained after of(). The accessors hand out a copy of
 * the hit ticks and read-only views of the tags, combos and advances. The callback and utility
 * fields stay null until set.
 */
package com.talmemex.mysticalterrain.boss;

import com.talmemex.mysticalterrain.boss.ai.BossContext;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

public final class BossAction {
    @FunctionalInterface
    public interface Hit {
        void hit(MysticalBoss boss, ServerLevel level, @Nullable LivingEntity target, int hitIndex);
    }

    @FunctionalInterface
    public interface Tick {
        void tick(MysticalBoss boss, ServerLevel level, @Nullable LivingEntity target, int animTicks);
    }

    @FunctionalInterface
    public interface Condition {
        boolean test(MysticalBoss boss, @Nullable LivingEntity target);
    }

    /**
     * Pairs a follow-up animation with a chance; the chance is stored without any range check.
     */
    public record Combo(String anim, float chance) {
    }

    /**
     * from and to are tick counts converted by advance(); speed is kept exactly as given.
     */
    public record Advance(int from, int to, double speed) {
    }

    public enum Tag {
        MELEE, RANGED, AOE, GAP_CLOSER, ANTI_AIR, GUARD_BREAK,
        PUNISH, DEFENSIVE, SUMMON, ULTIMATE, MOBILITY, BEHIND
    }

    @FunctionalInterface
    public interface Utility {
        float score(MysticalBoss boss, @Nullable LivingEntity target, BossContext context);
    }

    final String anim;
    final int length;
    final int[] hits;
    double minRange = 0;
    double maxRange = 5;
    int cooldown = 100;
    int minPhase = 0;
    /**
     * Integer.MAX_VALUE leaves the phase range with no practical upper limit.
     */
    int maxPhase = Integer.MAX_VALUE;
    int weight = 10;
    boolean track = true;
    boolean needsTarget = true;
    boolean superArmor = false;
    /**
     * A value of -1 means no telegraph window, and telegraphing() returns false while it holds.
     */
    int telegraphFrom = -1;
    int telegraphTo = -1;
    final java.util.Set<Tag> tags = java.util.EnumSet.noneOf(Tag.class);
    final java.util.List<Combo> combos = new java.util.ArrayList<>();
    final java.util.List<Advance> advances = new java.util.ArrayList<>();
    @Nullable
    Hit onHit;
    @Nullable
    Tick onTick;
    @Nullable
    Hit onStart;
    @Nullable
    Hit onEnd;
    @Nullable
    Condition condition;
    @Nullable
    Utility utility;

    /**
     * Each time becomes rounded ticks: for example, 1.25 s gives 25 and 0.33 s gives 6.6, which
     * rounds to 7.
     */
    private BossAction(String anim, double lengthSeconds, double... hitSeconds) {
        this.anim = anim;
        this.length = (int) Math.round(lengthSeconds * 20);
        this.hits = new int[hitSeconds.length];
        for (int i = 0; i < hitSeconds.length; i++) {
            hits[i] = (int) Math.round(hitSeconds[i] * 20);
        }
    }

    public static BossAction of(String anim, double lengthSeconds, double... hitSeconds) {
        return new BossAction(anim, lengthSeconds, hitSeconds);
    }

    public BossAction range(double min, double max) {
        this.minRange = min;
        this.maxRange = max;
        return this;
    }

    public BossAction cooldown(int ticks) {
        this.cooldown = ticks;
        return this;
    }

    public BossAction phase(int minPhase) {
        this.minPhase = minPhase;
        return this;
    }

    public BossAction maxPhase(int p) {
        this.maxPhase = p;
        return this;
    }

    public BossAction weight(int weight) {
        this.weight = weight;
        return this;
    }

    /**
     * Clearing track makes tracks() report false.
     */
    public BossAction lockFacing() {
        this.track = false;
        return this;
    }

    public BossAction anyTarget() {
        this.needsTarget = false;
        return this;
    }

    /**
     * Only one condition is kept; a second call replaces the first. hit, tick, start, end and
     * utility behave the same way.
     */
    public BossAction when(Condition condition) {
        this.condition = condition;
        return this;
    }

    public BossAction hit(Hit h) {
        this.onHit = h;
        return this;
    }

    public BossAction tick(Tick t) {
        this.onTick = t;
        return this;
    }

    public BossAction start(Hit s) {
        this.onStart = s;
        return this;
    }

    /**
     * Tags build up across calls, and the set collapses duplicates.
     */
    public BossAction tags(Tag... ts) {
        java.util.Collections.addAll(this.tags, ts);
        return this;
    }

    /**
     * Trims the string, then splits on runs of whitespace. For example, " melee  aoe " becomes
     * MELEE and AOE. An unknown name makes Tag.valueOf throw IllegalArgumentException. An empty
     * input splits to one empty token, which is skipped.
     */
    public BossAction tags(String spaceSeparated) {
        for (String s : spaceSeparated.trim().split("\\s+")) {
            if (!s.isEmpty()) {
                this.tags.add(Tag.valueOf(s.toUpperCase(java.util.Locale.ROOT)));
            }
        }
        return this;
    }

    /**
     * Combos are appended in call order, and repeated calls add more entries.
     */
    public BossAction combo(String nextAnim, float chance) {
        this.combos.add(new Combo(nextAnim, chance));
        return this;
    }

    public BossAction superArmor() {
        this.superArmor = true;
        return this;
    }

    public BossAction utility(Utility u) {
        this.utility = u;
        return this;
    }

    public BossAction end(Hit e) {
        this.onEnd = e;
        return this;
    }

    /**
     * For example, advance(0.5, 1.2, 0.3) stores Advance(10, 24, 0.3); calls add separate windows.
     */
    public BossAction advance(double fromSec, double toSec, double speed) {
        this.advances.add(new Advance((int) Math.round(fromSec * 20), (int) Math.round(toSec * 20), speed));
        return this;
    }

    /**
     * Only one telegraph window exists, so a later call overwrites the earlier bounds.
     */
    public BossAction telegraph(double fromSec, double toSec) {
        this.telegraphFrom = (int) Math.round(fromSec * 20);
        this.telegraphTo = (int) Math.round(toSec * 20);
        return this;
    }

    public String anim() {
        return anim;
    }

    public int length() {
        return length;
    }

    /**
     * Returns a clone so callers cannot change the stored hit ticks.
     */
    public int[] hits() {
        return hits.clone();
    }

    public double minRange() {
        return minRange;
    }

    public double maxRange() {
        return maxRange;
    }

    public int cooldown() {
        return cooldown;
    }

    public int minPhase() {
        return minPhase;
    }

    public int maxPhase() {
        return maxPhase;
    }

    public int weight() {
        return weight;
    }

    public boolean tracks() {
        return track;
    }

    public boolean needsTarget() {
        return needsTarget;
    }

    public boolean isSuperArmor() {
        return superArmor;
    }

    /**
     * The returned view is read-only but still shows tags added after the call.
     */
    public java.util.Set<Tag> tagSet() {
        return java.util.Collections.unmodifiableSet(tags);
    }

    public boolean has(Tag tag) {
        return tags.contains(tag);
    }

    public java.util.List<Combo> combos() {
        return java.util.Collections.unmodifiableList(combos);
    }

    public java.util.List<Advance> advances() {
        return java.util.Collections.unmodifiableList(advances);
    }

    public int telegraphFrom() {
        return telegraphFrom;
    }

    public int telegraphTo() {
        return telegraphTo;
    }

    /**
     * Both ends are inclusive: with a window from 10 to 24, t=24 gives true and t=25 gives false.
     */
    public boolean telegraphing(int t) {
        return telegraphFrom >= 0 && t >= telegraphFrom && t <= telegraphTo;
    }
}
