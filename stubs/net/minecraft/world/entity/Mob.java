// Stand-in for Minecraft 1.21.1: a living entity with a target, a look control and a navigation.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity
{
    private final LookControl lookControl = new LookControl(this);
    private final PathNavigation navigation = new PathNavigation(this);
    private LivingEntity target;

    protected Mob(final Level level, final float maxHealth)
    {
        super(level, maxHealth);
    }

    public LivingEntity getTarget()
    {
        return target;
    }

    public void setTarget(final LivingEntity target)
    {
        this.target = target;
    }

    public LookControl getLookControl()
    {
        return lookControl;
    }

    public PathNavigation getNavigation()
    {
        return navigation;
    }

    /** Nothing despawns mobs here, so every mob already persists. */
    public void setPersistenceRequired()
    {
    }

    @Override
    public void tick()
    {
        super.tick();
        navigation.tick();
    }
}
