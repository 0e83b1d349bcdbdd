// Stand-in for Minecraft's EnderDragonPhaseManager (not served here): the dragon's current phase (synched from the server) and one instance per phase kind.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPhaseManager {
    private final EnderDragon dragon;
    private final DragonPhaseInstance[] phases = new DragonPhaseInstance[EnderDragonPhase.getCount()];
    private DragonPhaseInstance currentPhase;

    public EnderDragonPhaseManager(EnderDragon dragon) {
        this.dragon = dragon;
        // Unlike Minecraft, which enters HOVERING through setPhase, this first phase gets no begin
        // and no synched phase data.
        this.currentPhase = getPhase(EnderDragonPhase.HOVERING);
    }

    public void setPhase(EnderDragonPhase<?> phase) {
        if (phase == currentPhase.getPhase()) {
            return;
        }
        currentPhase.end();
        currentPhase = getPhase(phase);
        if (!dragon.level().isClientSide()) {
            dragon.getEntityData().set(EnderDragon.DATA_PHASE, phase.getId());
        }
        currentPhase.begin();
    }

    public DragonPhaseInstance getCurrentPhase() {
        return currentPhase;
    }

    @SuppressWarnings("unchecked")
    public <T extends DragonPhaseInstance> T getPhase(EnderDragonPhase<T> phase) {
        int id = phase.getId();
        if (phases[id] == null) {
            phases[id] = phase.createInstance(dragon);
        }
        return (T) phases[id];
    }
}
