// Stand-in for MineColonies 1.21.1: (client) MineColonies' model layers.
package com.minecolonies.core.event;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;

public final class ClientRegistryHandler
{
    public static final ModelLayerLocation MALE_DRUID = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("minecolonies", "male_druid"), "main");
    public static final ModelLayerLocation FEMALE_DRUID = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("minecolonies", "female_druid"), "main");

    private ClientRegistryHandler()
    {
    }
}
