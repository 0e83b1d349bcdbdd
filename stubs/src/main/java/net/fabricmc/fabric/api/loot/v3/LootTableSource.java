// Stand-in for Fabric API's LootTableSource (not served here): where a loot table came from.
package net.fabricmc.fabric.api.loot.v3;

public enum LootTableSource {
    /**
     * Only VANILLA exists here; Fabric API also has MOD, DATA_PACK and REPLACED.
     */
    VANILLA
}
