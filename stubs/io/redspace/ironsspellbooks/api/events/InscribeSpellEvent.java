// Stand-in for Iron's Spells 'n Spellbooks 1.21.1: posted when a player writes a spell into a spell book; cancelling keeps the spell out of the book.
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.api.spells.SpellData;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class InscribeSpellEvent extends PlayerEvent implements ICancellableEvent
{
    private final SpellData spellData;

    public InscribeSpellEvent(final Player player, final SpellData spellData)
    {
        super(player);
        this.spellData = spellData;
    }

    public SpellData getSpellData()
    {
        return spellData;
    }
}
