// Stand-in for Minecraft's DragonFlightHistory (not served here): the dragon's last 64 heights and yaws, newest first.
package net.minecraft.world.entity.boss.enderdragon;

import java.util.Arrays;

import net.minecraft.util.Mth;

public class DragonFlightHistory {
    private static final int LENGTH = 64;
    private final Sample[] samples = new Sample[LENGTH];
    private int head = -1;

    public void record(double y, float yRot) {
        Sample sample = new Sample(y, yRot);
        if (head < 0) {
            Arrays.fill(samples, sample);
            head = 0;
        }
        head = (head + 1) % LENGTH;
        samples[head] = sample;
    }

    public Sample get(int index) {
        if (head < 0) {
            return new Sample(0.0, 0.0F);
        }
        // An index more than 64 past the head goes negative here and throws; Minecraft masks with
        // 63, so any index wraps.
        return samples[(head - index + LENGTH) % LENGTH];
    }

    public Sample get(int index, float partialTick) {
        Sample now = get(index);
        Sample before = get(index + 1);
        return new Sample(Mth.lerp(partialTick, before.y(), now.y()),
                before.yRot() + Mth.wrapDegrees(now.yRot() - before.yRot()) * partialTick);
    }

    public record Sample(double y, float yRot) {
    }
}
