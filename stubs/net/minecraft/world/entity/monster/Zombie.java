// Stand-in for Minecraft 1.21.1: a hostile mob (it has no AI of its own here: it stands and takes hits).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Zombie extends Mob implements Enemy
{
    public Zombie(final Level level)
    {
        super(level, 20.0F);
    }
}
