// Stand-in for MineColonies 1.21.1: the module of a guard building that hires guards of one guard type, up to its size limit.
package com.minecolonies.core.colony.buildings.modules;

import java.util.List;
import java.util.function.Function;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;
import com.minecolonies.api.colony.guardtype.GuardType;
import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

public class GuardBuildingModule extends AbstractBuildingModule
{
    private final GuardType guardType;
    private final Function<AbstractBuilding, Integer> sizeLimit;

    /** The stand-in world has no weather, so whether guards work in the rain is not kept. */
    public GuardBuildingModule(final GuardType guardType, final boolean canWorkDuringTheRain, final Function<AbstractBuilding, Integer> sizeLimit)
    {
        this.guardType = guardType;
        this.sizeLimit = sizeLimit;
    }

    public GuardType getGuardType()
    {
        return guardType;
    }

    public int getModuleMax()
    {
        return sizeLimit.apply(getBuilding());
    }

    /** The citizens whose job is this guard type's, at this building. */
    public List<ICitizenData> getAssignedCitizen()
    {
        return getBuilding().getColony().getCitizenManager().getCitizens().stream()
            .filter(citizen -> citizen.getWorkBuilding() == getBuilding() && guardType.getClazz().isInstance(citizen.getJob()))
            .toList();
    }

    /** Gives the citizen this guard type's job here, unless it already has it or the module is full. */
    public boolean assignCitizen(final ICitizenData citizen)
    {
        final List<ICitizenData> assigned = getAssignedCitizen();
        if (assigned.contains(citizen) || assigned.size() >= getModuleMax())
        {
            return false;
        }
        final IJob<?> job = guardType.getJobEntry().produceJob(citizen);
        job.setWorkBuilding(getBuilding());
        citizen.setJob(job);
        return true;
    }
}
