/*
 * Fights each registered boss through a scripted battle. The player has 1024 health and hits for
 * 5% of the boss's max health. It waits out the entrance, then hits down past each phase threshold
 * in turn. Next it ticks until the boss has targeted and hurt the player, used three of its own
 * moves and produced minions. All ticking goes through tick(), which records those observations
 * and pins the player, and a 12000-tick cap fails a fight that stalls. Finally the boss is beaten
 * to death and must drop 400 experience exactly on its last death tick.
 */
package com.talmemex.mysticalterrain.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;
import com.talmemex.mysticalterrain.boss.entity.HollowWardenBoss;
import com.talmemex.mysticalterrain.boss.entity.WardenShade;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** Each boss fought from a command summon to its removal by one survival player who stands and hits it. */
class BossFightTest {
    private final ServerLevel level = TestHost.overworld();
    private MysticalBoss boss;
    private ServerPlayer player;
    private Vec3 stand;
    private int ticks;
    /**
     * Lowest health fraction seen after any hit, starting at 1; it bounds how far the phase may
     * run ahead.
     */
    private float lowest = 1;
    /**
     * Sticky flags: once tick() sets them, they stay true for the rest of the fight.
     */
    private boolean targeted, hurtByBoss;
    private final Set<String> moves = new HashSet<>();
    private final Set<LivingEntity> minions = new HashSet<>();

    /**
     * Booting first ensures BossEntities.BOSSES is filled before JUnit reads the ids.
     */
    static Stream<String> bosses() {
        TestHost.server();
        return BossEntities.BOSSES.keySet().stream();
    }

    @ParameterizedTest
    @MethodSource("bosses")
    void fightRunsFromSummonThroughEveryPhaseToDeath(String id) {
        BlockPos o = TestHost.area();
        player = TestHost.player("Fighter", o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1024);
        stand = player.position();
        CommandSourceStack source = TestHost.server().createCommandSourceStack().withEntity(player);
        TestHost.server().getCommands().performPrefixedCommand(source, "mysticalterrain summon " + id);
        boss = level.getEntitiesOfClass(MysticalBoss.class, new AABB(o).inflate(16), MysticalBoss::isBoss).getFirst();
        // At 5% of max health per hit, about twenty hits kill a boss from full, so each threshold
        // is crossed in small steps.
        player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(boss.getMaxHealth() * 0.05);

        tick(boss.introTicks());
        assertFalse(boss.inIntro());
        assertEquals(boss.getMaxHealth(), boss.getHealth());

        List<Float> thresholds = boss.bossState().thresholds();
        for (int k = 0; k < thresholds.size(); k++) {
            // Hits every ten ticks until health falls to the k-th threshold. The phase may lag but
            // never exceed the number of thresholds at or above the lowest fraction reached. For
            // example, with thresholds 0.75 and 0.5 and a low of 0.6, only 0.75 counts, so the
            // phase is at most 1.
            while (boss.getHealth() / boss.getMaxHealth() > thresholds.get(k)) {
                float low = lowest;
                assertTrue(boss.phase() <= thresholds.stream().filter(t -> low <= t).count(), "phase ahead of health");
                hit();
                tick(10);
            }
            int phase = k + 1;
            // The phase change may trail the hit, so up to 60 ticks are allowed before phase k+1
            // is asserted.
            tickUntil(() -> boss.phase() == phase, 60);
            assertEquals(phase, boss.phase());
        }
        tickUntil(() -> hurtByBoss && moves.size() >= 3 && !minions.isEmpty(), 1500);
        if (minions.isEmpty()) {
            // The picker's dice chose no summon in time: the operator's cast lever forces one.
            String summon = boss.debugActions().stream().filter(a -> a.has(BossAction.Tag.SUMMON))
                    .map(BossAction::anim).findFirst().orElseThrow();
            TestHost.server().getCommands().performPrefixedCommand(new CommandSourceStack(TestHost.server(), level,
                    boss.position(), 4, "Op"), "mysticalterrain cast " + summon);
            tickUntil(() -> !minions.isEmpty(), 400);
        }
        assertTrue(targeted && hurtByBoss && moves.size() >= 3, id + " cast " + moves);
        assertFalse(minions.isEmpty(), id + " summoned no minions");

        while (boss.isAlive()) {
            hit();
            if (boss.isAlive()) tick(10);
        }
        // One tick short of deathTicks the boss is still present and no orbs exist; the final tick
        // removes it and leaves 400 experience near its box.
        tick(boss.deathTicks() - 1);
        assertFalse(boss.isRemoved());
        assertEquals(0, xp());
        tick(1);
        assertTrue(boss.isRemoved());
        assertEquals(400, xp());

        // Warden shades must disappear within 420 ticks by removal, still above zero health,
        // rather than by being killed.
        if (boss instanceof HollowWardenBoss) {
            List<LivingEntity> shades = minions.stream().filter(m -> m instanceof WardenShade).toList();
            assertFalse(shades.isEmpty());
            tickUntil(() -> shades.stream().allMatch(LivingEntity::isRemoved), 420);
            assertTrue(shades.stream().allMatch(s -> s.isRemoved() && s.getHealth() > 0), "shades dissolve unkilled");
        }
    }

    @AfterEach
    void clearTheArea() {
        minions.forEach(LivingEntity::discard);
        if (boss != null) boss.discard();
    }

    private void hit() {
        player.attack(boss);
        lowest = Math.min(lowest, boss.getHealth() / boss.getMaxHealth());
    }

    private int xp() {
        return level.getEntitiesOfClass(ExperienceOrb.class, boss.getBoundingBox().inflate(2)).stream()
                .mapToInt(ExperienceOrb::getValue).sum();
    }

    private void tickUntil(BooleanSupplier done, int max) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            tick(1);
        }
    }

    /**
     * Overworld ticks only (the End's dragon ritual needs the mixins); after each the player is healed and keeps its
     * stand, so knockback never carries it out of the fight.
     */
    private void tick(int n) {
        for (int i = 0; i < n; i++) {
            // Counts ticks across the whole fight, so the 12000 cap covers every phase together.
            assertTrue(++ticks < 12000, "the fight takes too long");
            float before = player.getHealth();
            level.tick();
            targeted |= boss.getTarget() == player;
            // Damage is seen as a health drop within this one tick, before the heal below resets
            // it, and is credited to the boss through the last mob that hurt the player.
            hurtByBoss |= player.getHealth() < before && player.getLastHurtByMob() == boss;
            player.setHealth(player.getMaxHealth());
            player.setPos(stand.x, stand.y, stand.z);
            player.setDeltaMovement(Vec3.ZERO);
            // Only moves from the boss's own action list count toward the three distinct moves.
            if (boss.currentMove() != null && boss.debugActions().contains(boss.currentMove())) {
                moves.add(boss.currentAction());
            }
            // Minions are any shades or realm mobs within 48 blocks of the boss. The set keeps
            // every one it has seen so the cleanup can discard them.
            minions.addAll(level.getEntitiesOfClass(LivingEntity.class, boss.getBoundingBox().inflate(48),
                    e -> e instanceof WardenShade || e instanceof RealmMob));
        }
    }
}
