// Stand-in for Minecraft 1.21.1: a stack of items with its data components.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;

public final class ItemStack
{
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    /**
     * Fixed at construction here, whereas Minecraft's stacks can grow and shrink.
     */
    private final int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(final Item item)
    {
        this(item, 1);
    }

    public ItemStack(final Item item, final int count)
    {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty()
    {
        return this == EMPTY || item == null || count <= 0;
    }

    public Item getItem()
    {
        return item;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(final DataComponentType<T> type)
    {
        return (T) components.get(type);
    }

    public <T> void set(final DataComponentType<T> type, final T value)
    {
        // Returns nothing here, whereas Minecraft's set returns the value it replaced.
        components.put(type, value);
    }

    /** Components are immutable values, so the copy shares them. */
    public ItemStack copy()
    {
        if (isEmpty())
        {
            return EMPTY;
        }
        final ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    @Override
    public String toString()
    {
        return count + " " + item;
    }
}
