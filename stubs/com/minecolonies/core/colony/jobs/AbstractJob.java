// Stand-in for MineColonies 1.21.1: base of the jobs.
package com.minecolonies.core.colony.jobs;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import net.minecraft.resources.ResourceLocation;

public abstract class AbstractJob<AI, J extends AbstractJob<AI, J>> implements IJob<AI>
{
    private static final ResourceLocation SETTLER_MODEL = ResourceLocation.fromNamespaceAndPath("minecolonies", "settler");

    private final ICitizenData citizen;
    private AbstractBuilding workBuilding;
    private AI workerAI;

    protected AbstractJob(final ICitizenData citizen)
    {
        this.citizen = citizen;
    }

    public abstract AI generateAI();

    @Override
    public ICitizenData getCitizen()
    {
        return citizen;
    }

    @Override
    public AI getWorkerAI()
    {
        if (workerAI == null)
        {
            workerAI = generateAI();
        }
        return workerAI;
    }

    @Override
    public AbstractBuilding getWorkBuilding()
    {
        return workBuilding;
    }

    @Override
    public void setWorkBuilding(final AbstractBuilding building)
    {
        this.workBuilding = building;
    }

    @Override
    public ResourceLocation getModel()
    {
        return SETTLER_MODEL;
    }
}
