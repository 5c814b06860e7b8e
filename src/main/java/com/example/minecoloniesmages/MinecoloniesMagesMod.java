/*
 * Bootstraps the mod when it loads. The constructor registers guard and equipment types on the mod
 * bus, installs the common config, subscribes the two setup methods and adds a command listener on
 * the game bus. Common setup checks that both MineColonies and Iron's Spellbooks are present and
 * stops early if either is missing. Otherwise it logs how the configured anchor building id
 * resolves and registers the spell gate and guard combat handlers. Client setup queues mage module
 * registration onto the client thread, so `ensureMageModulesRegistered` can be reached from the
 * constructor path and both setup paths.
 */
package com.example.minecoloniesmages;

import com.example.minecoloniesmages.command.MageIntegrationCommand;
import com.example.minecoloniesmages.config.MageIntegrationConfig;
import com.example.minecoloniesmages.event.MageGuardCombatHandler;
import com.example.minecoloniesmages.event.MageMilitaryIntegrationHandler;
import com.example.minecoloniesmages.event.SpellGateEventHandler;
import com.example.minecoloniesmages.integration.IronsSpellsNativeAdapter;
import com.example.minecoloniesmages.integration.MinecoloniesNativeAdapter;
import com.example.minecoloniesmages.registration.ModEquipmentTypesMages;
import com.example.minecoloniesmages.registration.ModGuardTypes;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * `MOD_ID` must match the mod id declared for loading, and other classes reuse it, such as the
 * client subscriber annotation in `MageModelTypeClient`.
 */
@Mod(MinecoloniesMagesMod.MOD_ID)
public class MinecoloniesMagesMod
{
    public static final String MOD_ID = "minecoloniesmages";
    public static final String MOD_VERSION = "2.3";
    public static final String MOD_RELEASE = "v2.3-neoforge-1.21.1";
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Runs once at construction, before either setup event it subscribes to can fire.
     */
    public MinecoloniesMagesMod(IEventBus modEventBus, ModContainer modContainer)
    {
        ModGuardTypes.register(modEventBus);
        ModEquipmentTypesMages.register(modEventBus);
        // Registering the spec here is what lets `commonSetup` and the status command read
        // `MAGE_PROGRESSION_ANCHOR_BUILDING_ID.get()` later.
        modContainer.registerConfig(ModConfig.Type.COMMON, MageIntegrationConfig.COMMON_SPEC);
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::clientSetup);
        // Ensure mage module registration happens during mod constructor
        MageMilitaryIntegrationHandler.register();
        // `RegisterCommandsEvent` is a game event, so it goes on `NeoForge.EVENT_BUS` rather than
        // the mod bus that the setup listeners use.
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        LOGGER.info("Minecolonies Mages v{} initializing...", MOD_VERSION);
    }

    private void commonSetup(final FMLCommonSetupEvent event)
    {
        LOGGER.info("Minecolonies Mages common setup start");

        final boolean minecoloniesPresent = MinecoloniesNativeAdapter.isMinecoloniesPresent();
        final boolean ironsSpellsPresent = IronsSpellsNativeAdapter.isIronsSpellbooksPresent();

        LOGGER.info("MineColonies detected: {}", minecoloniesPresent);
        LOGGER.info("Iron's Spellbooks detected: {}", ironsSpellsPresent);

        // This early return skips module registration and both handler registrations. If either
        // dependency is missing, no spell gating or mage combat is wired, although the mod stays
        // loaded.
        if (!minecoloniesPresent || !ironsSpellsPresent)
        {
            LOGGER.error("Required dependencies are missing or incompatible. minecolonies={} irons_spellbooks={}",
                    minecoloniesPresent, ironsSpellsPresent);
            return;
        }

        // Ensure mage modules are registered
        MageMilitaryIntegrationHandler.ensureMageModulesRegistered();

        // All three adapter queries take the configured id, so the effective id can differ from
        // the id checked for registration and HUD support.
        final String progressionAnchorBuildingId = MageIntegrationConfig.MAGE_PROGRESSION_ANCHOR_BUILDING_ID.get();
        final String effectiveBuildingId = MinecoloniesNativeAdapter.resolveEffectiveProgressionAnchorBuildingId(progressionAnchorBuildingId);
        final boolean buildingTypeRegistered = MinecoloniesNativeAdapter.isBuildingTypeRegistered(progressionAnchorBuildingId);
        final boolean nativeHudSupport = MinecoloniesNativeAdapter.hasNativeHudSupport(progressionAnchorBuildingId);
        final boolean nativeCommandParity = MinecoloniesNativeAdapter.hasNativeMageCommandParity();

        LOGGER.info("Configured mage progression anchor building id: {}", progressionAnchorBuildingId);
        LOGGER.info("Effective native mage building id: {}", effectiveBuildingId == null ? "none" : effectiveBuildingId);
        LOGGER.info("Native building registration present: {}", buildingTypeRegistered);
        LOGGER.info("Native HUD support available: {}", nativeHudSupport);
        LOGGER.info("Native mage command parity available: {}", nativeCommandParity);

        // There are three outcomes. With no resolvable id it warns that fallback logic stays
        // active. With a resolved alias but an unregistered configured id it warns with both ids.
        // With the default "minecolonies:barracks" registered, no warning is logged.
        if (effectiveBuildingId == null)
        {
            LOGGER.warn("No native mage building id could be resolved. Fallback building-level logic remains active.");
        }
        else if (!buildingTypeRegistered)
        {
            LOGGER.warn("Configured mage progression anchor building id '{}' is not registered; using native fallback alias '{}'.",
                    progressionAnchorBuildingId, effectiveBuildingId);
        }

        // These handlers are reached only after the dependency check has passed.
        SpellGateEventHandler.register();
        MageGuardCombatHandler.register();

        LOGGER.info("Spell progression gate registered (native MineColonies + Iron's Spellbooks flow)");
        LOGGER.info("Mage guard combat casting handler registered");
    }

    private void clientSetup(final FMLClientSetupEvent event)
    {
        // Register the mage recruitment module on the client thread
        event.enqueueWork(() -> {
            // Only MineColonies is checked here, not Iron's Spellbooks, so module registration can
            // still run on the client when the spell mod is absent.
            if (MinecoloniesNativeAdapter.isMinecoloniesPresent())
            {
                MageMilitaryIntegrationHandler.ensureMageModulesRegistered();
                LOGGER.info("Mage recruitment module registered on client");
            }
        });
    }

    /**
     * Fires whenever the server builds its command tree, so registration is repeated on each such
     * event.
     */
    private void onRegisterCommands(final RegisterCommandsEvent event)
    {
        MageIntegrationCommand.register(event.getDispatcher());
    }
}
