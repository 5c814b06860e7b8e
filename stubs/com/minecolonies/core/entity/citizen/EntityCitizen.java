// Stand-in for MineColonies 1.21.1: a citizen in the world; each tick it runs its job's AI.
package com.minecolonies.core.entity.citizen;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.api.entity.other.AbstractFastMinecoloniesEntity;
import com.minecolonies.api.inventory.InventoryCitizen;
import com.minecolonies.core.entity.ai.workers.guard.AbstractEntityAIGuard;
import com.minecolonies.core.entity.citizen.citizenhandlers.CitizenColonyHandler;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public class EntityCitizen extends AbstractFastMinecoloniesEntity
{
    private final ICitizenData citizenData;
    private final CitizenColonyHandler citizenColonyHandler;

    public EntityCitizen(final Level level, final ICitizenData citizenData)
    {
        super(level, 20.0F);
        this.citizenData = citizenData;
        this.citizenColonyHandler = new CitizenColonyHandler(citizenData);
    }

    public ICitizenData getCitizenData()
    {
        return citizenData;
    }

    public CitizenColonyHandler getCitizenColonyHandler()
    {
        return citizenColonyHandler;
    }

    public InventoryCitizen getInventoryCitizen()
    {
        return citizenData.getInventory();
    }

    @Override
    public Component getName()
    {
        return Component.literal(citizenData.getName());
    }

    @Override
    public void tick()
    {
        super.tick();
        final IJob<?> job = citizenData.getJob();
        if (job != null && job.getWorkerAI() instanceof AbstractEntityAIGuard<?, ?> guardAI)
        {
            guardAI.tick();
        }
    }
}
