// Stand-in for Iron's Spells 'n Spellbooks 1.21.1: heal: instantly heals the caster.
package io.redspace.ironsspellbooks.spells.holy;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class HealSpell extends AbstractSpell
{
    public HealSpell()
    {
        super("heal", 1, CastType.INSTANT, 0, 160);
    }

    @Override
    public void onCast(final Level level, final int spellLevel, final LivingEntity caster, final CastSource castSource, final MagicData magicData)
    {
        // Heals 4 plus 2 per level; the library scales healing by spell power.
        caster.heal(4.0F + 2.0F * spellLevel);
    }
}
