// Stand-in for Minecraft's EquipmentAsset (not served here): the element type of the equipment asset registry key.
package net.minecraft.world.item.equipment;

public interface EquipmentAsset {
}
