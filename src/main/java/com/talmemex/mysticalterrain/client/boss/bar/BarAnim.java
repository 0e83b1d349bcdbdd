package com.talmemex.mysticalterrain.client.boss.bar;

import com.talmemex.mysticalterrain.boss.net.BossStatePayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Per-bar animation state kept between packets: eased HP, delayed chip, damage pops, cast and
 * poise readouts, and the cached text lines the bar draws.
 */
@Environment(EnvType.CLIENT)
public final class BarAnim {
    public static final int POP_LIFE = 28;    // ticks a pop stays on screen...
    public static final int POP_FADE = 6;     // ...fading over its last six
    private static final int MAX_POPS = 6;

    public @Nullable BossStatePayload state;
    public float stateAt;                      // time of the latest packet
    /**
     * NaN marks "no frame seen yet"; frame() stamps it once, so the opener slides from the first
     * frame, not from construction.
     */
    public float bornAt = Float.NaN;           // first frame; the opener slides from here
    private float lastFrame;                   // previous frame's clock

    // HP: displayed trails the server, the chip trails damage
    public float shown = -1f, target, chip;
    /**
     * The -1000 starting times keep every "now - x < window" test false until a real event sets
     * them.
     */
    public float chipAt = -1000f;
    public float healAt = -1000f;              // last heal: the rise animates through it
    public int fillPhase = -1, prevFillPhase;
    public float fillPhaseAt = -1000f;         // time of the last phase change
    public int bannerPhase;
    public float bannerAt = -1000f;
    public float castAlpha, castProgress;
    public String castAnim = "";
    public BarText.@Nullable Line castName;
    private int castGen = -1;                  // language generation castName was built in
    public float poiseShown = -1f;
    public float staggerAt = -1000f, wardAt = -1000f;

    public final Pop[] pops = new Pop[MAX_POPS];
    private int lastPop = -1;
    private int seed = 0x9E3779B9;

    @Environment(EnvType.CLIENT)
    public static final class Pop {
        public float bornAt = -1000f;          // when the pop spawned
        public float at = -1000f;              // latest hit: the group's lift starts here
        public float fadeAt = Float.MAX_VALUE; // when a newer pop pushed this one to fade
        public float amount, frac, dx;
        public boolean big, ward;
        public BarText.@Nullable Line line;

        public boolean alive(float now) {
            return line != null && now - bornAt < POP_LIFE && now - fadeAt < POP_FADE;
        }
    }

    public BarAnim() {
        for (int i = 0; i < MAX_POPS; i++) pops[i] = new Pop();
    }

    /** Fold a packet in, spawning a pop for whatever HP the server shaved since last time. */
    public void accept(BossStatePayload p, float now) {
        BossStatePayload old = state;
        state = p;
        stateAt = now;
        // A packet for a different boss, or the first packet, only replaces the state: no pop,
        // heal, banner, stagger or ward event fires.
        if (old == null || !old.boss().equals(p.boss())) return;   // first packet is a sync, not a hit

        float maxHp = p.maxHealth() * p.hpScale();
        // The raw health drop is scaled for display. For example, 100 to 90 with hpScale 2 pops
        // 20.
        float lost = (old.health() - p.health()) * p.hpScale();
        // The 0.05 floor ignores float jitter. frac falls back to 0 when maxHealth is 0, so it
        // never divides by zero.
        if (lost > 0.05f) hit(lost, p.maxHealth() > 0 ? p.health() / p.maxHealth() : 0, maxHp, now, false);
        // A rise is a heal: the bar eases up to it instead of snapping.
        else if (p.health() > old.health() + 0.01f) healAt = now;

        float warded = (old.shield() - p.shield()) * p.hpScale();
        // A ward pop needs shield left after the hit, so a hit that takes the shield to zero
        // spawns none.
        if (warded > 0.05f && p.shield() > 0) hit(warded, p.maxHealth() > 0 ? p.health() / p.maxHealth() : 0, maxHp, now, true);

        // Only a rise in phase raises the banner; a drop back leaves it alone.
        if (p.phase() > old.phase()) { bannerPhase = p.phase(); bannerAt = now; }
        if (p.staggered() && !old.staggered()) staggerAt = now;
        if (p.shield() > 0 && old.shield() <= 0) wardAt = now;
    }

