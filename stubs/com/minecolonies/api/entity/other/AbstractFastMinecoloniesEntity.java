// Stand-in for MineColonies 1.21.1: base of MineColonies' own mobs.
package com.minecolonies.api.entity.other;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class AbstractFastMinecoloniesEntity extends Mob
{
    protected AbstractFastMinecoloniesEntity(final Level level, final float maxHealth)
    {
        super(level, maxHealth);
    }
}
