// Stand-in for Iron's Spells 'n Spellbooks 1.21.1: summon vex: charged briefly, then a vex owned by the caster appears beside it.
package io.redspace.ironsspellbooks.spells.evocation;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.entity.mobs.SummonedVex;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class SummonVexSpell extends AbstractSpell
{
    public SummonVexSpell()
    {
        super("summon_vex", 2, CastType.LONG, 10, 300);
    }

    @Override
    public void onCast(final Level level, final int spellLevel, final LivingEntity caster, final CastSource castSource, final MagicData magicData)
    {
        // Spawns a single vex whatever the spell level, whereas the library's spell summons one
        // vex per level.
        final SummonedVex vex = new SummonedVex(level, caster);
        vex.setPos(caster.getX() + 1.0D, caster.getY() + 1.0D, caster.getZ());
        ((ServerLevel) level).addFreshEntity(vex);
    }
}