    private void hit(float amount, float frac, float maxHp, float now, boolean ward) {
        // Coalesce into the newest pop while it's young, so burst damage reads as one number.
        Pop latest = lastPop >= 0 ? pops[lastPop] : null;
        // Merging needs the same kind (ward or HP), a hit within 8 ticks of the last one, and a
        // pop younger than 18 ticks. A long burst therefore still splits into several numbers.
        boolean merge = latest != null && latest.alive(now) && latest.ward == ward
                && now - latest.at < 8f && now - latest.bornAt < 18f;
        if (merge) {
            latest.amount += amount;
            latest.at = now;
            latest.frac = frac;
            // big latches once the running total reaches 4% of max HP, e.g. 40 of 1000.
            latest.big |= latest.amount >= maxHp * 0.04f;
            // Shown at least 1, so a sub-half-point hit never reads "-0".
            latest.line = BarText.of("-" + BarText.group(Math.max(1, Math.round(latest.amount))));
            return;
        }

        // The pops form a ring of six, and a new one reuses the oldest slot.
        int next = (lastPop + 1) % MAX_POPS;
        Pop pop = pops[next];
        // Older live pops begin their 6-tick fade now. bornAt < now spares any pop born at this
        // same instant.
        for (Pop o : pops) if (o != pop && o.alive(now) && o.bornAt < now) o.fadeAt = Math.min(o.fadeAt, now);
        pop.bornAt = pop.at = now;
        pop.fadeAt = Float.MAX_VALUE;
        pop.amount = amount;
        pop.frac = frac;
        // Horizontal jitter in [-14, 14).
        pop.dx = (random() - 0.5f) * 28f;
        pop.ward = ward;
        pop.big = amount >= maxHp * 0.04f;
        pop.line = BarText.of("-" + BarText.group(Math.max(1, Math.round(amount))));
        lastPop = next;
    }

    public int newest() { return lastPop; }

    /** Xorshift32 from a fixed seed, returning a value in [0, 1). */
    private float random() {
        int x = seed;
        x ^= x << 13;
        x ^= x >>> 17;
        x ^= x << 5;
        seed = x;
        // Keeps the top 24 of the 32 bits, so dividing by 2^24 lands in [0, 1). The fixed seed
        // makes every bar jitter in the same sequence.
        return (x >>> 8) / (float) (1 << 24);
    }

    /** Advance every timed value one frame to now. dt is 0 on the first frame so eases start at zero. */
    public void frame(float now, float progress, int phase, BarStyle style) {
        if (Float.isNaN(bornAt)) bornAt = now;
        // dt is capped at 10 ticks so a stall doesn't jump the eases, and floored at 0 if the
        // clock runs backwards.
        float dt = shown < 0 ? 0 : Mth.clamp(now - lastFrame, 0, 10);
        lastFrame = now;
        target = progress;

        // shown < 0 is the first-frame sentinel: fill, chip and phase snap straight to the current
        // values.
        if (shown < 0) {
            shown = chip = progress;
            fillPhase = prevFillPhase = phase;
        } else {
            if (progress < shown) {                     // took damage
                // Taking the max keeps the chip at the highest value across repeated hits before
                // it starts to drain.
                chip = Math.max(chip, shown);
                chipAt = now;
                shown = progress;
            } else if (progress > shown) {              // a recent heal eases up, anything else snaps
                // Within 30 ticks of a heal the fill rises 12% of the gap per tick, at least
                // 0.004. A gap of 0.5 moves 0.06 in one tick.
                if (now - healAt < 30f)
                    shown = Math.min(progress, shown + dt * Math.max(0.004f, (progress - shown) * 0.12f));
                else shown = progress;
            }
            // The chip holds for 14 ticks after the last hit, then drains 0.004 plus 10% of the
            // gap per tick.
            if (chip > shown && now - chipAt > 14f)     // the chip chases the fill, eased
                chip = Math.max(shown, chip - dt * (0.004f + (chip - shown) * 0.1f));
            // The chip never sits below the fill.
            if (chip < shown) chip = shown;
        }
        if (phase != fillPhase) {
            prevFillPhase = fillPhase;
            fillPhase = phase;
            fillPhaseAt = now;
        }

        BossStatePayload st = state;
        boolean casting = st != null && !st.cast().isEmpty() && st.castLength() > 0;
        if (casting) {
            int gen = BarText.generation();
            // The name is rebuilt on a new move, on a missing name, or after a language switch.
            if (!st.cast().equals(castAnim) || castName == null || gen != castGen) {
                castAnim = st.cast();
                castName = BarText.move(style, castAnim);
                castGen = gen;
            }
            // Extrapolates from the packet's cast tick. castTick 10, 5 ticks later, length 30
            // gives 0.5.
            castProgress = Mth.clamp((st.castTick() + (now - stateAt)) / st.castLength(), 0, 1);
        }
        // The cast readout fades in over 4 ticks and out over 10.
        castAlpha = approach(castAlpha, casting ? 1f : 0f, dt * (casting ? 0.25f : 0.1f));

        // Poise starts at the server value, then eases toward it.
        if (st != null && st.poise() >= 0) {
            // A negative server poise hides the readout; -1 is also the "snap on next value"
            // sentinel.
            poiseShown = poiseShown < 0 ? st.poise() : approach(poiseShown, st.poise(), dt * 0.06f);
        } else {
            poiseShown = -1f;
        }
    }

