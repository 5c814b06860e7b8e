// Stand-in for NeoForge 21.1 (on the real NeoForge event bus): entries of one namespace, registered into their registry when its RegisterEvent fires on the mod bus.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T>
{
    private final ResourceLocation registryName;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(final ResourceLocation registryName, final String namespace)
    {
        this.registryName = registryName;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(final ResourceKey<? extends Registry<T>> registryKey, final String namespace)
    {
        return new DeferredRegister<>(registryKey.location(), namespace);
    }

    public static <T> DeferredRegister<T> create(final ResourceLocation registryName, final String namespace)
    {
        return new DeferredRegister<>(registryName, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(final String name, final Supplier<? extends I> supplier)
    {
        final DeferredHolder<T, I> holder = new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath(namespace, name));
        // A repeated name is not rejected here, unlike NeoForge, which throws on a duplicate
        // registration.
        entries.put(holder, supplier);
        return holder;
    }

    public void register(final IEventBus modBus)
    {
        // A second call adds another listener here, unlike NeoForge, which throws when the
        // register is given more than one bus.
        modBus.addListener(this::addEntries);
    }

    @SuppressWarnings("unchecked")
    private void addEntries(final RegisterEvent event)
    {
        if (!event.getRegistryKey().location().equals(registryName))
        {
            return;
        }
        final Registry<T> registry = (Registry<T>) event.getRegistry();
        entries.forEach((holder, supplier) -> ((DeferredHolder<T, T>) holder).bind(registry.register(holder.getId(), supplier.get())));
    }
}
