/*
 * Draws a two-lane dust smelter's client screen: a textured panel, an energy bar that grows
 * upward, two progress arrows that share one width, and a blinking spark at each arrow tip while
 * cooking. The menu supplies every live value through scaled getters, so this class only turns
 * them into pixel sizes and texture offsets. Tooltips go on top for the energy readout, the
 * installed gear tier and empty slots 0 to 4.
 */
package net.ralsalor.screen;

import java.util.List;

import net.ralsalor.block.custom.GearTier;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

@Environment(EnvType.CLIENT)
public class DustSmelterMk2Screen extends AbstractContainerScreen<DustSmelterMk2ScreenHandler> {

    /**
     * One 256 by 256 sheet holds the backdrop at its top-left and the fill sprites at the offsets
     * used below.
     */
    private static final Identifier GUI_TEXTURE =
            Identifier.fromNamespaceAndPath("ralsalor", "textures/gui/container/dust_smelter_mk2_gui.png");

    public DustSmelterMk2Screen(DustSmelterMk2ScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        this.titleLabelX = 8;
        this.titleLabelY = 7;
        this.inventoryLabelX = 8;
        // Keeps the inventory label 94 pixels above the panel's bottom edge, so it follows any
        // change to imageHeight.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractBackground(context, mouseX, mouseY, delta);
        // Centres the panel, so a 400-wide window with a 176-wide panel gives x = 112, and integer
        // division rounds odd leftovers down.
        int x = (width - imageWidth) / 2;
        int y = (height - imageHeight) / 2;

        // 1. Draw the primary backdrop
        context.blit(RenderPipelines.GUI_TEXTURED, GUI_TEXTURE, x, y, 0, 0, imageWidth, imageHeight, 256, 256);

        // 2. Energy Bar Fill
        int energyHeight = menu.getScaledEnergy(50); // scaled across layout box height
        // With energyHeight 20 the fill spans y+50 to y+70 and uses texture rows 30 to 49 of
        // column 208, so the bar rises from a fixed bottom at y+70. A height of zero draws
        // nothing.
        if (energyHeight > 0) {
            context.blit(RenderPipelines.GUI_TEXTURED, GUI_TEXTURE,
                    x + 18, y + 70 - energyHeight, 208, 50 - energyHeight, 16, energyHeight, 256, 256);
        }

        // 3. Dual-Track Progress Bar Fill
        int cookWidth = menu.getScaledCookProgress(24);
        // Both lanes use one cook width, so they always show the same progress, but they take
        // their sprites from different texture rows (14 and 32).
        if (cookWidth > 0) {
            // Lane A Fill
            context.blit(RenderPipelines.GUI_TEXTURED, GUI_TEXTURE, x + 77, y + 23, 176, 14, cookWidth, 17, 256, 256);
            // Lane B Fill
            context.blit(RenderPipelines.GUI_TEXTURED, GUI_TEXTURE, x + 77, y + 47, 176, 32, cookWidth, 17, 256, 256);

// Energy flicker animation for active smelting lanes
            if (menu.isCooking()) {
                // The animation runs on wall-clock time, not frames. Each Y offset is (time /
                // period) % 3 - 1, which gives -1, 0 or +1. Lane A steps every 100 ms and lane B
                // every 120 ms, so the two sparks drift out of step.
                long time = System.currentTimeMillis();
                // Calculate animation x offset (matches progress row coordinates)
                int sparkX = x + 77 + cookWidth - 1;

                // Lane A Energy Spark point
                int sparkY0 = y + 31 + (int)((time / 100) % 3) - 1;

                // Lane B Energy Spark point
                int sparkY1 = y + 55 + (int)((time / 120) % 3) - 1;

                // Alternates between golden yellow and orange
                int sparkColor = time / 80 % 2 == 0 ? 0xFFFFD700 : 0xFFFF4500;
                // Each spark is a 2 by 2 square that starts on the arrow's last filled column, so
                // it hangs one pixel past the fill.
                context.fill(sparkX, sparkY0, sparkX + 2, sparkY0 + 2, sparkColor);
                context.fill(sparkX, sparkY1, sparkX + 2, sparkY1 + 2, sparkColor);
            }
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        // The false argument draws both labels without a shadow.
        context.text(font, title, titleLabelX, titleLabelY, 0xFFFFCC60, false);
        context.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF373A40, false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        super.extractTooltip(context, mouseX, mouseY);

        // Uses the same centred origin as the background pass. The hover bounds are inclusive, and
        // the energy box is slightly larger than the drawn bar.
        int x = (width - imageWidth) / 2;
        int y = (height - imageHeight) / 2;

        // Energy Bar Interactive Tooltip
        if (mouseX >= x + 17 && mouseX <= x + 35 && mouseY >= y + 19 && mouseY <= y + 71) {
            context.setComponentTooltipForNextFrame(font, List.of(
                    Component.literal("\u00A76\u26A1 Energy Buffer"),
                    Component.literal(String.format("\u00A7e%,d / %,d FE",
                            menu.getEnergy(), menu.getMaxEnergy())),
                    Component.literal("\u00A77Base Usage: 60 FE/t (Dual Induction Lines)")
            ), mouseX, mouseY);
        }

        // Gear / Overclock Slot Tooltip
        if (mouseX >= x + 151 && mouseX <= x + 169 && mouseY >= y + 7 && mouseY <= y + 25) {
            // Shows nothing over the gear area when no gear is installed, and names the tier by
            // its enum constant.
            if (menu.getGearTier() != GearTier.NONE) {
                context.setComponentTooltipForNextFrame(font, List.of(
                        Component.literal("\u00A7d\u2699 Installed Gear Upgrade"),
                        Component.literal(String.format("\u00A77Speed Tier: \u00A7f%s", menu.getGearTier().name())),
                        Component.literal("\u00A78Accelerates both smelting lanes simultaneously.")
                ), mouseX, mouseY);
            }
        }

        // Empty slot helpers
        if (hoveredSlot != null && !hoveredSlot.hasItem()) {
            // Only empty slots get help text, so filled slots keep the normal item tooltip from
            // the parent call.
            int idx = hoveredSlot.index;
            // Slots with index 5 or higher get no help text.
            if (idx < 5) {
                switch (idx) {
                    // Slots 0 and 1 share one message, with the lane letter chosen from the index.
                    case 0, 1 -> context.setComponentTooltipForNextFrame(font, List.of(
                            Component.literal("\u00A7e\uD83D\uDCE5 Dual Dust Input Slot"),
                            Component.literal("\u00A77Insert metal dusts (Lane " + (idx == 0 ? "A" : "B") + "):"),
                            Component.literal("\u00A7f\u2022 Iron, Copper, Gold, Titanium, Bauxite, Tin..."),
                            Component.literal("\u00A77Smelts 2 items simultaneously.")
                    ), mouseX, mouseY);
                    case 2, 3 -> context.setComponentTooltipForNextFrame(font, List.of(
                            Component.literal("\u00A7a\u2728 Master Ingot Output"),
                            Component.literal("\u00A77Smelted metal ingots appear here.")
                    ), mouseX, mouseY);
                    case 4 -> context.setComponentTooltipForNextFrame(font, List.of(
                            Component.literal("\u00A7d\u2699\uFE0F Gear Upgrade Slot"),
                            Component.literal("\u00A77Insert a Gear or Blaze Overclock Core:"),
                            Component.literal("\u00A7f\u2022 Drastically accelerates dual-channel smelting speed.")
                    ), mouseX, mouseY);
                }
            }
        }
    }
}
