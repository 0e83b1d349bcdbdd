package com.talmemex.mysticalterrain.gear;

import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Narrow client-side reads for the HUD overlay, wired in by the mod. Defaults
 * answer "nothing":
 *
 * <ul>
 *   <li>{@link #cooldown} — remaining ticks for a cooldown key.</li>
 *   <li>{@link #player} — the local player.</li>
 * </ul>
 */
public final class ClientView {

    /**
     * Mutable static hooks that the mod replaces on the client. Until then, every cooldown reads
     * as 0 and there is no player.
     */
    public static ToIntFunction<String> cooldown = key -> 0;
    /**
     * Callers must handle a null player, because that is the default answer.
     */
    public static Supplier<@Nullable Player> player = () -> null;

    private ClientView() {
    }

}
