// Stand-in for Minecraft's EndSpikeFeature (not served here): the ten End spikes' places and sizes, the same objects per level.
package net.minecraft.world.level.levelgen.feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

public class EndSpikeFeature {
    private static final int NUMBER_OF_SPIKES = 10;
    private static final int SPIKE_DISTANCE = 42;
    private static final Map<ServerLevel, List<EndSpike>> SPIKES = new WeakHashMap<>();

    public static List<EndSpike> getSpikesForLevel(ServerLevel level) {
        return SPIKES.computeIfAbsent(level, l -> createSpikes());
    }

    private static List<EndSpike> createSpikes() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < NUMBER_OF_SPIKES; i++) {
            order.add(i);
        }
        // The shuffle uses a fixed seed, so every level gets one layout; Minecraft seeds the spike
        // order from the level's world seed.
        Collections.shuffle(order, new Random(0L));
        List<EndSpike> spikes = new ArrayList<>();
        for (int i = 0; i < NUMBER_OF_SPIKES; i++) {
            double angle = 2.0 * (-Math.PI + Math.PI / NUMBER_OF_SPIKES * i);
            int x = (int) Math.floor(SPIKE_DISTANCE * Math.cos(angle));
            int z = (int) Math.floor(SPIKE_DISTANCE * Math.sin(angle));
            int size = order.get(i);
            spikes.add(new EndSpike(x, z, 2 + size / 3, 76 + size * 3));
        }
        return List.copyOf(spikes);
    }

    /**
     * Lacks Minecraft's guarded flag, which puts iron bars round some crystals.
     */
    public static class EndSpike {
        private final int centerX;
        private final int centerZ;
        private final int radius;
        private final int height;
        private final AABB topBoundingBox;

        public EndSpike(int centerX, int centerZ, int radius, int height) {
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.radius = radius;
            this.height = height;
            this.topBoundingBox = new AABB(centerX - radius, -2048, centerZ - radius, centerX + radius, 2048, centerZ + radius);
        }

        public int getCenterX() {
            return centerX;
        }

        public int getCenterZ() {
            return centerZ;
        }

        public int getRadius() {
            return radius;
        }

        public int getHeight() {
            return height;
        }

        public AABB getTopBoundingBox() {
            return topBoundingBox;
        }
    }
}
