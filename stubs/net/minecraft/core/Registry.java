// Stand-in for Minecraft 1.21.1: a registry of values by id, iterated in registration order.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T>
{
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> idByValue = new LinkedHashMap<>();

    public Registry(final ResourceKey<? extends Registry<T>> key)
    {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key()
    {
        return key;
    }

    public <V extends T> V register(final ResourceLocation id, final V value)
    {
        if (byId.containsKey(id))
        {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        }
        byId.put(id, value);
        idByValue.put(value, id);
        return value;
    }

    /** Null when nothing is registered under the id. */
    public T getValue(final ResourceLocation id)
    {
        return byId.get(id);
    }

    /** Null for a value that is not registered. */
    public ResourceLocation getKey(final T value)
    {
        return idByValue.get(value);
    }

    @Override
    public Iterator<T> iterator()
    {
        return byId.values().iterator();
    }
}
