// Stand-in for Minecraft's EnderDragonPhase (not served here): the dragon's phase kinds, each with an id and a phase factory.
package net.minecraft.world.entity.boss.enderdragon.phases;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Ids, names and order follow Minecraft's phase list; the seven simpler kinds share Plain.
 */
public class EnderDragonPhase<T extends DragonPhaseInstance> {
    private static final List<EnderDragonPhase<?>> PHASES = new ArrayList<>();

    public static final EnderDragonPhase<Plain> HOLDING_PATTERN = create(d -> new Plain(d, EnderDragonPhase.HOLDING_PATTERN), "HoldingPattern");
    public static final EnderDragonPhase<DragonStrafePlayerPhase> STRAFE_PLAYER = create(DragonStrafePlayerPhase::new, "StrafePlayer");
    public static final EnderDragonPhase<Plain> LANDING_APPROACH = create(d -> new Plain(d, EnderDragonPhase.LANDING_APPROACH), "LandingApproach");
    public static final EnderDragonPhase<DragonLandingPhase> LANDING = create(DragonLandingPhase::new, "Landing");
    public static final EnderDragonPhase<Plain> TAKEOFF = create(d -> new Plain(d, EnderDragonPhase.TAKEOFF), "Takeoff");
    public static final EnderDragonPhase<DragonSittingFlamingPhase> SITTING_FLAMING = create(DragonSittingFlamingPhase::new, "SittingFlaming");
    public static final EnderDragonPhase<Plain> SITTING_SCANNING = create(d -> new Plain(d, EnderDragonPhase.SITTING_SCANNING), "SittingScanning");
    public static final EnderDragonPhase<Plain> SITTING_ATTACKING = create(d -> new Plain(d, EnderDragonPhase.SITTING_ATTACKING), "SittingAttacking");
    public static final EnderDragonPhase<DragonChargePlayerPhase> CHARGING_PLAYER = create(DragonChargePlayerPhase::new, "ChargingPlayer");
    public static final EnderDragonPhase<Plain> DYING = create(d -> new Plain(d, EnderDragonPhase.DYING), "Dying");
    public static final EnderDragonPhase<Plain> HOVERING = create(d -> new Plain(d, EnderDragonPhase.HOVERING), "Hover");

    private final int id;
    private final String name;
    private final Function<EnderDragon, T> factory;

    private EnderDragonPhase(int id, String name, Function<EnderDragon, T> factory) {
        this.id = id;
        this.name = name;
        this.factory = factory;
    }

    private static <T extends DragonPhaseInstance> EnderDragonPhase<T> create(Function<EnderDragon, T> factory, String name) {
        EnderDragonPhase<T> phase = new EnderDragonPhase<>(PHASES.size(), name, factory);
        PHASES.add(phase);
        return phase;
    }

    public static EnderDragonPhase<?> getById(int id) {
        return id < 0 || id >= PHASES.size() ? HOLDING_PATTERN : PHASES.get(id);
    }

    public static int getCount() {
        return PHASES.size();
    }

    public T createInstance(EnderDragon dragon) {
        return factory.apply(dragon);
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name + " (#" + id + ")";
    }

    // The phases the mod only names: circling, approach, takeoff, scanning, attacking, dying and hovering.
    public static final class Plain extends AbstractDragonPhaseInstance {
        private final EnderDragonPhase<Plain> phase;
        private @Nullable Vec3 target;
        private int ticks;
        private double angle;

        Plain(EnderDragon dragon, EnderDragonPhase<Plain> phase) {
            super(dragon);
            this.phase = phase;
        }

        @Override
        public boolean isSitting() {
            return phase == SITTING_SCANNING || phase == SITTING_ATTACKING;
        }

        @Override
        public void begin() {
            target = null;
            ticks = 0;
        }

        @Override
        public void doServerTick(ServerLevel level) {
            ticks++;
            // Circling here steps pi/6 a time, so 12 waypoints sit 60 blocks out and 20 to 40 up.
            // Each one reached within 10 blocks gives a 1-in-10 chance to land, with no path
            // nodes, crystals or strafing.
            if (phase == HOLDING_PATTERN) {
                Vec3 centre = portalTop();
                if (target == null || dragon.position().distanceToSqr(target) < 100.0) {
                    if (target != null && dragon.getRandom().nextInt(10) == 0) {
                        dragon.getPhaseManager().setPhase(LANDING_APPROACH);
                        return;
                    }
                    angle += Math.PI / 6.0;
                    target = centre.add(Math.cos(angle) * 60.0, 20.0 + dragon.getRandom().nextFloat() * 20.0, Math.sin(angle) * 60.0);
                }
            } else if (phase == LANDING_APPROACH) {
                target = portalTop().add(0.0, 20.0, 0.0);
                if (dragon.position().distanceToSqr(target) < 100.0) {
                    dragon.getPhaseManager().setPhase(LANDING);
                }
            } else if (phase == TAKEOFF) {
                target = portalTop().add(0.0, 40.0, 0.0);
                if (dragon.position().distanceToSqr(target) < 100.0) {
                    dragon.getPhaseManager().setPhase(HOLDING_PATTERN);
                }
            } else if (phase == SITTING_SCANNING) {
                // Scanning never looks for players here; it simply takes off after 100 ticks.
                if (ticks >= 100) {
                    dragon.getPhaseManager().setPhase(TAKEOFF);
                }
            } else if (phase == SITTING_ATTACKING) {
                // Minecraft's sitting attack moves on to flaming; here it returns to scanning
                // after 40 ticks.
                if (ticks >= 40) {
                    dragon.getPhaseManager().setPhase(SITTING_SCANNING);
                }
            } else if (phase == DYING) {
                // Dies after 40 ticks wherever it is, only heading toward the point 20 above the
                // portal.
                target = portalTop().add(0.0, 20.0, 0.0);
                if (ticks >= 40) {
                    dragon.setHealth(0.0F);
                }
            }
        }

        @Override
        public @Nullable Vec3 getFlyTargetLocation() {
            return target;
        }

        @Override
        public EnderDragonPhase<Plain> getPhase() {
            return phase;
        }
    }
}
