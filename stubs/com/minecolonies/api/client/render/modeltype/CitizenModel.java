// Stand-in for MineColonies 1.21.1: (client) a citizen model; there is no renderer, so it only keeps its root part.
package com.minecolonies.api.client.render.modeltype;

import net.minecraft.client.model.geom.ModelPart;

public class CitizenModel
{
    private final ModelPart root;

    public CitizenModel(final ModelPart root)
    {
        this.root = root;
    }

    public ModelPart getRoot()
    {
        return root;
    }
}
