/*
 * Hooks mystic gear into the Fabric server: payload types, tick and connection events, damage and
 * death hooks for worn armor sets, and a gamemaster command. At the start of each server tick the
 * tick count is cached in GearState, and at the end armor effects run and each player's state
 * ticks, so cooldown arithmetic always sees the current tick. A player's state is created on join,
 * dropped on disconnect, and wiped together with the cached time when the server stops. A client's
 * set-ability request arrives as SetAbilityPayload and is handled by castSet.
 */
package com.talmemex.mysticalterrain.gear;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenal;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenals;

import java.util.Map;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Registers the networking, tick, damage and command hooks for mystic gear.
 */
public final class GearSystem {

    private static boolean initialized;

    private GearSystem() {
    }

    public static void init() {
        // A second call returns here, so payload types and event handlers are registered only once
        // rather than firing twice per event.
        if (initialized) {
            return;
        }
        initialized = true;

        // GearState.tick only sends when ServerPlayNetworking.canSend reports this type, which
        // depends on the type being registered here.
        PayloadTypeRegistry.clientboundPlay().register(GearSyncPayload.TYPE, GearSyncPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SetAbilityPayload.TYPE, SetAbilityPayload.CODEC);

        // The payload's contents are ignored; only the sending player matters.
        ServerPlayNetworking.registerGlobalReceiver(SetAbilityPayload.TYPE,
                (payload, context) -> castSet(context.player()));

        // cache the server tick count before anything else runs this tick
        ServerTickEvents.START_SERVER_TICK.register(server -> GearState.time(server.getTickCount()));
        ServerTickEvents.END_SERVER_TICK.register(GearSystem::tick);
        // Joining creates the state and marks it dirty, so the next tick sends a full snapshot
        // even when nothing has changed.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> GearState.of(handler.player).markDirty());
        // Forgetting the state means a player who rejoins starts with no cooldowns and no
        // resonance.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> GearState.forget(handler.player));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> GearState.clear());

        // worn sets of two or more pieces may cancel incoming damage
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Only players in a server level are checked; sets with fewer than two pieces, or ids
            // that Arsenals.of does not know, are skipped, and the first kit that refuses cancels
            // the damage.
            if (entity instanceof Player p && p.level() instanceof ServerLevel level) {
                for (Map.Entry<String, Integer> e : MysticArmor.worn(p).entrySet()) {
                    Arsenal a = Arsenals.of(e.getKey());
                    if (a != null && e.getValue() >= 2
                            && !a.armorKit().allowDamage(level, p, source, amount, e.getValue())) {
                        return false;
                    }
                }
            }
            return true;
        });

        // worn sets react to damage taken; self-inflicted damage has no attacker
        ServerLivingEntityEvents.AFTER_DAMAGE.register(
                (entity, source, baseAmount, damageTaken, blocked) -> {
                    if (entity instanceof Player p && p.level() instanceof ServerLevel level) {
                        // The attacker is null for non-living sources and for self-inflicted
                        // damage, so hurt must accept a null attacker.
                        LivingEntity attacker = source.getEntity() instanceof LivingEntity l && l != p ? l : null;
                        for (Map.Entry<String, Integer> e : MysticArmor.worn(p).entrySet()) {
                            Arsenal a = Arsenals.of(e.getKey());
                            if (a != null && e.getValue() >= 2) {
                                a.armorKit().hurt(
                                        level, p, attacker, source, damageTaken, e.getValue());
                            }
                        }
                    }
                });

        // worn sets of two or more pieces may prevent death
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            // Same filter as the damage hook; returning false keeps the player alive.
            if (entity instanceof Player p && p.level() instanceof ServerLevel level) {
                for (Map.Entry<String, Integer> e : MysticArmor.worn(p).entrySet()) {
                    Arsenal a = Arsenals.of(e.getKey());
                    if (a != null && e.getValue() >= 2
                            && !a.armorKit().allowDeath(level, p, source, amount, e.getValue())) {
                        return false;
                    }
                }
            }
            return true;
        });

        // Both subcommands need gamemaster permission and act on the source as a player, so
        // getPlayerOrException fails for a console source.
        CommandRegistrationCallback.EVENT.register((dispatcher, registriesAccess, environment) ->
                dispatcher.register(Commands.literal("mysticgear")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("reset").executes(ctx -> {
                            // clearCooldowns marks the state dirty, so the client receives the
                            // empty cooldown list on the next tick.
                            GearState.of(ctx.getSource().getPlayerOrException()).clearCooldowns();
                            ctx.getSource().sendSuccess(() -> Component.literal("Gear cooldowns reset"), false);
                            return 1;
                        }))
                        .then(Commands.literal("resonance")
                                .then(Commands.argument("value", IntegerArgumentType.integer(0, GearState.MAX_RESONANCE))
                                        .executes(ctx -> {
                                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                                            int value = IntegerArgumentType.getInteger(ctx, "value");
                                            // Both hands are checked, so a mystic weapon in each
                                            // hand has both meters set; the argument is already
                                            // limited to 0 through MAX_RESONANCE.
                                            for (ItemStack held : new ItemStack[]{p.getMainHandItem(), p.getOffhandItem()}) {
                                                if (held.getItem() instanceof MysticWeapon w) {
                                                    GearState.of(p).setResonance(w.gearId(), value);
                                                }
                                            }
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    "Resonance of the held weapon set to " + value), false);
                                            return 1;
                                        })))));
    }

    /**
     * Armor effects run only for living players and receive any piece count, including one; state
     * ticking runs for dead players too, so charges, decay and sync continue.
     */
    private static void tick(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // every worn set ticks its armor effects while the player is alive
            if (p.isAlive()) {
                for (Map.Entry<String, Integer> e : MysticArmor.worn(p).entrySet()) {
                    Arsenal a = Arsenals.of(e.getKey());
                    if (a != null) {
                        a.armorKit().tick(p.level(), p, e.getValue());
                    }
                }
            }
            // peek avoids creating a state for players who never had one.
            GearState state = GearState.peek(p);
            if (state != null) {
                state.tick(p);
            }
        }
    }

    /** Casts the active ability of the first worn set with enough pieces; reached via {@link SetAbilityPayload}. */
    static void castSet(ServerPlayer p) {
        // Dead players and spectators cannot cast.
        if (!p.isAlive() || p.isSpectator()) {
            return;
        }
        ServerLevel level = p.level();
        for (Map.Entry<String, Integer> e : MysticArmor.worn(p).entrySet()) {
            Arsenal a = Arsenals.of(e.getKey());
            ArmorKit kit = a == null ? null : a.armorKit();
            Active active = kit == null ? null : kit.active();
            // Skips unknown sets, sets without a kit or active ability, and sets with too few
            // pieces; with activePieces of 4 and 3 pieces worn, the set is skipped.
            if (active == null || e.getValue() < kit.activePieces()) {
                continue;
            }
            GearState state = GearState.of(p);
            // The first qualifying set decides the outcome: if it is on cooldown, later sets are
            // not tried.
            if (!state.ready(kit.key())) {
                return;
            }
            GearUse use = new GearUse(level, p, p.getItemBySlot(EquipmentSlot.CHEST), null, a,
                    null, GearUse.Slot.SET, 0, 0, false, 1f);
            // The cooldown starts only when fire reports success, so a failed cast can be retried
            // at once.
            if (active.cast().fire(use)) {
                state.cooldown(kit.key(), active.cooldown());
                // nextFloat lies in [0, 1), so this argument ranges from 0.95 up to but not
                // including 1.05.
                GearKit.sound(level, p, 1.4f, 0.95f + level.getRandom().nextFloat() * 0.1f,
                        kit.sounds());
            }
            // The method stops after the first qualifying set, whether or not the cast succeeded.
            return;
        }
    }
}
