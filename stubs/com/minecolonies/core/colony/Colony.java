// Stand-in for MineColonies 1.21.1: a colony: its citizens, buildings, research and requests.
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.managers.BuildingManager;
import com.minecolonies.core.colony.managers.CitizenManager;
import com.minecolonies.core.colony.requestsystem.RequestManager;
import com.minecolonies.core.research.ResearchManager;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class Colony implements IColony
{
    private final int id;
    private final Level world;
    private final BlockPos center;
    private final CitizenManager citizenManager = new CitizenManager(this);
    private final BuildingManager buildingManager = new BuildingManager(this);
    private final ResearchManager researchManager = new ResearchManager();
    private final RequestManager requestManager = new RequestManager();

    public Colony(final int id, final Level world, final BlockPos center)
    {
        this.id = id;
        this.world = world;
        this.center = center;
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public ResourceKey<Level> getDimension()
    {
        return world.dimension();
    }

    public Level getWorld()
    {
        return world;
    }

    public BlockPos getCenter()
    {
        return center;
    }

    @Override
    public CitizenManager getCitizenManager()
    {
        return citizenManager;
    }

    @Override
    public BuildingManager getCommonBuildingManager()
    {
        return buildingManager;
    }

    @Override
    public ResearchManager getResearchManager()
    {
        return researchManager;
    }

    @Override
    public RequestManager getRequestManager()
    {
        return requestManager;
    }
}
