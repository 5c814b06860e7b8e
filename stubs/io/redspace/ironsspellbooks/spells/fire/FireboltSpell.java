// Stand-in for Iron's Spells 'n Spellbooks 1.21.1: firebolt: an instant bolt that hurts and ignites what the caster looks at.
package io.redspace.ironsspellbooks.spells.fire;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class FireboltSpell extends AbstractSpell
{
    public FireboltSpell()
    {
        super("firebolt", 1, CastType.INSTANT, 0, 40);
    }

    @Override
    public void onCast(final Level level, final int spellLevel, final LivingEntity caster, final CastSource castSource, final MagicData magicData)
    {
        // The mod launches a projectile; this hits instantly.
        hurtTargetInSight(caster, 32.0D, 3.0F + spellLevel, 3.0F);
    }
}
