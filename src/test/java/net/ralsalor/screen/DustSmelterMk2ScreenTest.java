/*
 * Checks the dust smelter Mk2 screen by drawing one frame into a recording graphics object and
 * comparing what was drawn. frame fills the menu's data slots, builds the screen through
 * MenuScreens as the game would, and returns the recorded draws. boxes and tooltips turn those
 * draws into position-and-size strings or tooltip texts that are easy to compare. The container
 * and inventory are fields, so an item placed in the container stays for the rest of that test.
 * Positions are given as offsets from the panel's corner at X, Y.
 */
package net.ralsalor.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.talmemex.mysticalterrain.TestHost;

import net.ralsalor.item.ModItems;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class DustSmelterMk2ScreenTest {
    // The 176x166 panel centred on the 480x270 GUI-scaled window.
    private static final int X = 152;
    /**
     * Both values are (window - panel) / 2: (480 - 176) / 2 = 152 and (270 - 166) / 2 = 52.
     */
    private static final int Y = 52;

    private final SimpleContainer container = new SimpleContainer(DustSmelterMk2ScreenHandler.SLOT_COUNT);
    private final Inventory inventory = TestHost.player("smelter_user", 0, 64, 0).getInventory();

    /** Opens the screen on a menu whose data holds energy, capacity, progress and cook time, and draws one frame. */
    private List<GuiGraphicsExtractor.Draw> frame(int energy, int max, int progress, int time, int mouseX, int mouseY) {
        SimpleContainerData data = new SimpleContainerData(DustSmelterMk2ScreenHandler.DATA_COUNT);
        data.set(DustSmelterMk2ScreenHandler.DATA_ENERGY, energy);
        data.set(DustSmelterMk2ScreenHandler.DATA_MAX_ENERGY, max);
        data.set(DustSmelterMk2ScreenHandler.DATA_COOK_PROGRESS, progress);
        data.set(DustSmelterMk2ScreenHandler.DATA_COOK_TIME, time);
        DustSmelterMk2ScreenHandler menu = new DustSmelterMk2ScreenHandler(1, inventory, container, data);
        AbstractContainerScreen<DustSmelterMk2ScreenHandler> screen =
                MenuScreens.create(DustSmelterMk2ScreenHandler.MENU_TYPE, menu, inventory, Component.literal("Smelter"));
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        // Mouse coordinates use the same scaled units as X and Y, so a panel point is passed as X
        // or Y plus its offset.
        screen.extractRenderState(graphics, mouseX, mouseY, 0f);
        return graphics.draws;
    }

    private static List<String> boxes(List<GuiGraphicsExtractor.Draw> draws, String kind) {
        // Draw coordinates are cast to int so the strings match the integer positions built from X
        // and Y, while width and height are printed as stored.
        return draws.stream().filter(d -> d.kind().equals(kind))
                .map(d -> (int) d.x() + "," + (int) d.y() + " " + d.w() + "x" + d.h()).toList();
    }

    private static List<String> tooltips(List<GuiGraphicsExtractor.Draw> draws) {
        return draws.stream().filter(d -> d.kind().equals("tooltip")).map(GuiGraphicsExtractor.Draw::text).toList();
    }

    @Test
    void drawsScaledEnergyBarAndBothLanesWithTheEnergyTooltipOverTheBar() {
        // 400 of 800 energy is 25 of 50 bar pixels, rising from y + 70; 50 of 100 progress is 12 of 24 lane pixels.
        List<GuiGraphicsExtractor.Draw> draws = frame(400, 800, 50, 100, X + 25, Y + 40);
        // The expected blits in draw order are: the backdrop; the energy fill, whose top is 70 -
        // 25 = 45; then lane A above lane B, 24 pixels apart and both 17 tall.
        assertEquals(List.of(X + "," + Y + " 176x166", (X + 18) + "," + (Y + 45) + " 16x25",
                (X + 77) + "," + (Y + 23) + " 12x17", (X + 77) + "," + (Y + 47) + " 12x17"), boxes(draws, "blit"));
        // The two sparks sit at the leading edge of the fills.
        assertEquals(2, boxes(draws, "fill").stream().filter(b -> b.startsWith((X + 88) + ",") && b.endsWith(" 2x2")).count());
        List<String> tips = tooltips(draws);
        // The mouse at panel point (25, 40) is above the 25-pixel fill, which starts at y 45, yet
        // still gets the tooltip, so hovering counts over the empty part of the bar too.
        assertEquals(1, tips.size());
        assertTrue(tips.get(0).contains("Energy Buffer") && tips.get(0).contains("400 / 800 FE"), tips.get(0));
    }

    @Test
    void noEnergyNoCapacityOrNoProgressDrawsOnlyTheBackdrop() {
        // With zero energy and zero progress only the backdrop is drawn, and the mouse at (0, 0)
        // is outside the panel.
        assertEquals(List.of(X + "," + Y + " 176x166"), boxes(frame(0, 800, 0, 100, 0, 0), "blit"));
        // Capacity 0 and cook time 0 would be zero denominators in the fill ratios, and even with
        // energy 500 and progress 30 no fill or spark may be drawn.
        List<GuiGraphicsExtractor.Draw> draws = frame(500, 0, 30, 0, 0, 0);
        assertEquals(List.of(X + "," + Y + " 176x166"), boxes(draws, "blit"));
        assertEquals(List.of(), boxes(draws, "fill"));
        // There is no tooltip either, since the mouse at (0, 0) lies left of and above the panel
        // corner at (152, 52).
        assertEquals(List.of(), tooltips(draws));
    }

    @Test
    void emptyInputSlotShowsItsLaneHelperAndAFilledOneNothing() {
        // Slot 1, lane B's input, sits at (56, 48) of the panel.
        List<String> tips = tooltips(frame(0, 800, 0, 100, X + 60, Y + 52));
        // Panel point (60, 52) is 4 pixels into slot 1, which starts at (56, 48), so the empty
        // slot's helper tooltip shows and names its lane.
        assertEquals(1, tips.size());
        assertTrue(tips.get(0).contains("(Lane B)"), tips.get(0));
        // Filling slot 1 must remove the helper, leaving no tooltip at the same mouse point.
        container.setItem(1, new ItemStack(ModItems.MANYULLYN_INGOT));
        assertEquals(List.of(), tooltips(frame(0, 800, 0, 100, X + 60, Y + 52)));
    }
}
