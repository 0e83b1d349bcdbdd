/*
 * Unit checks for ThreatTable using three real players along x: the one named Boss at the origin
 * plays the boss, Near stands 2 blocks from it and Far 30. The tests cover how threat is added,
 * decayed and removed on a tick. They also cover how nearby players gain threat, and how pick
 * chooses a target from the engaged list.
 */
package com.talmemex.mysticalterrain.boss.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.talmemex.mysticalterrain.TestHost;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class ThreatTableTest {
    private final ServerPlayer boss = TestHost.player("Boss", 0, 64, 0);
    private final ServerPlayer near = TestHost.player("Near", 2, 64, 0);
    private final ServerPlayer far = TestHost.player("Far", 30, 64, 0);

    @Test
    void addIgnoresNonPositiveAmountsAndSums() {
        ThreatTable t = new ThreatTable();
        // Zero and negative amounts leave no entry at all, not an entry of zero.
        t.add(near, 0f);
        t.add(near, -3f);
        assertFalse(t.view().containsKey(near.getUUID()));
        t.add(near, 2f);
        t.add(near, 3f);
        assertEquals(5f, t.get(near));
    }

    @Test
    void tickDecaysDropsTinyEntriesAndPullsClosePlayers() {
        ThreatTable t = new ThreatTable();
        t.add(far, 10f);
        t.add(boss, 0.05f);
        t.tick(boss, List.of(near, far));
        // One tick multiplies threat by 0.997, so 10 becomes 9.97. The 0.05 entry disappears as
        // too small after decay.
        assertEquals(10f * 0.997f, t.get(far), 1e-4);
        assertFalse(t.view().containsKey(boss.getUUID()));
        // d is the distance from Near to the boss's edge: the distance between centres minus half
        // the boss's width. Within 8, a player gains (8 − d) × 0.01 on a tick. Near starts from
        // nothing, and Far, 30 away, gains nothing.
        double d = near.distanceTo(boss) - boss.getBbWidth() * 0.5;
        assertEquals((float) (8.0 - d) * 0.01f, t.get(near), 1e-5);
    }

    @Test
    void pickPrefersHighestThreatWithStickinessForTheCurrentTarget() {
        ThreatTable t = new ThreatTable();
        List<ServerPlayer> engaged = List.of(near, far);
        assertNull(t.pick(List.of(), null, boss));
        t.add(far, 20f);
        t.add(near, 15f);
        assertSame(far, t.pick(engaged, null, boss));
        // With Near as the current target, its 15 holds against Far's 20, but raising Far to 21 is
        // enough to switch targets.
        assertSame(near, t.pick(engaged, near, boss));
        t.add(far, 1f);
        assertSame(far, t.pick(engaged, near, boss));
    }

    @Test
    void pickBelowHalfKeepsTheEngagedTargetElseTheNearest() {
        ThreatTable t = new ThreatTable();
        // A threat of 0.4 is below half, so it does not count. With no current target, the nearest
        // engaged player wins even though Far holds all the threat.
        t.add(far, 0.4f);
        List<ServerPlayer> engaged = List.of(far, near);
        assertSame(near, t.pick(engaged, null, boss));
        assertSame(far, t.pick(engaged, far, boss));
        // The current target Boss is not in the engaged list, so pick falls back to the nearest
        // engaged player.
        assertSame(near, t.pick(engaged, boss, boss));
    }
}
