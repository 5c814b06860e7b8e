// Stand-in for Iron's Spells 'n Spellbooks 1.21.1: a spell: its tier, cast type, cast time, cooldown, and the effect of a cast.
package io.redspace.ironsspellbooks.api.spells;

import java.util.Comparator;

import io.redspace.ironsspellbooks.api.magic.MagicData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractSpell
{
    private static final double AIM_TOLERANCE = 0.98D;

    private final ResourceLocation id;
    private final int tier;
    private final CastType castType;
    private final int castTime;
    private final int cooldown;

    protected AbstractSpell(final String name, final int tier, final CastType castType, final int castTime, final int cooldown)
    {
        this.id = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", name);
        this.tier = tier;
        this.castType = castType;
        this.castTime = castTime;
        this.cooldown = cooldown;
    }

    public String getSpellId()
    {
        return id.toString();
    }

    public ResourceLocation getSpellResource()
    {
        return id;
    }

    /** The progression tier that unlocks the spell, from 1. */
    public int getTier()
    {
        return tier;
    }

    public CastType getCastType()
    {
        return castType;
    }

    /** Ticks of charge (LONG) or channel (CONTINUOUS); 0 for an instant cast. */
    public int getEffectiveCastTime(final int spellLevel, final LivingEntity caster)
    {
        // Ignores level and caster; the mod shortens LONG casts by the caster's cast-time
        // attributes.
        return castTime;
    }

    public int getEffectiveCooldown()
    {
        return cooldown;
    }

    /** The spell's effect: once for INSTANT and LONG casts, every pulse of a CONTINUOUS one. */
    public abstract void onCast(Level level, int spellLevel, LivingEntity caster, CastSource castSource, MagicData magicData);

    public void onServerCastComplete(final Level level, final int spellLevel, final LivingEntity caster, final MagicData magicData, final boolean cancelled)
    {
        magicData.resetCastingState();
    }

    /** Hurts the nearest living entity the caster looks straight at within range, and sets it burning for the seconds given. */
    protected static void hurtTargetInSight(final LivingEntity caster, final double range, final float damage, final float burnSeconds)
    {
        final Vec3 eye = new Vec3(caster.getX(), caster.getEyeY(), caster.getZ());
        final Vec3 look = caster.getLookAngle();
        caster.level().getEntitiesOfClass(LivingEntity.class, caster.getBoundingBox().inflate(range)).stream()
            .filter(entity -> entity != caster && entity.isAlive())
            .filter(entity -> new Vec3(entity.getX(), entity.getEyeY(), entity.getZ()).subtract(eye).normalize().dot(look) >= AIM_TOLERANCE)
            .min(Comparator.comparingDouble(caster::distanceToSqr))
            .filter(target -> target.hurt(caster.damageSources().indirectMagic(caster, caster), damage) && burnSeconds > 0.0F)
            .ifPresent(target -> target.igniteForSeconds(burnSeconds));
    }
}
