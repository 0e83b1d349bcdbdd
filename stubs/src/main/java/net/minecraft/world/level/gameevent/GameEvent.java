// Stand-in for Minecraft's GameEvent (not served here): a named game event; nothing listens here.
package net.minecraft.world.level.gameevent;

public record GameEvent(String name) {
    public static final GameEvent ENTITY_DIE = new GameEvent("entity_die");
}
