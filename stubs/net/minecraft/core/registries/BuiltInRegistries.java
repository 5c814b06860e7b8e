// Stand-in for Minecraft 1.21.1: the game's registries, with the few vanilla items the example uses.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries
{
    /** Every registry, the game's and those that mods create, by registry name. */
    public static final Registry<Registry<?>> REGISTRY = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));
    public static final Registry<Item> ITEM = add(new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("item"))));

    static
    {
        for (final String path : new String[] {"potion", "splash_potion", "book", "stick"})
        {
            ITEM.register(ResourceLocation.withDefaultNamespace(path), new Item());
        }
    }

    private BuiltInRegistries()
    {
    }

    public static <T> Registry<T> add(final Registry<T> registry)
    {
        REGISTRY.register(registry.key().location(), registry);
        return registry;
    }
}
