// Stand-in for MineColonies 1.21.1: item stack helpers.
package com.minecolonies.api.util;

import net.minecraft.world.item.ItemStack;

public final class ItemStackUtils
{
    public static final ItemStack EMPTY = ItemStack.EMPTY;

    private ItemStackUtils()
    {
    }
}
