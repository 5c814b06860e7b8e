package com.example.minecoloniesmages.job;

import com.example.minecoloniesmages.event.MageGuardCombatHandler;
import com.example.minecoloniesmages.request.MageSpellbookRequestHelper;
import com.minecolonies.core.colony.buildings.AbstractBuildingGuards;
import com.minecolonies.core.entity.ai.workers.guard.AbstractEntityAIGuard;

import net.minecraft.world.entity.LivingEntity;

/**
 * The mage's guard AI. Moving and advancing a channelled cast are left to
 * MageGuardCombatHandler's tick handler; this only asks for a spellbook and starts casts.
 */
public class EntityAIMage extends AbstractEntityAIGuard<JobMage, AbstractBuildingGuards> {
    public EntityAIMage(JobMage job) {
        super(job);
    }

    /**
     * Without a usable spellbook the mage only waits for the requested one; while a channelled
     * cast runs no new cast is started.
     */
    @Override
    protected void guardTick() {
        AbstractBuildingGuards building = getOwnBuilding();
        // A missing building or a true result from the spellbook request ends the tick before any
        // casting.
        if (building == null || MageSpellbookRequestHelper.ensureSpellbookRequested(worker, building)) {
            return;
        }
        // Checked before the target is read, so a running channel is never cut short by a new
        // cast.
        if (MageGuardCombatHandler.isContinuousCastActive(worker)) {
            return;
        }
        LivingEntity target = worker.getTarget();
        // With no target, or while not ready to cast, the tick does nothing.
        if (target != null && MageGuardCombatHandler.isReadyToCast(worker)) {
            MageGuardCombatHandler.tryCastAtTarget(worker, target);
        }
    }
}
