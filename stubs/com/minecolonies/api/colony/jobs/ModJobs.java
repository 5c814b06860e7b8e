// Stand-in for MineColonies 1.21.1: holders of the registered jobs.
package com.minecolonies.api.colony.jobs;

import com.minecolonies.api.colony.jobs.registry.JobEntry;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class ModJobs
{
    public static final ResourceLocation ARCHER_ID = ResourceLocation.fromNamespaceAndPath("minecolonies", "archer");

    public static DeferredHolder<JobEntry, JobEntry> archer;

    private ModJobs()
    {
    }
}
