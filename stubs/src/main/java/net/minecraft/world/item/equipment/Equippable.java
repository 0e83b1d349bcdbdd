// Stand-in for Minecraft's Equippable component (not served here): the slot, equip sound and asset of wearable items.
package net.minecraft.world.item.equipment;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;

public record Equippable(EquipmentSlot slot, Holder<SoundEvent> equipSound, ResourceKey<EquipmentAsset> assetId) {
    public static Builder builder(EquipmentSlot slot) {
        return new Builder(slot);
    }

    public static final class Builder {
        private final EquipmentSlot slot;
        /**
         * Null unless set; Minecraft's builder defaults to the generic armor equip sound.
         */
        private Holder<SoundEvent> equipSound;
        private ResourceKey<EquipmentAsset> assetId;

        private Builder(EquipmentSlot slot) {
            this.slot = slot;
        }

        public Builder setEquipSound(Holder<SoundEvent> equipSound) {
            this.equipSound = equipSound;
            return this;
        }

        public Builder setAsset(ResourceKey<EquipmentAsset> assetId) {
            this.assetId = assetId;
            return this;
        }

        public Equippable build() {
            return new Equippable(slot, equipSound, assetId);
        }
    }
}
