// Stand-in for NeoForge 21.1 (on the real NeoForge event bus): a living entity using an item, such as drinking a potion.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class LivingEntityUseItemEvent extends Event
{
    private final LivingEntity entity;
    private final ItemStack item;
    private int duration;

    protected LivingEntityUseItemEvent(final LivingEntity entity, final ItemStack item, final int duration)
    {
        this.entity = entity;
        this.item = item;
        this.duration = duration;
    }

    public LivingEntity getEntity()
    {
        return entity;
    }

    public ItemStack getItem()
    {
        return item;
    }

    public int getDuration()
    {
        return duration;
    }

    public void setDuration(final int duration)
    {
        this.duration = duration;
    }

    /** The use is about to start; cancelling, or a duration of 0, stops it. */
    public static class Start extends LivingEntityUseItemEvent implements ICancellableEvent
    {
        public Start(final LivingEntity entity, final ItemStack item, final int duration)
        {
            super(entity, item, duration);
        }
    }
}
