// Stand-in for Minecraft's SoundType (not served here): a block's sound set, a name only (sound is a no-op).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType LANTERN = new SoundType("lantern");
    public static final SoundType DEEPSLATE_BRICKS = new SoundType("deepslate_bricks");

    /**
     * Only a name is kept; Minecraft's also holds volume, pitch and sounds.
     */
    private final String name;

    public SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
