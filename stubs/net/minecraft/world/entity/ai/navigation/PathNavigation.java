// Stand-in for Minecraft 1.21.1: walks a mob in a straight line to its destination (the world has no blocks).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class PathNavigation
{
    private static final double BLOCKS_PER_TICK = 0.25D;

    private final Mob mob;
    private double targetX;
    private double targetZ;
    private double speed;
    private boolean moving;

    public PathNavigation(final Mob mob)
    {
        this.mob = mob;
    }

    /**
     * The y argument is ignored, so the mob keeps its height while walking.
     */
    public boolean moveTo(final double x, final double y, final double z, final double speed)
    {
        this.targetX = x;
        this.targetZ = z;
        this.speed = speed;
        this.moving = true;
        // Always true here, whereas Minecraft returns false when no path can be found.
        return true;
    }

    public boolean moveTo(final Entity entity, final double speed)
    {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    public void tick()
    {
        if (!moving)
        {
            return;
        }
        final double dx = targetX - mob.getX();
        final double dz = targetZ - mob.getZ();
        final double distance = Math.sqrt(dx * dx + dz * dz);
        final double step = BLOCKS_PER_TICK * speed;
        if (distance <= step)
        {
            mob.setPos(targetX, mob.getY(), targetZ);
            moving = false;
            return;
        }
        mob.setPos(mob.getX() + dx / distance * step, mob.getY(), mob.getZ() + dz / distance * step);
    }
}
