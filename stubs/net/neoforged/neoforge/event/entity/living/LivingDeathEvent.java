// Stand-in for NeoForge 21.1 (on the real NeoForge event bus): a living entity has died.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/**
 * Not cancellable here, unlike NeoForge's LivingDeathEvent.
 */
public class LivingDeathEvent extends Event
{
    private final LivingEntity entity;
    private final DamageSource source;

    public LivingDeathEvent(final LivingEntity entity, final DamageSource source)
    {
        this.entity = entity;
        this.source = source;
    }

    public LivingEntity getEntity()
    {
        return entity;
    }

    public DamageSource getSource()
    {
        return source;
    }
}
