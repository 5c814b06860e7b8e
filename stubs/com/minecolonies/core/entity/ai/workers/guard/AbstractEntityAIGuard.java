// Stand-in for MineColonies 1.21.1: a guard's AI: each tick it keeps the guard's target on the nearest hostile mob in range, then runs the job's own step.
package com.minecolonies.core.entity.ai.workers.guard;

import java.util.Comparator;

import com.minecolonies.core.colony.buildings.AbstractBuildingGuards;
import com.minecolonies.core.colony.jobs.AbstractJobGuard;
import com.minecolonies.core.entity.citizen.EntityCitizen;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;

public abstract class AbstractEntityAIGuard<J extends AbstractJobGuard<J>, B extends AbstractBuildingGuards>
{
    private static final double GUARD_RANGE = 20.0D;

    protected final J job;
    protected final EntityCitizen worker;

    protected AbstractEntityAIGuard(final J job)
    {
        this.job = job;
        this.worker = job.getCitizen().getEntity().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    public B getOwnBuilding()
    {
        return (B) job.getWorkBuilding();
    }

    public final void tick()
    {
        final LivingEntity target = worker.getTarget();
        if (target == null || !target.isAlive() || worker.distanceToSqr(target) > GUARD_RANGE * GUARD_RANGE)
        {
            worker.setTarget(worker.level().getEntitiesOfClass(LivingEntity.class, worker.getBoundingBox().inflate(GUARD_RANGE)).stream()
                .filter(entity -> entity instanceof Enemy && entity.isAlive())
                .min(Comparator.comparingDouble(worker::distanceToSqr))
                .orElse(null));
        }
        guardTick();
    }

    /** The guard job's own work for this tick. */
    protected void guardTick()
    {
    }
}
