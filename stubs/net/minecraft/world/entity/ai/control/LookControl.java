// Stand-in for Minecraft 1.21.1: turns a mob's head and view toward what it looks at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl
{
    private final Mob mob;

    public LookControl(final Mob mob)
    {
        this.mob = mob;
    }

    /** The stand-in turns at once, whatever the maximum turn speeds. */
    public void setLookAt(final Entity entity, final float maxYawChange, final float maxPitchChange)
    {
        mob.lookAt(entity);
        mob.setYHeadRot(mob.getYRot());
    }
}
