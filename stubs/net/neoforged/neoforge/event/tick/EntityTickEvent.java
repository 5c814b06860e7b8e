// Stand-in for NeoForge 21.1 (on the real NeoForge event bus): an entity's tick.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

public abstract class EntityTickEvent extends Event
{
    private final Entity entity;

    protected EntityTickEvent(final Entity entity)
    {
        this.entity = entity;
    }

    public Entity getEntity()
    {
        return entity;
    }

    /** Posted after the entity ticked. */
    public static class Post extends EntityTickEvent
    {
        public Post(final Entity entity)
        {
            super(entity);
        }
    }
}
