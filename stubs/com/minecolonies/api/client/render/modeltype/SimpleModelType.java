// Stand-in for MineColonies 1.21.1: (client) a model type with one male and one female model.
package com.minecolonies.api.client.render.modeltype;

import net.minecraft.resources.ResourceLocation;

public class SimpleModelType implements IModelType
{
    /** Textures are not drawn here, so their number is not kept. */
    private final ResourceLocation name;
    private final CitizenModel maleModel;
    private final CitizenModel femaleModel;

    public SimpleModelType(final ResourceLocation name, final int numTextures, final CitizenModel maleModel, final CitizenModel femaleModel)
    {
        this.name = name;
        this.maleModel = maleModel;
        this.femaleModel = femaleModel;
    }

    @Override
    public ResourceLocation getName()
    {
        return name;
    }

    public CitizenModel getMaleModel()
    {
        return maleModel;
    }

    public CitizenModel getFemaleModel()
    {
        return femaleModel;
    }
}
