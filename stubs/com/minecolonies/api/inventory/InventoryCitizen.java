// Stand-in for MineColonies 1.21.1: a citizen's inventory of item slots.
package com.minecolonies.api.inventory;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class InventoryCitizen
{
    private static final int SLOTS = 27;

    private final ItemStack[] stacks = new ItemStack[SLOTS];
    private final Map<InteractionHand, Integer> heldSlots = new EnumMap<>(InteractionHand.class);

    public InventoryCitizen()
    {
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    public int getSlots()
    {
        return SLOTS;
    }

    public ItemStack getStackInSlot(final int slot)
    {
        return stacks[slot];
    }

    public void setStackInSlot(final int slot, final ItemStack stack)
    {
        stacks[slot] = stack;
    }

    /** Puts the stack in the first empty slot; false when the inventory is full. */
    public boolean addItem(final ItemStack stack)
    {
        for (int slot = 0; slot < SLOTS; slot++)
        {
            if (stacks[slot].isEmpty())
            {
                stacks[slot] = stack;
                return true;
            }
        }
        return false;
    }

    public void setHeldItem(final InteractionHand hand, final int slot)
    {
        heldSlots.put(hand, slot);
    }
}
