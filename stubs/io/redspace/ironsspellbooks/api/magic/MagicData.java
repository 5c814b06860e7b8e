// Stand-in for Iron's Spells 'n Spellbooks 1.21.1: an entity's mana and cast state, with the cast timer.
package io.redspace.ironsspellbooks.api.magic;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class MagicData
{
    private static final Map<UUID, MagicData> BY_ENTITY = new ConcurrentHashMap<>();

    private float mana;
    private ItemStack castingItem = ItemStack.EMPTY;
    private AbstractSpell castingSpell;
    private int castDurationRemaining;

    public static MagicData getPlayerMagicData(final LivingEntity entity)
    {
        return BY_ENTITY.computeIfAbsent(entity.getUUID(), uuid -> new MagicData());
    }

    public void setMana(final float mana)
    {
        this.mana = mana;
    }

    public void setPlayerCastingItem(final ItemStack stack)
    {
        this.castingItem = stack;
    }

    /**
     * Keeps only the spell and the duration; the level, source and slot arguments are ignored
     * here, while the library's cast state records them.
     */
    public void initiateCast(final AbstractSpell spell, final int spellLevel, final int castDuration, final CastSource castSource, final String castingEquipmentSlot)
    {
        this.castingSpell = spell;
        this.castDurationRemaining = castDuration;
    }

    /** One tick of the cast timer. */
    public void handleCastDuration()
    {
        castDurationRemaining--;
    }

    public int getCastDurationRemaining()
    {
        return castDurationRemaining;
    }

    public boolean isCasting()
    {
        return castingSpell != null;
    }

    public void resetCastingState()
    {
        castingSpell = null;
        castDurationRemaining = 0;
    }
}
