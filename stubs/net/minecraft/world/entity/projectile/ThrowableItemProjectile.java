// Stand-in for Minecraft 1.21.1: a thrown item, such as a splash potion.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ThrowableItemProjectile extends Projectile
{
    private final ItemStack item;

    protected ThrowableItemProjectile(final Level level, final Entity owner, final ItemStack item)
    {
        super(level, owner);
        this.item = item;
    }

    public ItemStack getItem()
    {
        return item;
    }
}
