// Stand-in for Minecraft's MoveControl (not served here): turns a wanted position or strafe into the mob's move input.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected double speedModifier;
    protected float strafeForwards, strafeRight;
    protected Operation operation = Operation.WAIT;

    public enum Operation {
        WAIT, MOVE_TO, STRAFE
    }

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        if (operation != Operation.STRAFE) operation = Operation.MOVE_TO;
    }

    public void strafe(float forward, float right) {
        operation = Operation.STRAFE;
        strafeForwards = forward;
        strafeRight = right;
        speedModifier = 0.25;
    }

    private float baseSpeed() {
        return (float) mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    public void tick() {
        if (operation == Operation.STRAFE) {
            float speed = (float) (speedModifier * baseSpeed());
            float len = Math.max(1.0f, (float) Math.sqrt(strafeForwards * strafeForwards + strafeRight * strafeRight));
            mob.setSpeed(speed);
            mob.setZza(strafeForwards * speed / len);
            mob.setXxa(strafeRight * speed / len);
            operation = Operation.WAIT;
        } else if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
            if (dx * dx + dz * dz < 2.5E-7) {
                mob.setZza(0);
                return;
            }
            // The yaw is set at once; Minecraft turns at most 90 degrees a tick toward it.
            float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f;
            mob.setYRot(yaw);
            mob.setYBodyRot(yaw);
            mob.setSpeed((float) (speedModifier * baseSpeed()));
            // Jumps on a horizontal collision; Minecraft checks step height and the block ahead.
            if (wantedY > mob.getY() + 0.5 && mob.horizontalCollision) mob.getJumpControl().jump();
        } else {
            mob.setZza(0);
            mob.setXxa(0);
        }
    }
}
