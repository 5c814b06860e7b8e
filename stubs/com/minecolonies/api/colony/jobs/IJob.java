// Stand-in for MineColonies 1.21.1: a citizen's job.
package com.minecolonies.api.colony.jobs;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import net.minecraft.resources.ResourceLocation;

public interface IJob<AI>
{
    ICitizenData getCitizen();

    /** Made on first use, once the citizen's entity exists. */
    AI getWorkerAI();

    AbstractBuilding getWorkBuilding();

    void setWorkBuilding(AbstractBuilding building);

    /** Id of the citizen model type the job's worker is drawn with. */
    ResourceLocation getModel();
}
