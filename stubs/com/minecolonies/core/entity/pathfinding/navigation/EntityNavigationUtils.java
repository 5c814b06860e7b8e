// Stand-in for MineColonies 1.21.1: path helpers for MineColonies' mobs (straight lines: the stand-in world has no blocks).
package com.minecolonies.core.entity.pathfinding.navigation;

import com.minecolonies.api.entity.other.AbstractFastMinecoloniesEntity;

import net.minecraft.core.BlockPos;

public final class EntityNavigationUtils
{
    private EntityNavigationUtils()
    {
    }

    /** True once the entity is within range of the position; otherwise it starts walking there. */
    public static boolean walkToPos(final AbstractFastMinecoloniesEntity entity, final BlockPos pos, final int range, final boolean safeDestination, final double speed)
    {
        final double dx = pos.getX() + 0.5D - entity.getX();
        final double dz = pos.getZ() + 0.5D - entity.getZ();
        if (dx * dx + dz * dz <= (double) range * range)
        {
            return true;
        }
        entity.getNavigation().moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, speed);
        return false;
    }

    /** True once the entity is the distance away from the position; otherwise it starts walking directly away. */
    public static boolean walkAwayFrom(final AbstractFastMinecoloniesEntity entity, final BlockPos avoid, final int distance, final double speed)
    {
        double dx = entity.getX() - (avoid.getX() + 0.5D);
        double dz = entity.getZ() - (avoid.getZ() + 0.5D);
        final double length = Math.sqrt(dx * dx + dz * dz);
        if (length >= distance)
        {
            return true;
        }
        dx = length < 0.001D ? 1.0D : dx / length;
        dz = length < 0.001D ? 0.0D : dz / length;
        entity.getNavigation().moveTo(avoid.getX() + 0.5D + dx * distance, entity.getY(), avoid.getZ() + 0.5D + dz * distance, speed);
        return false;
    }
}
