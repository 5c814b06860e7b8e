// Stand-in for NeoForge 21.1 (on the real NeoForge event bus): client renderer set-up events.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.model.geom.EntityModelSet;
import net.neoforged.bus.api.Event;

public abstract class EntityRenderersEvent extends Event
{
    /** Posted on the mod bus when renderers are (re)built, with the baked model set. */
    public static class AddLayers extends EntityRenderersEvent
    {
        private final EntityModelSet entityModels;

        public AddLayers(final EntityModelSet entityModels)
        {
            this.entityModels = entityModels;
        }

        public EntityModelSet getEntityModels()
        {
            return entityModels;
        }
    }
}
