/*
 * Tests that writing a spell into a spell book is gated by the spell tier the nearest colony
 * allows. Each case runs console commands on one shared host, and a spell counts as inscribed only
 * if the captured output contains " written into ". The methods run in their Order values because
 * the host and its world persist between them. Test 1 runs before any colony exists, test 2 founds
 * one and raises its barracks to level 4, and test 3 relies on that level-4 barracks. Config
 * overrides go through inscribedWith, which restores the old value afterwards.
 */
package com.example.minecoloniesmages;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.minecoloniesmages.config.MageIntegrationConfig;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J10: a spell above the tier the nearest colony allows is not written into the book. The colony grows from test to test. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpellGateTest
{
    /**
     * Static, so the colony and barracks built in one ordered test are still there in the next;
     * false is passed as the host's client flag.
     */
    private static final TestHost HOST = new TestHost(false);

    private static boolean inscribed(final String spell)
    {
        // A new copper spell book is given before every attempt, so each try has a book of its own
        // regardless of earlier attempts.
        final String out = HOST.run("give Dev irons_spellbooks:copper_spell_book", "inscribe irons_spellbooks:" + spell + " 1");
        // Any output without this text counts as not inscribed, whether the spell was refused or
        // failed in another way.
        return out.contains(" written into ");
    }

    private static <T> boolean inscribedWith(final ModConfigSpec.ConfigValue<T> setting, final T value, final String spell)
    {
        // The old value is saved and put back in finally, so the override covers only this one
        // inscription, even when it throws, and does not leak into later tests.
        final T before = setting.get();
        setting.set(value);
        try
        {
            return inscribed(spell);
        }
        finally
        {
            setting.set(before);
        }
    }

    @Test
    @Order(1)
    void withoutAColonyTeachingNeedsTheAnchorSettingOff()
    {
        final String refused = HOST.run("give Dev irons_spellbooks:copper_spell_book", "inscribe irons_spellbooks:firebolt 1");
        // With no colony yet and the anchor setting at its default, even firebolt is refused, and
        // the player is told why.
        assertTrue(refused.contains("[to Dev] [Minecolonies Mages] Spells can only be taught near a colony"), refused);
        assertTrue(refused.contains("inscribing irons_spellbooks:firebolt was refused"), refused);

        // With the anchor setting off, firebolt passes but fireball, a tier 2 spell according to
        // the message checked in the next test, is still refused.
        assertTrue(inscribedWith(MageIntegrationConfig.REQUIRE_MAGE_PROGRESSION_ANCHOR_FOR_SPELL_TEACHING, false, "firebolt"));
        assertFalse(inscribedWith(MageIntegrationConfig.REQUIRE_MAGE_PROGRESSION_ANCHOR_FOR_SPELL_TEACHING, false, "fireball"));
    }

    @Test
    @Order(2)
    void theBarracksLevelRaisesTheAllowedTier()
    {
        // Founds the colony at 0 64 0, finishes the mage research and places a level-1 barracks 10
        // blocks east of it; test 3 depends on this colony.
        HOST.run("colony 0 64 0", "research " + TestHost.MAGE_RESEARCH, "building minecolonies:barracks 1 10 64 0");
        assertTrue(inscribed("firebolt"));
        final String refused = HOST.run("give Dev irons_spellbooks:copper_spell_book", "inscribe irons_spellbooks:fireball 1");
        // A level-1 barracks allows tier 1 only, so fireball at tier 2 is refused with this
        // message.
        assertTrue(refused.contains("[to Dev] [Minecolonies Mages] irons_spellbooks:fireball is a tier 2 spell; your colony's mage progression allows up to tier 1."), refused);

        // Level 2 lets fireball through but still refuses dragon_breath, which first passes once
        // the barracks at the same spot is level 4.
        HOST.run("building minecolonies:barracks 2 10 64 0");
        assertTrue(inscribed("fireball"));
        assertFalse(inscribed("dragon_breath"));

        HOST.run("building minecolonies:barracks 4 10 64 0");
        assertTrue(inscribed("dragon_breath"));
    }

    @Test
    @Order(3)
    void withoutTheNativeFlowOrBelowTheTierLevelTheSpellIsRefused()
    {
        // Relies on the level-4 barracks left by test 2: fireball, which passed there, is refused
        // once the native flow setting is off.
        assertFalse(inscribedWith(MageIntegrationConfig.ENABLE_NATIVE_MINECOLONIES_FLOW, false, "fireball"));
        // Setting the tier-3 house level to 5, above the barracks' 4, refuses dragon_breath, so
        // that spell falls under this setting.
        assertFalse(inscribedWith(MageIntegrationConfig.HOUSE_LEVEL_FOR_TIER_3, 5, "dragon_breath"));
    }
}
