// Stand-in for MineColonies 1.21.1: keeps the colonies of all dimensions.
package com.minecolonies.core.colony;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class ColonyManager
{
    private final List<Colony> colonies = new ArrayList<>();

    public Colony createColony(final Level level, final BlockPos center)
    {
        final Colony colony = new Colony(colonies.size() + 1, level, center);
        colonies.add(colony);
        return colony;
    }

    public List<Colony> getAllColonies()
    {
        return List.copyOf(colonies);
    }

    public List<Colony> getColonies(final Level level)
    {
        return colonies.stream().filter(colony -> colony.getWorld() == level).toList();
    }

    /** The colony of the level whose centre is nearest the position, or null when the level has none. */
    public Colony getClosestColony(final Level level, final BlockPos pos)
    {
        return getColonies(level).stream().min(Comparator.comparingDouble(colony -> colony.getCenter().distSqr(pos))).orElse(null);
    }
}
