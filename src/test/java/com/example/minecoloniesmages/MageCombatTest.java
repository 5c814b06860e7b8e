/*
 * Exercises mage combat on a shared server TestHost. A static bus listener records damage of type
 * "indirectMagic" into two parallel lists. spellHits filters those lists by entity to get the game
 * times of hits on one target. Each test hires its mage in its own colony at a separate x offset
 * (1000, 2000 and so on), so one test's mobs and casts are kept apart from another's.
 */
package com.example.minecoloniesmages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.minecoloniesmages.integration.IronsSpellsNativeAdapter;
import com.minecolonies.core.entity.citizen.EntityCitizen;
import io.redspace.ironsspellbooks.entity.mobs.SummonedVex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.junit.jupiter.api.Test;

/** J7: a mage casts its book's spells at hostile mobs, with cooldowns, kiting, no potions, and summons kept off allies. */
class MageCombatTest
{
    private static final TestHost HOST = new TestHost(false);
    /** Game times of spell hits, by the entity hit. */
    private static final List<LivingEntity> SPELL_HIT = new ArrayList<>();
    /**
     * This list runs in parallel with SPELL_HIT: index i in both describes the same hit. Neither
     * list is ever cleared, so a test must filter by its own target.
     */
    private static final List<Long> SPELL_HIT_TIME = new ArrayList<>();

    static
    {
        // Registered in the static initializer, so hits are recorded from class load onward for
        // every test.
        NeoForge.EVENT_BUS.addListener(MageCombatTest::recordSpellHit);
    }

    private static void recordSpellHit(final LivingIncomingDamageEvent event)
    {
        // Only indirect magic damage is logged. Other damage types, such as melee, are ignored.
        if ("indirectMagic".equals(event.getSource().type()))
        {
            SPELL_HIT.add(event.getEntity());
            SPELL_HIT_TIME.add(event.getEntity().level().getGameTime());
        }
    }

    /**
     * A linear scan over the parallel lists. The times come out in the order the hits happened.
     */
    private static List<Long> spellHits(final LivingEntity target)
    {
        final List<Long> times = new ArrayList<>();
        for (int i = 0; i < SPELL_HIT.size(); i++)
        {
            if (SPELL_HIT.get(i) == target)
            {
                times.add(SPELL_HIT_TIME.get(i));
            }
        }
        return times;
    }

    /** A mage hired in a colony of its own at x, with a spell book holding the spells. */
    private static EntityCitizen mage(final int x, final String... spells)
    {
        // The colony is created with its research done (true), so the mage can be hired.
        final EntityCitizen mage = TestHost.hireMage(HOST.colony(x, true), "Mage" + x);
        mage.getInventoryCitizen().addItem(TestHost.book(spells));
        return mage;
    }

    @Test
    void aMageBurnsAHostileMobWithItsBook()
    {
        // Built as script commands: colony, research, a level 1 barracks, a hire, then a copper
        // spell book holding firebolt at level 1. A zombie spawns 8 blocks away, and the script
        // runs one tick.
        final String out = HOST.run("colony 0 64 0", "research " + TestHost.MAGE_RESEARCH, "building minecolonies:barracks 1 10 64 0",
            "hire minecolonies:barracks Alice", "give Alice irons_spellbooks:copper_spell_book irons_spellbooks:firebolt:1",
            "spawn minecraft:zombie 8 64 0", "tick 1", "show");
        // The regex accepts any zombie id. Health 15.0/20 and burning show that one firebolt
        // landed within that tick.
        assertTrue(Pattern.compile("mob Zombie#\\d+: at 8.5 64.0 0.5, health 15.0/20, burning").matcher(out).find(), out);
    }

    @Test
    void cooldownAndRecastLockSpaceTheCasts()
    {
        final EntityCitizen mage = mage(1000, "irons_spellbooks:firebolt:1");
        final Zombie zombie = HOST.spawn(new Zombie(HOST.level()), mage, 8);
        final long start = HOST.level().getGameTime();
        // With only firebolt, hits land at start+1 and start+61, 60 ticks apart, and no third hit
        // comes by start+100.
        HOST.tick(100);
        assertEquals(List.of(start + 1, start + 61), spellHits(zombie));
    }

    @Test
    void chargedAndChannelledCastsEndWithTheirEffect()
    {
        final EntityCitizen charging = mage(2000, "irons_spellbooks:fireball:1");
        final Zombie first = HOST.spawn(new Zombie(HOST.level()), charging, 8);
        final EntityCitizen channelling = mage(3000, "irons_spellbooks:dragon_breath:1");
        final Zombie second = HOST.spawn(new Zombie(HOST.level()), channelling, 8);
        final long start = HOST.level().getGameTime();
        // 45 ticks covers the fireball's 20-tick charge and several dragon breath pulses.
        HOST.tick(45);
        assertEquals(List.of(start + 20), spellHits(first), "fireball lands once, when its charge ends");
        assertTrue(spellHits(second).size() >= 4, "dragon breath pulses while channelled: " + spellHits(second));
        // After 45 ticks neither mage is still casting, so both casts ran to their end.
        assertFalse(IronsSpellsNativeAdapter.isEntityCasting(charging));
        assertFalse(IronsSpellsNativeAdapter.isEntityCasting(channelling));
    }

