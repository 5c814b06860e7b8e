// Stand-in for Minecraft 1.21.1: particle types; there is no renderer, so they only name the effect.
package net.minecraft.core.particles;

public final class ParticleTypes
{
    public static final ParticleTypes FLAME = new ParticleTypes();
    public static final ParticleTypes SNOWFLAKE = new ParticleTypes();
    public static final ParticleTypes ELECTRIC_SPARK = new ParticleTypes();
    public static final ParticleTypes ENCHANT = new ParticleTypes();

    private ParticleTypes()
    {
    }
}
