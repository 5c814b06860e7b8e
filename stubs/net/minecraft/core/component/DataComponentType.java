// Stand-in for Minecraft 1.21.1: the key of a typed data component carried by item stacks.
package net.minecraft.core.component;

public final class DataComponentType<T>
{
    private final String name;

    public DataComponentType(final String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
