/*
 * Client-only setup that binds the Dust Smelter Mk2 menu type to its screen constructor, so a menu
 * of that type opens as a DustSmelterMk2Screen.
 */
package net.ralsalor;

import net.ralsalor.screen.DustSmelterMk2Screen;
import net.ralsalor.screen.DustSmelterMk2ScreenHandler;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.gui.screens.MenuScreens;

/** The client entrypoint of the ralsalor part: the Dust Smelter Mk2 screen. */
public final class RalsaLorModClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        MenuScreens.register(DustSmelterMk2ScreenHandler.MENU_TYPE, DustSmelterMk2Screen::new);
    }
}
