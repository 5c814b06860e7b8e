// Stand-in for NeoForge 21.1 (on the real NeoForge event bus): a living entity about to take damage; cancelling stops the hit.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingIncomingDamageEvent extends Event implements ICancellableEvent
{
    private final LivingEntity entity;
    private final DamageSource source;

    public LivingIncomingDamageEvent(final LivingEntity entity, final DamageSource source)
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
