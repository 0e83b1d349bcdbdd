// Stand-in for Minecraft's Options (not served here): only the options the mod reads.
package net.minecraft.client;

public class Options {
    private final OptionInstance<AttackIndicatorStatus> attackIndicator = new OptionInstance<>(AttackIndicatorStatus.CROSSHAIR);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);

    public OptionInstance<AttackIndicatorStatus> attackIndicator() {
        return attackIndicator;
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }
}
