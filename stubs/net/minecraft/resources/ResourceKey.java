// Stand-in for Minecraft 1.21.1: a typed key naming a registry entry, a registry or a dimension.
package net.minecraft.resources;

/**
 * A record here, so keys with the same registry and location are equal, whereas Minecraft interns
 * its keys so that equal keys are the same object.
 */
public record ResourceKey<T>(ResourceLocation registry, ResourceLocation location)
{
    private static final ResourceLocation ROOT = ResourceLocation.withDefaultNamespace("root");

    public static <T> ResourceKey<net.minecraft.core.Registry<T>> createRegistryKey(final ResourceLocation name)
    {
        return new ResourceKey<>(ROOT, name);
    }

    public static <T> ResourceKey<T> create(final ResourceKey<? extends net.minecraft.core.Registry<T>> registryKey, final ResourceLocation location)
    {
        return new ResourceKey<>(registryKey.location(), location);
    }

    @Override
    public String toString()
    {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
