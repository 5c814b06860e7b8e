// Stand-in for NeoForge 21.1 (on the real NeoForge event bus): a projectile about to hit something; cancelling stops the impact.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ProjectileImpactEvent extends Event implements ICancellableEvent
{
    private final Projectile projectile;

    public ProjectileImpactEvent(final Projectile projectile)
    {
        this.projectile = projectile;
    }

    public Projectile getProjectile()
    {
        return projectile;
    }
}
