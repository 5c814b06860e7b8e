// Stand-in for MineColonies 1.21.1: registers the jobs (the archer here) in its static initializer.
package com.minecolonies.apiimp.initializer;

import java.util.function.Supplier;

import com.minecolonies.api.colony.jobs.ModJobs;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.apiimp.CommonMinecoloniesAPIImpl;
import com.minecolonies.core.colony.jobs.JobRanger;
import com.minecolonies.core.colony.jobs.views.DefaultJobView;

import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModJobsInitializer
{
    public static final DeferredRegister<JobEntry> DEFERRED_REGISTER = DeferredRegister.create(CommonMinecoloniesAPIImpl.JOBS, "minecolonies");

    static
    {
        ModJobs.archer = register(DEFERRED_REGISTER, ModJobs.ARCHER_ID.getPath(), () -> new JobEntry(JobRanger::new, () -> DefaultJobView::new, ModJobs.ARCHER_ID));
    }

    private ModJobsInitializer()
    {
    }

    private static DeferredHolder<JobEntry, JobEntry> register(final DeferredRegister<JobEntry> deferredRegister, final String path, final Supplier<JobEntry> supplier)
    {
        return deferredRegister.register(path, supplier);
    }
}
