// Stand-in for MineColonies 1.21.1: the citizens of a colony.
package com.minecolonies.core.colony.managers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.core.colony.CitizenData;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.entity.citizen.EntityCitizen;

import net.minecraft.server.level.ServerLevel;

public class CitizenManager
{
    private final Colony colony;
    private final Map<Integer, CitizenData> citizens = new LinkedHashMap<>();

    public CitizenManager(final Colony colony)
    {
        this.colony = colony;
    }

    public List<ICitizenData> getCitizens()
    {
        return new ArrayList<>(citizens.values());
    }

    public ICitizenData getCivilian(final int id)
    {
        return citizens.get(id);
    }

    /** A new citizen, spawned at the colony's centre. */
    public CitizenData createAndRegisterCivilianData(final String name)
    {
        final CitizenData data = new CitizenData(citizens.size() + 1, name, colony);
        citizens.put(data.getId(), data);
        final EntityCitizen entity = new EntityCitizen(colony.getWorld(), data);
        entity.setPos(colony.getCenter().getX() + 0.5D, colony.getCenter().getY(), colony.getCenter().getZ() + 0.5D);
        data.setEntity(entity);
        ((ServerLevel) colony.getWorld()).addFreshEntity(entity);
        return data;
    }
}
