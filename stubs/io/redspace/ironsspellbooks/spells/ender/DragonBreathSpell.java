// Stand-in for Iron's Spells 'n Spellbooks 1.21.1: dragon breath: channelled for two seconds, each pulse hurting what the caster looks at.
package io.redspace.ironsspellbooks.spells.ender;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class DragonBreathSpell extends AbstractSpell
{
    public DragonBreathSpell()
    {
        super("dragon_breath", 3, CastType.CONTINUOUS, 40, 200);
    }

    @Override
    public void onCast(final Level level, final int spellLevel, final LivingEntity caster, final CastSource castSource, final MagicData magicData)
    {
        hurtTargetInSight(caster, 16.0D, 1.0F + spellLevel * 0.5F, 0.0F);
    }
}
