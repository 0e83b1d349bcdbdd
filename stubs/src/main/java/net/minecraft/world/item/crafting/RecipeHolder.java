// Stand-in for Minecraft's RecipeHolder (not served here): wraps one recipe value.
package net.minecraft.world.item.crafting;

/**
 * No recipe id.
 */
public record RecipeHolder<T>(T value) {
}
