// Stand-in for Minecraft's EntityDataSerializers (not served here): the synched value types the mod uses.
package net.minecraft.network.syncher;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class EntityDataSerializers {
    /**
     * These serializers get no numeric ids here, whereas Minecraft registers each one.
     */
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>(ByteBufCodecs.VAR_INT);
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>(
            StreamCodec.<ByteBuf, Boolean>of(ByteBuf::writeBoolean, ByteBuf::readBoolean));

    private EntityDataSerializers() {
    }
}
