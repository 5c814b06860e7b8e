// Stand-in for MineColonies 1.21.1: a citizen entity's link to its colony and work building.
package com.minecolonies.core.entity.citizen.citizenhandlers;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

public class CitizenColonyHandler
{
    private final ICitizenData citizenData;

    public CitizenColonyHandler(final ICitizenData citizenData)
    {
        this.citizenData = citizenData;
    }

    public AbstractBuilding getWorkBuilding()
    {
        return citizenData.getWorkBuilding();
    }

    public IColony getColonyOrRegister()
    {
        // Registers nothing here, unlike MineColonies.
        return citizenData.getColony();
    }
}
