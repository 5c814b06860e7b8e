// Stand-in for MineColonies 1.21.1: the data of one citizen of a colony.
package com.minecolonies.api.colony;

import java.util.Optional;
import java.util.UUID;

import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.entity.ai.JobStatus;
import com.minecolonies.api.inventory.InventoryCitizen;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.entity.citizen.EntityCitizen;

public interface ICitizenData
{
    int getId();

    String getName();

    IColony getColony();

    IJob<?> getJob();

    /** Null leaves the citizen without a job. */
    void setJob(IJob<?> job);

    JobStatus getJobStatus();

    void setJobStatus(JobStatus status);

    /** Empty while the citizen is not spawned in the world. */
    Optional<EntityCitizen> getEntity();

    /** The building of the citizen's job, or null. */
    AbstractBuilding getWorkBuilding();

    InventoryCitizen getInventory();

    /** Opens a request of the citizen in its colony; returns the request's id. */
    UUID createRequestAsync(IRequestable requestable);
}
