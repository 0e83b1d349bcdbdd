// Stand-in for Minecraft's EndCrystal (not served here): a crystal that is destroyed by any hit and reports it to the fight.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EnderDragonFight;

public class EndCrystal extends Entity {
    private boolean permanentlyInvulnerable;

    public EndCrystal(EntityType<? extends EndCrystal> type, Level level) {
        super(type, level);
    }

    public EndCrystal(Level level, double x, double y, double z) {
        this(EntityType.END_CRYSTAL, level);
        setPos(x, y, z);
    }

    /**
     * A no-op here; Minecraft keeps this flag in synched data.
     */
    public void setShowBottom(boolean showBottom) {
    }

    public void setPermanentlyInvulnerable(boolean permanentlyInvulnerable) {
        this.permanentlyInvulnerable = permanentlyInvulnerable;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || permanentlyInvulnerable || isInvulnerableTo(level, source)) {
            return false;
        }
        // Minecraft also explodes here unless the damage was explosive.
        remove(RemovalReason.KILLED);
        EnderDragonFight fight = level.getDragonFight();
        if (fight != null) {
            fight.onCrystalDestroyed(this, source);
        }
        return true;
    }
}
