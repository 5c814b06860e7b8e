// Stand-in for MineColonies 1.21.1: a guard building (the barracks, barracks tower and guard tower all are one here).
package com.minecolonies.core.colony.buildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;

import net.minecraft.core.BlockPos;

public class AbstractBuildingGuards extends AbstractBuilding
{
    public AbstractBuildingGuards(final BuildingEntry buildingType, final IColony colony, final BlockPos position)
    {
        super(buildingType, colony, position);
    }
}
