// Stand-in for NeoForge FML 4 (the mod loader): a set-up event whose listeners may hand work to the main thread.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;

public abstract class ParallelDispatchEvent extends Event
{
    private final List<Runnable> work = new ArrayList<>();

    /**
     * Returns nothing here; NeoForge returns a CompletableFuture.
     */
    public void enqueueWork(final Runnable runnable)
    {
        work.add(runnable);
    }

    /** Called by the loader on the main thread once every listener ran. */
    public void runEnqueuedWork()
    {
        work.forEach(Runnable::run);
        work.clear();
    }
}
