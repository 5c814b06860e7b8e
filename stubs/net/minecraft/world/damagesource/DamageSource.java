// Stand-in for Minecraft 1.21.1: the kind of a hit and the entity that caused it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public record DamageSource(String type, Entity getEntity)
{
}
