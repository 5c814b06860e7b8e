// Stand-in for MineColonies 1.21.1: a colony.
package com.minecolonies.api.colony;

import com.minecolonies.core.colony.managers.BuildingManager;
import com.minecolonies.core.colony.managers.CitizenManager;
import com.minecolonies.core.colony.requestsystem.RequestManager;
import com.minecolonies.core.research.ResearchManager;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface IColony
{
    int getID();

    ResourceKey<Level> getDimension();

    CitizenManager getCitizenManager();

    BuildingManager getCommonBuildingManager();

    ResearchManager getResearchManager();

    RequestManager getRequestManager();
}
