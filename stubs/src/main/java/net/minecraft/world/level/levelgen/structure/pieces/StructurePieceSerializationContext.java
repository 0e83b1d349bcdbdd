// Stand-in for Minecraft's StructurePieceSerializationContext (not served here): what saving and loading a piece may look up.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.RegistryAccess;

/**
 * Minecraft's also carries the resource and structure template managers.
 */
public record StructurePieceSerializationContext(RegistryAccess registryAccess) {
}