    /** Hurt by a zombie out of reach, the mage knows the threat; once the zombie is near it heals before it attacks. */
    @Test
    void aWoundedMageUnderThreatHealsBeforeAttacking()
    {
        final EntityCitizen mage = mage(4000, "irons_spellbooks:heal:1", "irons_spellbooks:firebolt:1");
        // At 25 blocks the zombie is out of reach. The hurt call below still names it as the
        // attacker.
        final Zombie zombie = HOST.spawn(new Zombie(HOST.level()), mage, 25);
        mage.hurt(mage.damageSources().mobAttack(zombie), 15.0F);
        HOST.tick(1);
        zombie.setPos(mage.getX() + 8, mage.getY(), mage.getZ());
        HOST.tick(1);
        // From 20 health, 15 damage leaves 5. So 11.0 means the heal added 6 in the tick after the
        // zombie came near, and no firebolt was cast first.
        assertEquals(11.0F, mage.getHealth());
        assertEquals(List.of(), spellHits(zombie));
    }

    @Test
    void summonsAreLimitedAndKeptFromHurtingCitizens()
    {
        final EntityCitizen mage = mage(5000, "irons_spellbooks:summon_vex:1");
        final EntityCitizen bystander = TestHost.hireMage(HOST.colony(5020, true), "Bystander");
        final Zombie zombie = HOST.spawn(new Zombie(HOST.level()), mage, 8);
        HOST.tick(15);
        // Searches a radius of 30 around the mage for the vexes just summoned.
        final List<SummonedVex> vexes = HOST.level().getEntitiesOfClass(SummonedVex.class, mage.getBoundingBox().inflate(30));
        assertFalse(vexes.isEmpty());
        // Sends every vex at a citizen of another colony and moves it on top of that citizen.
        vexes.forEach(vex -> {
            vex.setTarget(bystander);
            vex.setPos(bystander.getX(), bystander.getY(), bystander.getZ());
        });
        HOST.tick(330);
        // The vex count in the wider 60 radius is unchanged after 330 ticks, so no further vexes
        // were summoned. The bystander keeps full health.
        assertEquals(vexes.size(), HOST.level().getEntitiesOfClass(SummonedVex.class, mage.getBoundingBox().inflate(60)).size());
        assertEquals(20.0F, bystander.getHealth());
        assertTrue(zombie.isAlive());
    }

    @Test
    void magesDrinkAndThrowNoPotions()
    {
        final EntityCitizen mage = mage(6000, "irons_spellbooks:firebolt:1");
        mage.getInventoryCitizen().addItem(TestHost.item("minecraft:potion"));
        mage.getInventoryCitizen().addItem(TestHost.item("minecolonies:magicpotion"));
        // One tick must be enough to remove both potion kinds from the inventory.
        HOST.tick(1);
        for (int slot = 0; slot < mage.getInventoryCitizen().getSlots(); slot++)
        {
            // Matches "potion" in each slot's text, which covers both item ids.
            assertFalse(mage.getInventoryCitizen().getStackInSlot(slot).toString().contains("potion"), "potion left in slot " + slot);
        }

        mage.setItemInHand(InteractionHand.OFF_HAND, TestHost.item("minecraft:potion"));
        mage.startUsingItem(InteractionHand.OFF_HAND);
        // Trying to use a potion must not start drinking it.
        assertFalse(mage.isUsingItem());
        // addFreshEntity returning false means the splash potion thrown by the mage was not
        // spawned.
        assertFalse(HOST.level().addFreshEntity(new ThrowableItemProjectile(HOST.level(), mage, TestHost.item("minecraft:splash_potion")) {}));
    }

    @Test
    void aMageBacksAwayFromAMobTooClose()
    {
        final EntityCitizen mage = mage(7000, "irons_spellbooks:firebolt:1");
        final Zombie zombie = HOST.spawn(new Zombie(HOST.level()), mage, 3);
        HOST.tick(20);
        // The zombie starts 3 blocks away. After 20 ticks the mage must be more than 5 blocks off,
        // compared squared so no square root is needed.
        assertTrue(mage.distanceToSqr(zombie) > 5.0D * 5.0D, "distance " + Math.sqrt(mage.distanceToSqr(zombie)));
    }
}
