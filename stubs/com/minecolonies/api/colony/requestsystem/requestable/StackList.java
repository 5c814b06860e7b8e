// Stand-in for MineColonies 1.21.1: a request for any one of a list of item stacks.
package com.minecolonies.api.colony.requestsystem.requestable;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class StackList implements IRequestable
{
    private final String description;

    /** Nothing delivers requests here, so only the description is kept. */
    public StackList(final List<ItemStack> stacks, final boolean matchDamage, final boolean matchNBT, final boolean matchOreDic,
                     final ItemStack result, final String description, final int count, final int minCount, final int leftOver)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }
}
