// Stand-in for MineColonies 1.21.1: (client) the male druid citizen model.
package com.minecolonies.core.client.model;

import com.minecolonies.api.client.render.modeltype.CitizenModel;

import net.minecraft.client.model.geom.ModelPart;

public class MaleDruidModel extends CitizenModel
{
    public MaleDruidModel(final ModelPart root)
    {
        super(root);
    }
}
