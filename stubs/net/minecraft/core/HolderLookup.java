// Stand-in for Minecraft 1.21.1: registry lookups handed to savers and loaders of saved data.
package net.minecraft.core;

public interface HolderLookup
{
    interface Provider
    {
    }
}
