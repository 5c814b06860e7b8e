// Stand-in for Iron's Spells 'n Spellbooks 1.21.1: a summoned vex: it flies at the nearest hostile mob and strikes it once a second.
package io.redspace.ironsspellbooks.entity.mobs;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class SummonedVex extends Mob
{
    private static final double SEARCH_RANGE = 16.0D;

    private final UUID ownerUUID;
    private int attackCooldown;

    public SummonedVex(final Level level, final LivingEntity owner)
    {
        super(level, 14.0F);
        this.ownerUUID = owner.getUUID();
    }

    public UUID getOwnerUUID()
    {
        return ownerUUID;
    }

    @Override
    public void tick()
    {
        super.tick();
        LivingEntity target = getTarget();
        if (target == null || !target.isAlive())
        {
            // Picks the nearest Enemy itself whenever it lacks a live target; the library's vex
            // chooses targets through AI goals.
            target = level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(SEARCH_RANGE)).stream()
                .filter(entity -> entity instanceof Enemy && entity.isAlive())
                .min(Comparator.comparingDouble(this::distanceToSqr))
                .orElse(null);
            setTarget(target);
        }
        if (target == null)
        {
            return;
        }
        if (distanceToSqr(target) > 4.0D)
        {
            getNavigation().moveTo(target, 2.0D);
        }
        else if (--attackCooldown <= 0)
        {
            target.hurt(damageSources().mobAttack(this), 4.0F);
            attackCooldown = 20;
        }
    }
}
