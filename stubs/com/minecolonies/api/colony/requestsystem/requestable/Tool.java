// Stand-in for MineColonies 1.21.1: a request for a tool of an equipment type.
package com.minecolonies.api.colony.requestsystem.requestable;

import com.minecolonies.api.equipment.registry.EquipmentTypeEntry;

public class Tool implements IRequestable
{
    private final EquipmentTypeEntry equipmentType;

    public Tool(final EquipmentTypeEntry equipmentType)
    {
        this.equipmentType = equipmentType;
    }

    public EquipmentTypeEntry getEquipmentType()
    {
        return equipmentType;
    }
}