    private static float approach(float from, float to, float step) {
        return from < to ? Math.min(to, from + step) : Math.max(to, from - step);
    }

    /** The open slide's eased position, 0 to 1: cubic ease-out. */
    public float open(float now) {
        // Opens over 15 ticks. At t = 0.5 the slide sits at 0.875.
        float t = Mth.clamp((now - bornAt) / 15f, 0, 1);
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /* Value-keyed caches for the readouts the layout and renderer both touch each frame. */

    private int hpValue = Integer.MIN_VALUE, hpMax = Integer.MIN_VALUE;
    private BarText.@Nullable Line hpLine;

    public BarText.Line hp(int hp, int max) {
        if (hpLine == null || hp != hpValue || max != hpMax) {
            hpValue = hp;
            hpMax = max;
            hpLine = BarText.of(BarText.group(hp) + " / " + BarText.group(max));
        }
        return hpLine;
    }

    private int pctKey = -1;
    private BarText.@Nullable Line pctLine;

    public BarText.Line percent(float fraction) {
        // Keyed at tenths of a percent, e.g. 0.1234 gives key 123. Finer changes reuse the cached
        // line.
        int key = Math.round(fraction * 1000f);     // a tenth of a percent is the finest the line shows
        if (pctLine == null || key != pctKey) {
            pctKey = key;
            pctLine = BarText.of(BarText.percent(fraction));
        }
        return pctLine;
    }

    private int wardValue = Integer.MIN_VALUE;
    private BarText.@Nullable Line wardLine;

    public BarText.Line ward(int value) {
        if (wardLine == null || value != wardValue) {
            wardValue = value;
            wardLine = BarText.of(BarText.group(value));
        }
        return wardLine;
    }

    private int levelValue = Integer.MIN_VALUE, levelGen = -1;
    private BarText.@Nullable Line levelLine;

    public BarText.Line level(int level) {
        int gen = BarText.generation();
        if (levelLine == null || level != levelValue || gen != levelGen) {
            levelValue = level;
            levelGen = gen;
            levelLine = BarText.level(level);
        }
        return levelLine;
    }

    /** Name width and the name fitted to the available width, cached per component and language. */
    private @Nullable Component nameSrc;
    private int nameAvail = -1, nameGen = -1;
    private BarText.@Nullable Line nameLine;
    private @Nullable Component widthSrc;
    private int widthGen = -1, nameFull;

    public int nameWidth(Component name) {
        int gen = BarText.generation();
        // Compared by identity, so a new Component with equal text is still measured again.
        if (name != widthSrc || gen != widthGen) {
            widthSrc = name;
            widthGen = gen;
            nameFull = Minecraft.getInstance().font.width(name);
        }
        return nameFull;
    }

    public BarText.Line name(Component name, int avail) {
        int gen = BarText.generation();
        if (nameLine == null || name != nameSrc || avail != nameAvail || gen != nameGen) {
            nameSrc = name;
            nameAvail = avail;
            nameGen = gen;
            nameLine = BarText.fit(name, avail);
        }
        return nameLine;
    }

    /** The style's title, cut to the available width only when the full line doesn't fit. */
    private BarText.@Nullable Line titleSrc;
    private int titleAvail = -1;
    private BarText.@Nullable Line titleLine;

    public BarText.@Nullable Line title(BarStyle style, int avail) {
        BarText.Line full = BarText.title(style);
        // An untranslated title (null) or one that already fits is returned as-is without caching.
        if (full == null || full.width() <= avail) return full;
        // Keyed on the full line's identity. A language switch rebuilds that line in BarText,
        // which invalidates this cut.
        if (titleLine == null || full != titleSrc || avail != titleAvail) {
            titleSrc = full;
            titleAvail = avail;
            titleLine = BarText.fit(style.titleText, avail);
        }
        return titleLine;
    }
}
