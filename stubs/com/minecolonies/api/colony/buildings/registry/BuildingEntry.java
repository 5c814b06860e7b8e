// Stand-in for MineColonies 1.21.1: a registered building type: makes its buildings, each with a module from every module producer.
package com.minecolonies.api.colony.buildings.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public class BuildingEntry
{
    private final ResourceLocation registryName;
    private final BuildingProducer buildingProducer;
    private final List<ModuleProducer> moduleProducers = new ArrayList<>();

    public BuildingEntry(final ResourceLocation registryName, final BuildingProducer buildingProducer)
    {
        this.registryName = registryName;
        this.buildingProducer = buildingProducer;
    }

    public ResourceLocation getRegistryName()
    {
        return registryName;
    }

    /** Mutable: other mods add their module producers to it. */
    public List<ModuleProducer> getModuleProducers()
    {
        return moduleProducers;
    }

    public AbstractBuilding produceBuilding(final IColony colony, final BlockPos pos)
    {
        final AbstractBuilding building = buildingProducer.create(this, colony, pos);
        for (final ModuleProducer producer : moduleProducers)
        {
            if (producer.moduleProducer.get() instanceof AbstractBuildingModule module)
            {
                module.setBuilding(building);
                module.setProducer(producer);
                building.registerModule(module);
            }
        }
        return building;
    }

    @FunctionalInterface
    public interface BuildingProducer
    {
        AbstractBuilding create(BuildingEntry type, IColony colony, BlockPos pos);
    }

    /** Makes one module for each building, and on clients its view. */
    public static class ModuleProducer
    {
        private final String key;
        private final Supplier<?> moduleProducer;
        private final Supplier<?> viewProducer;

        public ModuleProducer(final String key, final Supplier<?> moduleProducer, final Supplier<?> viewProducer)
        {
            this.key = key;
            this.moduleProducer = moduleProducer;
            this.viewProducer = viewProducer;
        }

        public String getRuntimeID()
        {
            return key;
        }
    }
}
