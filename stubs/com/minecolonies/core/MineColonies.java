// Stand-in for MineColonies 1.21.1: the mod's main class: it fills its job, building and item registries.
package com.minecolonies.core;

import java.util.List;

import com.minecolonies.api.IMinecoloniesAPI;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.apiimp.CommonMinecoloniesAPIImpl;
import com.minecolonies.apiimp.initializer.ModJobsInitializer;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.AbstractBuildingGuards;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("minecolonies")
public class MineColonies
{
    private static final DeferredRegister<BuildingEntry> BUILDINGS = DeferredRegister.create(CommonMinecoloniesAPIImpl.BUILDINGS, "minecolonies");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(BuiltInRegistries.ITEM.key(), "minecolonies");

    static
    {
        for (final String guardBuilding : List.of("barracks", "barrackstower", "guardtower"))
        {
            BUILDINGS.register(guardBuilding, () -> new BuildingEntry(ResourceLocation.fromNamespaceAndPath("minecolonies", guardBuilding), AbstractBuildingGuards::new));
        }
        for (final String building : List.of("townhall", "residence"))
        {
            BUILDINGS.register(building, () -> new BuildingEntry(ResourceLocation.fromNamespaceAndPath("minecolonies", building), AbstractBuilding::new));
        }
        ITEMS.register("magicpotion", Item::new);
    }

    public MineColonies(final IEventBus modEventBus)
    {
        IMinecoloniesAPI.getInstance();
        ModJobsInitializer.DEFERRED_REGISTER.register(modEventBus);
        BUILDINGS.register(modEventBus);
        ITEMS.register(modEventBus);
    }
}
