// Stand-in for MineColonies 1.21.1: a building of a colony, with its level and its modules keyed by producer.
package com.minecolonies.core.colony.buildings;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.google.common.collect.ImmutableList;
import com.google.common.reflect.TypeToken;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;

import net.minecraft.core.BlockPos;

public class AbstractBuilding
{
    private final BuildingEntry buildingType;
    private final IColony colony;
    private final BlockPos position;
    private final Map<String, AbstractBuildingModule> modulesMap = new LinkedHashMap<>();
    private int buildingLevel;

    public AbstractBuilding(final BuildingEntry buildingType, final IColony colony, final BlockPos position)
    {
        this.buildingType = buildingType;
        this.colony = colony;
        this.position = position;
    }

    public BuildingEntry getBuildingType()
    {
        return buildingType;
    }

    public IColony getColony()
    {
        return colony;
    }

    public BlockPos getID()
    {
        return position;
    }

    public int getBuildingLevel()
    {
        return buildingLevel;
    }

    public void setBuildingLevel(final int buildingLevel)
    {
        this.buildingLevel = buildingLevel;
    }

    public Collection<AbstractBuildingModule> getModules()
    {
        return modulesMap.values();
    }

    public void registerModule(final AbstractBuildingModule module)
    {
        final String key = module.getProducer() == null ? module.getClass().getName() : module.getProducer().getRuntimeID();
        if (modulesMap.containsKey(key))
        {
            throw new IllegalArgumentException("Trying to register same module twice: " + key);
        }
        modulesMap.put(key, module);
    }

    /** The citizen's requests in this building's colony that are still open, of the type and passing the filter. */
    public <R extends IRequestable> ImmutableList<IRequest<? extends R>> getOpenRequestsOfTypeFiltered(
        final ICitizenData citizen, final TypeToken<R> type, final Predicate<IRequest<? extends R>> filter)
    {
        return colony.getRequestManager().getOpenRequests(citizen, type, filter);
    }
}
