// Stand-in for MineColonies 1.21.1: a module of a building, made by a module producer.
package com.minecolonies.api.colony.buildings.modules;

import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

public abstract class AbstractBuildingModule
{
    private AbstractBuilding building;
    private BuildingEntry.ModuleProducer producer;

    public AbstractBuilding getBuilding()
    {
        return building;
    }

    public void setBuilding(final AbstractBuilding building)
    {
        this.building = building;
    }

    public BuildingEntry.ModuleProducer getProducer()
    {
        return producer;
    }

    public void setProducer(final BuildingEntry.ModuleProducer producer)
    {
        this.producer = producer;
    }
}
