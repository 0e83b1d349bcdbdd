// Stand-in for Minecraft's AbstractDragonSittingPhase (not served here): a phase where the dragon sits on the portal.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/**
 * Unlike Minecraft, arrows still hurt a sitting dragon here.
 */
public abstract class AbstractDragonSittingPhase extends AbstractDragonPhaseInstance {
    public AbstractDragonSittingPhase(EnderDragon dragon) {
        super(dragon);
    }

    @Override
    public boolean isSitting() {
        return true;
    }
}
