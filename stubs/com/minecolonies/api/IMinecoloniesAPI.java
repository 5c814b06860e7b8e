// Stand-in for MineColonies 1.21.1: the API entry point.
package com.minecolonies.api;

import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.apiimp.CommonMinecoloniesAPIImpl;
import com.minecolonies.core.colony.ColonyManager;

import net.minecraft.core.Registry;

public interface IMinecoloniesAPI
{
    static IMinecoloniesAPI getInstance()
    {
        return CommonMinecoloniesAPIImpl.INSTANCE;
    }

    ColonyManager getColonyManager();

    Registry<BuildingEntry> getBuildingRegistry();
}
