// Stand-in for MineColonies 1.21.1: the data of one citizen: job, inventory, entity.
package com.minecolonies.core.colony;

import java.util.Optional;
import java.util.UUID;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.entity.ai.JobStatus;
import com.minecolonies.api.inventory.InventoryCitizen;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.entity.citizen.EntityCitizen;

public class CitizenData implements ICitizenData
{
    private final int id;
    private final String name;
    private final Colony colony;
    private final InventoryCitizen inventory = new InventoryCitizen();
    private IJob<?> job;
    private JobStatus jobStatus = JobStatus.IDLE;
    private EntityCitizen entity;

    public CitizenData(final int id, final String name, final Colony colony)
    {
        this.id = id;
        this.name = name;
        this.colony = colony;
    }

    @Override
    public int getId()
    {
        return id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public IColony getColony()
    {
        return colony;
    }

    @Override
    public IJob<?> getJob()
    {
        return job;
    }

    @Override
    public void setJob(final IJob<?> job)
    {
        this.job = job;
    }

    @Override
    public JobStatus getJobStatus()
    {
        return jobStatus;
    }

    @Override
    public void setJobStatus(final JobStatus status)
    {
        this.jobStatus = status;
    }

    @Override
    public Optional<EntityCitizen> getEntity()
    {
        return Optional.ofNullable(entity);
    }

    public void setEntity(final EntityCitizen entity)
    {
        this.entity = entity;
    }

    @Override
    public AbstractBuilding getWorkBuilding()
    {
        return job == null ? null : job.getWorkBuilding();
    }

    @Override
    public InventoryCitizen getInventory()
    {
        return inventory;
    }

    @Override
    public UUID createRequestAsync(final IRequestable requestable)
    {
        return colony.getRequestManager().createRequest(this, requestable);
    }
}
