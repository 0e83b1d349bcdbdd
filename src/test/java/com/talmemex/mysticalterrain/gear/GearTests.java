/*
 * Builds arenas for the gear tests: a player and two Dummy targets placed relative to a fresh area
 * from TestHost, with helpers to equip, use and hit. An arena either wraps a freshly joined
 * player, which close removes, or the shared client player, which close strips and clears because
 * it must stay joined. Open arenas in try-with-resources so the dummies are always discarded.
 */
package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.TestHost;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Shared steps of the gear tests: an arena with targets, and the host's calls into a held weapon. */
final class GearTests {
    /**
     * Gives each opened player a unique name (gear1, gear2, …), since many players join the same
     * server run.
     */
    private static final AtomicInteger PLAYERS = new AtomicInteger();

    private GearTests() {
    }

    /**
     * A player on fresh ground, facing +Z and looking down at the foot of the far dummy, seven blocks ahead; the near
     * dummy stands two blocks ahead and to the side.
     */
    record Arena(ServerPlayer player, Dummy near, Dummy far, boolean shared) implements AutoCloseable {
        /** With a newly joined player. */
        static Arena open() {
            BlockPos o = TestHost.area();
            // The player stands at the centre of the origin block.
            return around(TestHost.player("gear" + PLAYERS.incrementAndGet(), o.getX() + 0.5, o.getY(), o.getZ() + 0.5),
                    o, false);
        }

        /** With the player the local client plays, its gear cooldowns cleared. */
        static Arena client() {
            BlockPos o = TestHost.area();
            ServerPlayer p = TestHost.clientPlayer(o);
            // Earlier tests may have left cooldowns on this shared player.
            GearState.of(p).clearCooldowns();
            return around(p, o, true);
        }

        private static Arena around(ServerPlayer p, BlockPos o, boolean shared) {
            ServerLevel level = TestHost.overworld();
            p.setYRot(0);
            // Yaw 0 faces +Z. The pitch aims along a line that falls 1.32 over 7 blocks, about
            // 10.7 degrees downward.
            p.setXRot((float) Math.toDegrees(Math.atan2(1.32, 7)));
            // The near dummy stands at the +2, +2 corner; the far one is centred 7 blocks ahead in
            // line with the player.
            return new Arena(p, Dummy.at(level, o.getX() + 2, o.getY(), o.getZ() + 2),
                    Dummy.at(level, o.getX() + 0.5, o.getY(), o.getZ() + 7.5), shared);
        }

        ServerLevel level() {
            return TestHost.overworld();
        }

        ItemStack hold(Item item) {
            ItemStack stack = new ItemStack(item);
            // Replaces whatever was in the main hand and returns the new stack.
            player.setItemSlot(EquipmentSlot.MAINHAND, stack);
            return stack;
        }

        /** A right click with the main hand; with sneak, a secondary use. */
        InteractionResult use(boolean sneak) {
            player.setShiftKeyDown(sneak);
            InteractionResult result = player.getMainHandItem().getItem().use(level(), player, InteractionHand.MAIN_HAND);
            // The sneak flag is reset right after the call, so later uses are plain ones.
            player.setShiftKeyDown(false);
            return result;
        }

        /**
         * A melee hit with the held weapon's damage: with {@code passive}, the player's attack as the host makes it
         * (the item's hurtEnemy runs when it landed); else a plain blow that skips hurtEnemy. Returns whether it landed.
         */
        boolean hit(LivingEntity target, boolean passive) {
            if (passive) {
                // Health and absorption are summed, so a blow soaked up by absorption still counts
                // as landed.
                float before = target.getHealth() + target.getAbsorptionAmount();
                player.attack(target);
                return target.getHealth() + target.getAbsorptionAmount() < before;
            }
            // hurtServer reports whether damage was applied, so a blow the target ignores returns
            // false.
            return target.hurtServer(level(), player.damageSources().playerAttack(player),
                    (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE));
        }

        /** Whether either dummy was hurt or given an effect. */
        boolean struck() {
            return hurt(near) || hurt(far);
        }

        private static boolean hurt(Dummy d) {
            // A dummy counts as struck once it is below full health or has any effect.
            return d.getHealth() < d.getMaxHealth() || !d.getActiveEffects().isEmpty();
        }

        /** Ends the arena; the client's player stays joined, bare, with its cooldowns cleared on both sides. */
        @Override
        public void close() {
            near.discard();
            far.discard();
            if (!shared) {
                // A fresh player leaves the server; nothing else needs resetting.
                TestHost.server().getPlayerList().remove(player);
                return;
            }
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                player.setItemSlot(slot, ItemStack.EMPTY);
            }
            GearState.of(player).clearCooldowns();
            // One tick lets the cleared state reach the client before the next test reads it.
            TestHost.tick(1);
        }
    }
}
