// Stand-in for MineColonies 1.21.1: (client) a citizen model type.
package com.minecolonies.api.client.render.modeltype;

import net.minecraft.resources.ResourceLocation;

public interface IModelType
{
    ResourceLocation getName();
}
