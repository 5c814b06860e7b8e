/*
 * Refuses to inscribe a spell into a spellbook when the spell's tier is above what the colony near
 * the player allows. register looks up Iron's inscription event class by name and attaches
 * onInscribeSpell to the NeoForge bus. The handler reads the player and the spell id from the
 * event through reflective no-argument calls, then asks findRefusal for a reason. When a reason
 * comes back, it cancels the event and messages the player. If a reflective step fails, it yields
 * null and the event passes unchecked.
 */
package com.example.minecoloniesmages.event;

import com.example.minecoloniesmages.config.MageIntegrationConfig;
import com.example.minecoloniesmages.integration.IronsSpellsNativeAdapter;
import com.example.minecoloniesmages.integration.MinecoloniesNativeAdapter;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Spell progression gate: a player cannot inscribe a spell into a spellbook above the tier the
 * nearest colony's mage progression allows. Iron's inscription event is reached by name, like the
 * rest of the mod's Iron's access.
 */
public final class SpellGateEventHandler {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * This class is resolved by name when register runs, so this class holds no direct reference
     * to the event type.
     */
    private static final String INSCRIBE_SPELL_EVENT_CLASS = "io.redspace.ironsspellbooks.api.events.InscribeSpellEvent";

    private SpellGateEventHandler() {
    }

    /**
     * Call once; without Iron's inscription event the gate stays off and an error is logged.
     */
    public static void register() {
        try {
            // asSubclass throws ClassCastException if the class is not an Event. That failure
            // lands in the catch below, just as ClassNotFoundException does.
            addListener(Class.forName(INSCRIBE_SPELL_EVENT_CLASS).asSubclass(Event.class));
        } catch (Throwable throwable) {
            LOGGER.error("Spell progression gate could not listen to Iron's spell inscription", throwable);
        }
    }

    /**
     * Binding T lets a method that takes a plain Event serve as the Consumer<T> for the looked-up
     * class.
     */
    private static <T extends Event> void addListener(Class<T> eventClass) {
        NeoForge.EVENT_BUS.addListener(eventClass, SpellGateEventHandler::onInscribeSpell);
    }

    private static void onInscribeSpell(Event event) {
        // Non-player entities and a failed getEntity call pass unchecked. Client-side copies of
        // the event are skipped, so the check and the message happen on the server only.
        if (!(invokeNoArg(event, "getEntity") instanceof Player player) || player.level().isClientSide()) {
            return;
        }
        Object spellData = invokeNoArg(event, "getSpellData");
        // invokeNoArg returns null for a null target. Missing spell data or a missing spell
        // therefore collapses to a null id instead of throwing.
        Object spellId = invokeNoArg(invokeNoArg(spellData, "getSpell"), "getSpellId");
        if (spellId == null) {
            return;
        }

        String refusal = findRefusal(player.level(), player.blockPosition(), spellId.toString());
        // If the event type does not implement ICancellableEvent, a refusal has no effect and no
        // message is sent.
        if (refusal != null && event instanceof ICancellableEvent cancellable) {
            cancellable.setCanceled(true);
            player.sendSystemMessage(Component.literal(refusal));
        }
    }

    /**
     * Returns why the spell cannot be taught at this position, or null when it can. With the native
     * flow off, only the default tier applies.
     */
    private static String findRefusal(Level level, BlockPos pos, String spellId) {
        int spellTier = IronsSpellsNativeAdapter.resolveSpellTier(spellId);
        // This config value is the starting allowance. The steps below can only raise it.
        int allowedTier = MageIntegrationConfig.DEFAULT_MAX_TIER_WITHOUT_UPGRADES.get();

        // With the native flow off, the colony is never consulted.
        if (MageIntegrationConfig.ENABLE_NATIVE_MINECOLONIES_FLOW.get()) {
            if (MageIntegrationConfig.REQUIRE_MAGE_PROGRESSION_ANCHOR_FOR_SPELL_TEACHING.get()
                    && !MinecoloniesNativeAdapter.isCombatResearchUnlocked(level, pos, null)) {
                return "[Minecolonies Mages] Spells can only be taught near a colony that has completed the mage troops research.";
            }

            int mageLevel = MinecoloniesNativeAdapter.getMageTroopsLevel(level, pos);
            // Math.max raises the allowance but never lowers a higher default. Example: default 1,
            // tier-2 level 2, tier-3 level 3, mage level 2 gives an allowance of 2. A tier 3 spell
            // is then refused.
            if (mageLevel >= MageIntegrationConfig.HOUSE_LEVEL_FOR_TIER_2.get()) {
                allowedTier = Math.max(allowedTier, 2);
            }
            if (mageLevel >= MageIntegrationConfig.HOUSE_LEVEL_FOR_TIER_3.get()) {
                allowedTier = Math.max(allowedTier, 3);
            }
        }

        // An equal tier passes: a tier 2 spell with an allowance of 2 returns null.
        if (spellTier > allowedTier) {
            return "[Minecolonies Mages] " + spellId + " is a tier " + spellTier + " spell; your colony's mage progression allows up to tier " + allowedTier + ".";
        }
        return null;
    }

    /**
     * getMethod finds public methods only, inherited ones included. A missing method, denied
     * access or an exception thrown by the method all give null.
     */
    private static Object invokeNoArg(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
