// Stand-in for Minecraft 1.21.1: a passive mob (no AI of its own here).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Pig extends Mob
{
    public Pig(final Level level)
    {
        super(level, 10.0F);
    }
}
