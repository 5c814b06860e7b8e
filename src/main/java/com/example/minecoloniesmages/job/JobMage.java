package com.example.minecoloniesmages.job;

import com.example.minecoloniesmages.registration.MageModelTypes;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.core.colony.jobs.AbstractJobGuard;

import net.minecraft.resources.ResourceLocation;

/**
 * The mage guard job: produced by the minecolonies:mage job entry and hired through the mage
 * guard type's module on military buildings.
 */
public class JobMage extends AbstractJobGuard<JobMage> {
    public JobMage(ICitizenData entity) {
        super(entity);
    }

    @Override
    public EntityAIMage generateGuardAI() {
        // Each call builds a new AI bound to this job.
        return new EntityAIMage(this);
    }

    /**
     * Mages are drawn with the mage citizen model type registered on the client.
     */
    @Override
    public ResourceLocation getModel() {
        // This must be the same id the client registers the model type under; ClientSetupTest
        // looks it up by MAGE_ID.
        return MageModelTypes.MAGE_ID;
    }
}
