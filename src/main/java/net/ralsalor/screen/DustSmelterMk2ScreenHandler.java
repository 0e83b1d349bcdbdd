package net.ralsalor.screen;

import net.ralsalor.block.custom.GearTier;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The Dust Smelter Mk2 menu: slots 0-1 are the dust inputs, 2-3 the outputs, 4 the gear slot, then the player
 * inventory. Its data holds the energy, the energy capacity, the cook progress, the cook time and the gear tier.
 */
public class DustSmelterMk2ScreenHandler extends AbstractContainerMenu {
    public static final MenuType<DustSmelterMk2ScreenHandler> MENU_TYPE = new MenuType<>(DustSmelterMk2ScreenHandler::new);

    public static final int SLOT_COUNT = 5;
    public static final int DATA_ENERGY = 0;
    public static final int DATA_MAX_ENERGY = 1;
    public static final int DATA_COOK_PROGRESS = 2;
    public static final int DATA_COOK_TIME = 3;
    public static final int DATA_GEAR_TIER = 4;
    public static final int DATA_COUNT = 5;

    private final Container container;
    private final ContainerData data;

    /** The client side: empty slots and data, filled by the server's sync. */
    public DustSmelterMk2ScreenHandler(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new SimpleContainer(SLOT_COUNT), new SimpleContainerData(DATA_COUNT));
    }

    public DustSmelterMk2ScreenHandler(int containerId, Inventory playerInventory, Container container, ContainerData data) {
        super(MENU_TYPE, containerId);
        this.container = container;
        this.data = data;

        // Lane A and lane B: input on the left of each progress arrow, output on its right.
        addSlot(new Slot(container, 0, 56, 24));
        addSlot(new Slot(container, 1, 56, 48));
        addSlot(new Slot(container, 2, 116, 24));
        addSlot(new Slot(container, 3, 116, 48));
        // The gear slot in the top right corner.
        addSlot(new Slot(container, 4, 152, 8));

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
        }

        addDataSlots(data);
    }

    /** Shift-clicking moves nothing. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    public int getEnergy() {
        return data.get(DATA_ENERGY);
    }

    public int getMaxEnergy() {
        return data.get(DATA_MAX_ENERGY);
    }

    public boolean isCooking() {
        return data.get(DATA_COOK_PROGRESS) > 0;
    }

    /** The stored energy scaled to a bar of the given size; 0 without capacity. */
    public int getScaledEnergy(int size) {
        int max = getMaxEnergy();
        return max <= 0 ? 0 : (int) ((long) getEnergy() * size / max);
    }

    /** The cook progress scaled to an arrow of the given size; 0 when not cooking. */
    public int getScaledCookProgress(int size) {
        int progress = data.get(DATA_COOK_PROGRESS);
        int time = data.get(DATA_COOK_TIME);
        return progress <= 0 || time <= 0 ? 0 : progress * size / time;
    }

    /** The installed gear's tier; NONE for an empty slot or an unknown value. */
    public GearTier getGearTier() {
        int ordinal = data.get(DATA_GEAR_TIER);
        GearTier[] tiers = GearTier.values();
        return ordinal >= 0 && ordinal < tiers.length ? tiers[ordinal] : GearTier.NONE;
    }
}
