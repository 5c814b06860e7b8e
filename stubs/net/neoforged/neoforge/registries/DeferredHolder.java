// Stand-in for NeoForge 21.1 (on the real NeoForge event bus): a registry entry that is bound when its registry's RegisterEvent fires.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T>
{
    private final ResourceLocation id;
    private T value;
    private boolean bound;

    DeferredHolder(final ResourceLocation id)
    {
        this.id = id;
    }

    public ResourceLocation getId()
    {
        return id;
    }

    /** Throws before the registry event bound the entry. */
    @Override
    public T get()
    {
        if (!bound)
        {
            throw new NullPointerException("Trying to access unbound value: " + id);
        }
        return value;
    }

    void bind(final T value)
    {
        this.value = value;
        this.bound = true;
    }
}
