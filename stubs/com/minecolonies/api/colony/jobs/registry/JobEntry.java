// Stand-in for MineColonies 1.21.1: a registered job: makes the job of a citizen, and carries the client's job view producer.
package com.minecolonies.api.colony.jobs.registry;

import java.util.function.Function;
import java.util.function.Supplier;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.jobs.IJob;

import net.minecraft.resources.ResourceLocation;

public class JobEntry
{
    private final Function<ICitizenData, IJob<?>> jobProducer;
    private final Supplier<Supplier<?>> jobViewProducer;
    private final ResourceLocation registryName;

    public JobEntry(final Function<ICitizenData, IJob<?>> jobProducer, final Supplier<Supplier<?>> jobViewProducer, final ResourceLocation registryName)
    {
        this.jobProducer = jobProducer;
        this.jobViewProducer = jobViewProducer;
        this.registryName = registryName;
    }

    public IJob<?> produceJob(final ICitizenData citizen)
    {
        return jobProducer.apply(citizen);
    }

    public ResourceLocation getRegistryName()
    {
        return registryName;
    }
}
