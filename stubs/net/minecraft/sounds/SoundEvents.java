// Stand-in for Minecraft 1.21.1: sound events; there is no sound engine, so they only name the sound.
package net.minecraft.sounds;

public final class SoundEvents
{
    public static final SoundEvents BLAZE_SHOOT = new SoundEvents();
    public static final SoundEvents GLASS_BREAK = new SoundEvents();
    public static final SoundEvents LIGHTNING_BOLT_IMPACT = new SoundEvents();
    public static final SoundEvents EVOKER_CAST_SPELL = new SoundEvents();

    private SoundEvents()
    {
    }
}
