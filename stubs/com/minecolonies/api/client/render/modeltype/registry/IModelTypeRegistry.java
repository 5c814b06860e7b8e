// Stand-in for MineColonies 1.21.1: (client) the registry of citizen model types, by name.
package com.minecolonies.api.client.render.modeltype.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import com.minecolonies.api.client.render.modeltype.IModelType;

import net.minecraft.resources.ResourceLocation;

public interface IModelTypeRegistry
{
    static IModelTypeRegistry getInstance()
    {
        return Holder.INSTANCE;
    }

    /** A type registered again under the same name replaces the earlier one. */
    void register(IModelType modelType);

    IModelType getModelType(ResourceLocation name);

    final class Holder
    {
        private static final IModelTypeRegistry INSTANCE = new IModelTypeRegistry()
        {
            private final Map<ResourceLocation, IModelType> types = new LinkedHashMap<>();

            @Override
            public void register(final IModelType modelType)
            {
                types.put(modelType.getName(), modelType);
            }

            @Override
            public IModelType getModelType(final ResourceLocation name)
            {
                return types.get(name);
            }
        };

        private Holder()
        {
        }
    }
}
