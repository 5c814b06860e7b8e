// Stand-in for MineColonies 1.21.1: the buildings of a colony, by position.
package com.minecolonies.core.colony.managers;

import java.util.LinkedHashMap;
import java.util.Map;

import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public class BuildingManager
{
    private final Colony colony;
    private final Map<BlockPos, AbstractBuilding> buildings = new LinkedHashMap<>();

    public BuildingManager(final Colony colony)
    {
        this.colony = colony;
    }

    public Map<BlockPos, AbstractBuilding> getBuildings()
    {
        return buildings;
    }

    /** True when a building of the type stands at the given level or higher. */
    public boolean hasBuilding(final ResourceLocation type, final int level, final boolean singleBuilding)
    {
        // The singleBuilding flag is ignored here, so one building of the type must reach the
        // level alone. In MineColonies, passing false lets the levels of all buildings of that
        // type count together.
        return buildings.values().stream().anyMatch(building -> building.getBuildingType().getRegistryName().equals(type) && building.getBuildingLevel() >= level);
    }

    /** Builds the hut at the position, or upgrades the hut of that type standing there, to the level. */
    public AbstractBuilding placeBuilding(final BuildingEntry type, final BlockPos pos, final int level)
    {
        AbstractBuilding building = buildings.get(pos);
        if (building == null || building.getBuildingType() != type)
        {
            building = type.produceBuilding(colony, pos);
            buildings.put(pos, building);
        }
        building.setBuildingLevel(level);
        return building;
    }
}
