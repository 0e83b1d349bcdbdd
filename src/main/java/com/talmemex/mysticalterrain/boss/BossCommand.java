/*
 * Registers gamemaster-only Brigadier commands under two roots and maps each subcommand onto an
 * action on boss entities. Commands that name a boss look the id up in BossEntities.BOSSES. The
 * debug levers instead find the closest live boss around the source through nearest, and
 * nearestOrFail reports a miss so each handler can just return 0. Handlers return 1 on success and
 * 0 on failure, while despawn returns how many entities it removed. Move suggestions come from
 * that same nearest lookup and are worked out again each time they are requested.
 */
package com.talmemex.mysticalterrain.boss;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.talmemex.mysticalterrain.feature.LairPlacer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Operator commands for the bosses — lair building, summoning, and a small
 * set of mid-fight debug levers (force a phase / cast a move / skip the
 * intro). All targeted subcommands act on the nearest active boss within
 * 64 blocks. Aliases also register at the {@code /boss} root: despawn and
 * reset dismiss every active boss.
 */
public final class BossCommand {

    /**
     * Suggests the ids in BossEntities.BOSSES in their insertion order; this only guides typing,
     * so lair and summon still check the id themselves.
     */
    private static final SuggestionProvider<CommandSourceStack> BOSSES = (ctx, builder) ->
            SharedSuggestionProvider.suggest(BossEntities.BOSSES.keySet(), builder);

    /**
     * Offers the moves of whichever boss is nearest while the player types, or nothing when no
     * boss is in range; cast looks the boss up again when it runs.
     */
    private static final SuggestionProvider<CommandSourceStack> MOVES = (ctx, builder) -> {
        MysticalBoss boss = nearest(ctx.getSource());
        List<String> moves = boss == null ? List.of() : boss.debugMoves();
        return SharedSuggestionProvider.suggest(moves, builder);
    };

    private BossCommand() {}

