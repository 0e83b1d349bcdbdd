// Stand-in for Minecraft's EntityDataSerializer (not served here): the wire codec of one synched value type.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record EntityDataSerializer<T>(StreamCodec<? super FriendlyByteBuf, T> codec) {
}
