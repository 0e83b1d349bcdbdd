// Stand-in for Minecraft's CommandSourceStack (not served here): who runs a command, where, with what permission; feedback is printed and kept.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Vec2 rotation;
    private final int permissionLevel;
    private final String textName;
    private final @Nullable Entity entity;
    private final List<Component> messages;

    /** A console-like source: no entity, facing rotation 0, 0. */
    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, int permissionLevel, String textName) {
        this(server, level, position, Vec2.ZERO, permissionLevel, textName, null, new ArrayList<>());
    }

    private CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Vec2 rotation,
                               int permissionLevel, String textName, @Nullable Entity entity, List<Component> messages) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.rotation = rotation;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.entity = entity;
        this.messages = messages;
    }

    /** The same source run as the entity: at its position and rotation, in its level when that is a server level. */
    public CommandSourceStack withEntity(Entity entity) {
        // Unlike the game, where withEntity changes only the entity and its name, this also moves
        // the source to the entity's position, rotation and level.
        ServerLevel where = entity.level() instanceof ServerLevel l ? l : level;
        return new CommandSourceStack(server, where, entity.position(), new Vec2(entity.getXRot(), entity.getYRot()),
                permissionLevel, entity.getName().getString(), entity, messages);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Vec2 getRotation() {
        return rotation;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * allowLogging is ignored here; in the game a true value also passes the message on to
     * operators and the log.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(message);
    }

    /** Every message this source (and the sources made from it) received, in order. */
    public List<Component> messages() {
        return messages;
    }

    private void send(Component message) {
        messages.add(message);
        System.out.println(entity == null ? message.getString() : "[" + textName + "] " + message.getString());
    }
}