    static void register() {
        // Both trees are built inside the registration callback, and each root carries its own
        // gamemaster requirement, since a requirement on one literal does not cover the other
        // root.
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> {
            dispatcher.register(Commands.literal("mysticalterrain")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal("lair")
                            .then(Commands.argument("boss", StringArgumentType.word()).suggests(BOSSES)
                                    .executes(BossCommand::lair)))
                    .then(Commands.literal("summon")
                            .then(Commands.argument("boss", StringArgumentType.word()).suggests(BOSSES)
                                    .executes(BossCommand::summon)))
                    .then(Commands.literal("debug")
                            .executes(BossCommand::debug))
                    .then(Commands.literal("skipintro")
                            .executes(BossCommand::skipIntro))
                    .then(Commands.literal("phase")
                            .then(Commands.argument("phase", IntegerArgumentType.integer(0, 9))
                                    .executes(BossCommand::phase)))
                    .then(Commands.literal("cast")
                            .then(Commands.argument("move", StringArgumentType.word()).suggests(MOVES)
                                    .executes(BossCommand::cast)))
                    // Same aliases as /boss, under the main namespace.
                    .then(Commands.literal("despawn")
                            .executes(c -> despawnBosses(c.getSource())))
                    .then(Commands.literal("reset")
                            .executes(c -> despawnBosses(c.getSource()))));
            // Aliases at the /boss root — clean-up / reset of all bosses.
            dispatcher.register(Commands.literal("boss")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal("despawn")
                            .executes(c -> despawnBosses(c.getSource())))
                    .then(Commands.literal("reset")
                            .executes(c -> despawnBosses(c.getSource()))));
        });
    }

    /**
     * Scans only the level the source is in and takes every MysticalBoss instance there, without
     * the isBoss or alive filter that nearest applies.
     */
    private static int despawnBosses(CommandSourceStack source) {
        ServerLevel world = source.getLevel();
        int count = 0;
        List<Entity> bosses = new ArrayList<>();
        for (Entity entity : world.getAllEntities()) {
            if (entity instanceof MysticalBoss) {
                bosses.add(entity);
                count++;
            }
        }
        // Discarding after the scan means no entity leaves the level while getAllEntities is still
        // being iterated.
        bosses.forEach(Entity::discard);
        // The message supplier is a lambda, so it needs an effectively final copy; the count is
        // also the command result, e.g. three removed bosses give 3.
        final int finalCount = count;
        source.sendSuccess(() -> Component.literal(
                "§a✔ Dismissed " + finalCount + " active boss(es)!"), true);
        return count;
    }

    private static int lair(CommandContext<CommandSourceStack> ctx) {
        String boss = StringArgumentType.getString(ctx, "boss");
        // Rounds the source's exact position down to the block it stands in, which becomes the
        // anchor handed to the placer.
        BlockPos at = BlockPos.containing(ctx.getSource().getPosition());
        // The containsKey check short-circuits, so LairPlacer.place runs only for known ids; an
        // unknown id and a placement that returns false both fall through to the same failure
        // message.
        if (BossEntities.BOSSES.containsKey(boss)
                && LairPlacer.place(ctx.getSource().getLevel(), boss, at)) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "Built the lair of " + boss + " at " + at.toShortString()), true);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("No such boss lair: " + boss));
        return 0;
    }

    private static int summon(CommandContext<CommandSourceStack> ctx) {
        String boss = StringArgumentType.getString(ctx, "boss");
        // A null type means the id is not in BOSSES; summon never falls back to any other entity
        // type.
        EntityType<? extends MysticalBoss> type = BossEntities.BOSSES.get(boss);
        if (type == null) {
            ctx.getSource().sendFailure(Component.literal("No such boss: " + boss));
            return 0;
        }
        ServerLevel level = ctx.getSource().getLevel();
        MysticalBoss mob = type.create(level, EntitySpawnReason.COMMAND);
        // If creation yields no entity, the command returns 0 without sending a message.
        if (mob == null) return 0;
        // Place the boss 8 blocks in front of the source along its yaw,
        // turned to face back toward the source.
        Vec3 pos = ctx.getSource().getPosition().add(
                ctx.getSource().getRotation().y == 0 ? 0 : 0, 0, 0);
        // Pitch 0 keeps the offset horizontal; with yaw 0 the direction is (0, 0, 1), so the boss
        // lands 8 blocks along +Z at the source's height and gets yaw 180, looking back along -Z.
        Vec3 look = Vec3.directionFromRotation(0, ctx.getSource().getRotation().y).scale(8.0);
        mob.snapTo(pos.x + look.x, pos.y, pos.z + look.z, ctx.getSource().getRotation().y + 180f, 0f);
        // Start the entrance at the boss's final position.
        mob.beginIntro(BlockPos.containing(mob.position()));
        // The entity joins the level only after it has its position and its entrance state.
        level.addFreshEntity(mob);
        ctx.getSource().sendSuccess(() -> Component.literal("Summoned " + boss), true);
        return 1;
    }

    /** The nearest active boss within 64 blocks of the command's position. */
    @Nullable
    private static MysticalBoss nearest(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        MysticalBoss nearest = null;
        double best = Double.MAX_VALUE;
        // A zero-size box grown by 64 is a 128-block cube, so the limit holds per axis: a boss 64
        // blocks out on all three axes, about 110.9 blocks away, still counts. Only bosses that
        // are alive and whose isBoss() is true are considered.
        for (MysticalBoss b : source.getLevel().getEntitiesOfClass(MysticalBoss.class,
                new AABB(at, at).inflate(64.0), e -> e.isBoss() && e.isAlive())) {
            double d = b.distanceToSqr(at);
            // Squared distances keep the comparison free of square roots; the strict less-than
            // keeps the first of equally close bosses, and null comes back when the box holds
            // none.
            if (d < best) { best = d; nearest = b; }
        }
        return nearest;
    }

    /**
     * Does the same lookup as nearest but reports the miss to the source itself, so callers only
     * need to return 0 on null.
     */
    @Nullable
    private static MysticalBoss nearestOrFail(CommandSourceStack source) {
        MysticalBoss boss = nearest(source);
        if (boss == null) source.sendFailure(Component.literal("No boss within 64 blocks"));
        return boss;
    }

    private static int debug(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        MysticalBoss nearest = nearestOrFail(source);
        if (nearest == null) return 0;
        for (String line : nearest.debugLines()) {
            // Passing false keeps these per-line debug messages from being broadcast to other
            // operators, unlike the command results, which pass true.
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    private static int skipIntro(CommandContext<CommandSourceStack> ctx) {
        MysticalBoss boss = nearestOrFail(ctx.getSource());
        if (boss == null) return 0;
        // Skipping is refused when no entrance is running, so debugSkipIntro is only called on a
        // boss that is in its intro.
        if (!boss.inIntro()) {
            ctx.getSource().sendFailure(Component.literal(boss.bossId() + " is not in its entrance"));
            return 0;
        }
        boss.debugSkipIntro();
        ctx.getSource().sendSuccess(() -> Component.literal(boss.bossId() + ": entrance skipped"), true);
        return 1;
    }

    private static int phase(CommandContext<CommandSourceStack> ctx) {
        // Brigadier already limits the argument to 0-9; whether this particular boss has that many
        // phases is only known after asking it.
        int want = IntegerArgumentType.getInteger(ctx, "phase");
        MysticalBoss boss = nearestOrFail(ctx.getSource());
        if (boss == null) return 0;
        // Both phase and cast refuse while the entrance runs and point the user to skipintro
        // instead.
        if (boss.inIntro()) {
            ctx.getSource().sendFailure(Component.literal(boss.bossId()
                    + " is still in its entrance (/mysticalterrain skipintro)"));
            return 0;
        }
        // debugSetPhase returns the phase the boss ends up in, and any value other than want
        // counts as out of range. A boss with two thresholds therefore reports "has phases 0-2"
        // along with its current phase.
        int now = boss.debugSetPhase(want);
        if (now != want) {
            ctx.getSource().sendFailure(Component.literal(boss.bossId() + " has phases 0-"
                    + boss.bossState().thresholds().size() + "; it is in phase " + now));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal(boss.bossId() + ": phase " + now), true);
        return 1;
    }

    private static int cast(CommandContext<CommandSourceStack> ctx) {
        String move = StringArgumentType.getString(ctx, "move");
        MysticalBoss boss = nearestOrFail(ctx.getSource());
        if (boss == null) return 0;
        if (boss.inIntro()) {
            ctx.getSource().sendFailure(Component.literal(boss.bossId()
                    + " is still in its entrance (/mysticalterrain skipintro)"));
            return 0;
        }
        // debugCast returns false for a move name it does not accept; the failure lists
        // debugMoves() joined by commas so the user sees the valid names.
        if (!boss.debugCast(move)) {
            ctx.getSource().sendFailure(Component.literal(boss.bossId() + " has no move " + move
                    + " (" + String.join(", ", boss.debugMoves()) + ")"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal(
                boss.bossId() + " casts " + move + " (phase " + boss.phase() + ")"), true);
        return 1;
    }
}
