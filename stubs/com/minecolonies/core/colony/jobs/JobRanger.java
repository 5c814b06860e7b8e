// Stand-in for MineColonies 1.21.1: the archer job; its stand-in AI only keeps a target (it has no bow here).
package com.minecolonies.core.colony.jobs;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.core.colony.buildings.AbstractBuildingGuards;
import com.minecolonies.core.entity.ai.workers.guard.AbstractEntityAIGuard;

public class JobRanger extends AbstractJobGuard<JobRanger>
{
    public JobRanger(final ICitizenData citizen)
    {
        super(citizen);
    }

    @Override
    public AbstractEntityAIGuard<JobRanger, AbstractBuildingGuards> generateGuardAI()
    {
        return new AbstractEntityAIGuard<>(this) {};
    }
}
