/*
 * Takes over boss-bar drawing whenever any active boss event is styled by BossBarRenderer, and
 * leaves the overlay's own pass alone otherwise. Each frame the head hook hands the current event
 * ids to BossBarState.retain and then looks for a styled event. If it finds one, it cancels the
 * vanilla pass and stacks every bar itself: styled ones through BossBarRenderer.draw, others as a
 * centred name over a vanilla bar. The reset hook clears BossBarState before the overlay's own
 * reset runs.
 */
package com.talmemex.mysticalterrain.client.mixin;

import com.talmemex.mysticalterrain.client.boss.BossBarRenderer;
import com.talmemex.mysticalterrain.client.boss.BossBarState;

import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(BossHealthOverlay.class)
public abstract class BossHealthOverlayMixin {

    @Shadow
    @Final
    private Minecraft minecraft;

    @Shadow
    @Final
    Map<UUID, LerpingBossEvent> events;

    @Shadow
    private void extractBar(GuiGraphicsExtractor graphics, int leftX, int y, BossEvent event) {
        throw new AssertionError();
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void mysticalterrain$extractRenderState(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        // Called ahead of the early return, so it runs every frame whether or not any bar is
        // styled.
        BossBarState.retain(this.events.keySet());
        boolean styled = false;
        for (LerpingBossEvent event : this.events.values()) {
            if (BossBarRenderer.isStyled(event)) {
                styled = true;
                break;
            }
        }
        // Returning without cancelling lets vanilla draw every bar as usual.
        if (!styled) {
            return;
        }
        ci.cancel();
        int y = 4;
        boolean first = true;
        for (LerpingBossEvent event : this.events.values()) {
            if (BossBarRenderer.isStyled(event)) {
                // The value draw returns is added to y, so it acts as that bar's row height; the
                // last argument is true for every styled bar after the first styled one, because
                // unstyled rows never clear first.
                y += BossBarRenderer.draw(graphics, event, y, !first);
                first = false;
            } else {
                int x = graphics.guiWidth() / 2 - 91;
                Component name = event.getName();
                graphics.text(this.minecraft.font, name,
                        graphics.guiWidth() / 2 - this.minecraft.font.width(name) / 2, y, 0xFFFFFFFF);
                this.extractBar(graphics, x, y + 9, event);
                y += 19;
            }
            // Stops once the stack reaches a third of the screen: with GUI height 240 the limit is
            // 80, so four unstyled rows (y 4, 23, 42, 61) are drawn before y hits 80.
            if (y >= graphics.guiHeight() / 3) {
                break;
            }
        }
    }

    @Inject(method = "reset", at = @At("HEAD"))
    private void mysticalterrain$reset(CallbackInfo ci) {
        BossBarState.clear();
    }
}
