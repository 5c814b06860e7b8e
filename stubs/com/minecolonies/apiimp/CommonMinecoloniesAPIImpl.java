// Stand-in for MineColonies 1.21.1: the API: MineColonies' registries and its colony manager.
package com.minecolonies.apiimp;

import com.minecolonies.api.IMinecoloniesAPI;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.guardtype.GuardType;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.equipment.registry.EquipmentTypeEntry;
import com.minecolonies.core.colony.ColonyManager;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CommonMinecoloniesAPIImpl implements IMinecoloniesAPI
{
    public static final ResourceKey<Registry<BuildingEntry>> BUILDINGS = key("buildings");
    public static final ResourceKey<Registry<JobEntry>> JOBS = key("jobs");
    public static final ResourceKey<Registry<GuardType>> GUARD_TYPES = key("guardtypes");
    public static final ResourceKey<Registry<EquipmentTypeEntry>> EQUIPMENT_TYPES = key("equipmenttypes");
    public static final CommonMinecoloniesAPIImpl INSTANCE = new CommonMinecoloniesAPIImpl();

    /**
     * This stub creates and adds its four registries as soon as the instance is built, while
     * MineColonies creates them when NeoForge fires its new-registry event.
     */
    private final Registry<BuildingEntry> buildingRegistry = BuiltInRegistries.add(new Registry<>(BUILDINGS));
    private final Registry<JobEntry> jobRegistry = BuiltInRegistries.add(new Registry<>(JOBS));
    private final Registry<GuardType> guardTypeRegistry = BuiltInRegistries.add(new Registry<>(GUARD_TYPES));
    private final Registry<EquipmentTypeEntry> equipmentTypeRegistry = BuiltInRegistries.add(new Registry<>(EQUIPMENT_TYPES));
    private final ColonyManager colonyManager = new ColonyManager();

    private static <T> ResourceKey<Registry<T>> key(final String path)
    {
        return ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecolonies", path));
    }

    @Override
    public ColonyManager getColonyManager()
    {
        return colonyManager;
    }

    @Override
    public Registry<BuildingEntry> getBuildingRegistry()
    {
        return buildingRegistry;
    }

    public Registry<JobEntry> getJobRegistry()
    {
        return jobRegistry;
    }

    public Registry<GuardType> getGuardTypeRegistry()
    {
        return guardTypeRegistry;
    }

    public Registry<EquipmentTypeEntry> getEquipmentTypeRegistry()
    {
        return equipmentTypeRegistry;
    }
}
