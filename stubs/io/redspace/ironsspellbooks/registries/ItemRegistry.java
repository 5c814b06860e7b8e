// Stand-in for Iron's Spells 'n Spellbooks 1.21.1: the mod's items: a spell book, and items that are not spell books.
package io.redspace.ironsspellbooks.registries;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.item.SpellBook;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ItemRegistry
{
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(BuiltInRegistries.ITEM.key(), IronsSpellbooks.MODID);

    static
    {
        // Only these five; the mod registers many more items.
        ITEMS.register("copper_spell_book", SpellBook::new);
        ITEMS.register("scroll", Item::new);
        ITEMS.register("graybeard_staff", Item::new);
        ITEMS.register("wizard_helmet", Item::new);
        ITEMS.register("common_ink", Item::new);
    }

    private ItemRegistry()
    {
    }
}
