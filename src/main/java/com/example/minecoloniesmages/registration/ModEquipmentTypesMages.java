/*
 * Registers a MineColonies equipment type, minecoloniesmages:spellbook, that accepts spell book
 * items from the irons_spellbooks namespace. isSpellbookStack decides membership in three steps:
 * first the item's registry namespace, then an instanceof test against the SpellBook class loaded
 * by name, then a path-pattern fallback. register must be called with the mod event bus so the
 * deferred entry is actually created. The loaded class, or the failure to load it, is cached in a
 * static field shared by all callers.
 */
package com.example.minecoloniesmages.registration;

import com.minecolonies.api.equipment.registry.EquipmentTypeEntry;
import com.minecolonies.apiimp.CommonMinecoloniesAPIImpl;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEquipmentTypesMages {
    private static final String IRONS_NAMESPACE = "irons_spellbooks";
    private static final String SPELL_BOOK_CLASS = "io.redspace.ironsspellbooks.item.SpellBook";
    /**
     * Caches the result of the lookup: null means not yet tried, and Void.class records that
     * loading failed, so the lookup is never retried.
     */
    private static Class<?> spellBookClass;

    public static final DeferredRegister<EquipmentTypeEntry> EQUIPMENT_TYPES =
            DeferredRegister.create(CommonMinecoloniesAPIImpl.EQUIPMENT_TYPES, "minecoloniesmages");

    /**
     * Any stack that is not a spell book gets level -1, and a spell book always gets level 1, so
     * every spell book counts as the same tier.
     */
    public static final DeferredHolder<EquipmentTypeEntry, EquipmentTypeEntry> SPELLBOOK =
            EQUIPMENT_TYPES.register("spellbook", () -> new EquipmentTypeEntry.Builder()
                    .setRegistryName(ResourceLocation.fromNamespaceAndPath("minecoloniesmages", "spellbook"))
                    .setDisplayName(Component.translatable("item.minecoloniesmages.spellbook_tool"))
                    .setIsEquipment((stack, type) -> isSpellbookStack(stack))
                    .setEquipmentLevel((stack, type) -> isSpellbookStack(stack) ? 1 : -1)
                    .build());

    private ModEquipmentTypesMages() {}

    public static void register(IEventBus modEventBus) {
        EQUIPMENT_TYPES.register(modEventBus);
    }

    /**
     * Empty or null stacks and items outside the irons_spellbooks namespace are rejected before
     * any class lookup. This means the path fallback only ever judges items from that namespace.
     */
    public static boolean isSpellbookStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (key == null || !IRONS_NAMESPACE.equals(key.getNamespace())) {
            return false;
        }

        Item item = stack.getItem();
        Class<?> spellBookType = resolveSpellBookClass();
        if (spellBookType != null && spellBookType.isInstance(item)) {
            return true;
        }

        return matchesSpellbookPathFallback(key.getPath());
    }

    /**
     * The first check runs without a lock. The second check under the class lock lets only one
     * thread call Class.forName. Whichever thread fills the cache, later calls return straight
     * from the first check.
     */
    private static Class<?> resolveSpellBookClass() {
        if (spellBookClass != null) {
            return spellBookClass == Void.class ? null : spellBookClass;
        }

        synchronized (ModEquipmentTypesMages.class) {
            if (spellBookClass != null) {
                return spellBookClass == Void.class ? null : spellBookClass;
            }

            try {
                spellBookClass = Class.forName(SPELL_BOOK_CLASS);
            } catch (Throwable ignored) {
                spellBookClass = Void.class;
            }
        }

        return spellBookClass == Void.class ? null : spellBookClass;
    }

    /**
     * The exclusion list is checked before the suffixes. Example: "ice_spell_book" passes because
     * it ends with _spell_book, "old_journal" passes via _journal, and "lightning_staff" is
     * rejected by "staff".
     */
    private static boolean matchesSpellbookPathFallback(String path) {
        if (path == null || path.isBlank() || isObviouslyNotSpellbook(path)) {
            return false;
        }

        return path.endsWith("_spell_book")
                || path.endsWith("_spellbook")
                || path.contains("necronomicon")
                || path.contains("flimsy_journal")
                || path.endsWith("_journal");
    }

    /**
     * These are plain substring tests, so any path containing one of these words anywhere is
     * rejected, even one that also ends with _spellbook.
     */
    private static boolean isObviouslyNotSpellbook(String path) {
        return path.contains("scroll")
                || path.contains("staff")
                || path.contains("wand")
                || path.contains("crossbow")
                || path.contains("bow")
                || path.contains("sword")
                || path.contains("rapier")
                || path.contains("scythe")
                || path.contains("flamberge")
                || path.contains("claymore")
                || path.contains("magehunter")
                || path.contains("spellbreaker")
                || path.contains("_ink")
                || path.contains("essence")
                || path.contains("shard")
                || path.contains("upgrade")
                || path.contains("elixir")
                || path.contains("potion")
                || path.contains("tincture")
                || path.contains("ale")
                || path.contains("helmet")
                || path.contains("chestplate")
                || path.contains("leggings")
                || path.contains("boots")
                || path.contains("robe")
                || path.contains("hood")
                || path.contains("disc_");
    }
}
