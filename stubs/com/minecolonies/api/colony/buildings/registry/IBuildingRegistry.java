// Stand-in for MineColonies 1.21.1: the building type registry.
package com.minecolonies.api.colony.buildings.registry;

import com.minecolonies.api.IMinecoloniesAPI;

import net.minecraft.core.Registry;

public interface IBuildingRegistry
{
    static Registry<BuildingEntry> getInstance()
    {
        return IMinecoloniesAPI.getInstance().getBuildingRegistry();
    }
}
