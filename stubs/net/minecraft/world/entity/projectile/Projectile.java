// Stand-in for Minecraft 1.21.1: a projectile and the entity that shot it.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity
{
    private final Entity owner;

    protected Projectile(final Level level, final Entity owner)
    {
        super(level);
        this.owner = owner;
    }

    public Entity getOwner()
    {
        return owner;
    }
}
