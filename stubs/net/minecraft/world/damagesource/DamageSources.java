// Stand-in for Minecraft 1.21.1: factory of the damage sources the mod and the stand-ins use.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class DamageSources
{
    public DamageSource magic()
    {
        return new DamageSource("magic", null);
    }

    public DamageSource indirectMagic(final Entity source, final Entity cause)
    {
        // Drops the source; Minecraft keeps it as the direct entity.
        return new DamageSource("indirectMagic", cause);
    }

    public DamageSource onFire()
    {
        return new DamageSource("onFire", null);
    }

    public DamageSource mobAttack(final LivingEntity attacker)
    {
        return new DamageSource("mob", attacker);
    }
}
