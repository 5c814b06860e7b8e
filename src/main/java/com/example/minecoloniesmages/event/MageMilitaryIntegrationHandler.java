/*
 * Adds a mage guard job to colony military buildings and keeps citizens in that job across
 * reloads. The event listeners patch the MineColonies building registry through reflection, adding
 * a module producer to the guard tower, barracks and barracks tower entries. They then add a guard
 * module for the mage type to existing military buildings whenever the colony's combat research
 * allows it. Three tick-driven retry queues repeat this work after loading: colony refreshes,
 * level bootstrap scans and profession reconciliation. Reconciliation restores the mage job to
 * citizens who lost it, using a marker on the citizen and a per-level saved record. Concurrent
 * static maps keyed by dimension or colony key hold all shared state, and register() must run
 * before any of this happens.
 */
package com.example.minecoloniesmages.event;

import com.example.minecoloniesmages.config.MageIntegrationConfig;
import com.example.minecoloniesmages.integration.MinecoloniesNativeAdapter;
import com.example.minecoloniesmages.job.JobMage;
import com.example.minecoloniesmages.registration.JobRegistryBridge;
import com.example.minecoloniesmages.registration.ModGuardTypes;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.jobs.IJob;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A static-only holder: the private constructor blocks instances, and the NeoForge event bus
 * reaches the class through the method references that register() adds.
 */
public final class MageMilitaryIntegrationHandler {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Holds keys built by buildingKey for buildings that already got the mage module. An unforced
     * scan skips these keys, and they are removed when a scan finds research locked.
     */
    private static final Set<String> INJECTED_BUILDINGS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Maps each colony key to the research flag seen on the last resolve. injectIntoColony
     * compares the stored value with the fresh one to decide whether to refresh views. Every
     * resolve overwrites the entry, and any level unload clears the whole map.
     */
    private static final Map<String, Boolean> LAST_KNOWN_RESEARCH_STATE = new ConcurrentHashMap<>();
    /**
     * Maps a colony key to its remaining refresh attempts after a research change. Only the tick
     * handler of the level that holds the colony drains these entries.
     */
    private static final Map<String, PendingColonyRefresh> PENDING_COLONY_REFRESHES = new ConcurrentHashMap<>();
    /**
     * Keyed by the dimension location string. Each entry makes the level's ticks rescan loaded
     * colonies until its retries run out.
     */
    private static final Map<String, PendingLevelBootstrapRefresh> PENDING_LEVEL_BOOTSTRAP_REFRESHES = new ConcurrentHashMap<>();
    /**
     * Keyed by the dimension location string. An entry is removed after the first attempt that
     * restores at least one citizen, or when its retries run out.
     */
    private static final Map<String, PendingLevelProfessionReconciliation> PENDING_LEVEL_PROFESSION_RECONCILIATIONS = new ConcurrentHashMap<>();
    /**
     * Holds the identity hash codes of guard modules created here, or later recognised as mage
     * modules. isMageModuleCandidate can then accept a module without reflective lookups.
     */
    private static final Set<Integer> MAGE_MODULE_HASH_CODES = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Serves as the runtime id given to the module producer, and as the key that
     * matchesMageProducerId looks for in module maps and producer ids.
     */
    private static final String MAGE_MODULE_PRODUCER_ID = "minecoloniesmages_mage_work";
    /**
     * Six attempts, spaced by the interval below. A research change is therefore applied to its
     * colony on about six ticks spread over a hundred game ticks.
     */
    private static final int RESEARCH_REFRESH_RETRIES = 6;
    private static final long RESEARCH_REFRESH_INTERVAL_TICKS = 20L;
    /**
     * With a 20-tick interval and the first attempt 20 ticks after load, the twelve bootstrap
     * scans fall at T+20, T+40 … T+240.
     */
    private static final int BOOTSTRAP_REFRESH_RETRIES = 12;
    private static final long BOOTSTRAP_REFRESH_INTERVAL_TICKS = 20L;
    /**
     * Used only when saved mage ids exist for the level. The interval between these tries is then
     * the 40-tick extension interval, so 720 tries cover about 28,800 ticks.
     */
    private static final int PROFESSION_RECONCILIATION_RETRIES = 720;
    private static final long PROFESSION_RECONCILIATION_INTERVAL_TICKS = 20L; // 1 second between attempts
    private static final int PROFESSION_RECONCILIATION_EXTENSION_RETRIES = 300;
    private static final long PROFESSION_RECONCILIATION_EXTENSION_INTERVAL_TICKS = 40L;
    private static final int PROFESSION_RECONCILIATION_LOG_EVERY_ATTEMPTS = 30;
    /**
     * The last-resort probe in the deep citizen scan asks for ids 0 through 512 inclusive, which
     * is 513 lookups.
     */
    private static final int CITIZEN_ID_PROBE_LIMIT = 512;
    /**
     * The tick handler runs markActiveMagePersistence at most once per this many game ticks for
     * each level.
     */
    private static final long MARKER_SYNC_INTERVAL_TICKS = 100L;
    /**
     * This boolean is written to the citizen entity's persistent tag when an entity exists.
     * Otherwise it goes inside the compound stored under the persistence key of the citizen's
     * serialized tag.
     */
    private static final String MAGE_PERSISTED_MARKER_KEY = "minecoloniesmages.was_mage_guard";
    private static final String MAGE_PERSISTENCE_NBT_KEY = "minecoloniesmages.persistence";
    /**
     * These ids pick which registry entries get the producer, and they are the first test in
     * isMilitaryBuilding. The linked set keeps them in insertion order.
     */
    private static final Set<String> MAGE_BUILDING_IDS = new LinkedHashSet<>(List.of(
            "minecolonies:guardtower",
            "minecolonies:barracks",
            "minecolonies:barrackstower"
    ));
    /**
     * Volatile so that the unlocked first read in getOrCreateMageModuleProducer sees a producer
     * published inside the synchronized block.
     */
    private static volatile Object mageModuleProducer;
    /**
     * Holds the game time of the last periodic marker sync for each level key. A missing entry
     * makes the next tick sync at once.
     */
    private static final Map<String, Long> LAST_ACTIVE_MAGE_MARKER_SYNC = new ConcurrentHashMap<>();

    /**
     * Reflection caches are keyed by class name and member name, with parameter count and type
     * names added for METHOD_CACHE. The MISSING sets below cache failed lookups for good, so a
     * member is searched for only once per class.
     */
    private static final Map<String, Method> NO_ARG_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Field> FIELD_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();
    private static final Set<String> MISSING_NO_ARG_METHODS = ConcurrentHashMap.newKeySet();
    private static final Set<String> MISSING_FIELDS = ConcurrentHashMap.newKeySet();
    private static final Set<String> MISSING_METHODS = ConcurrentHashMap.newKeySet();

    private MageMilitaryIntegrationHandler() {
    }

    /**
     * Adds five listeners to the NeoForge bus. Each call adds them again, so this belongs in
     * one-time mod setup.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(MageMilitaryIntegrationHandler::onServerStarted);
        NeoForge.EVENT_BUS.addListener(MageMilitaryIntegrationHandler::onLevelLoad);
        NeoForge.EVENT_BUS.addListener(MageMilitaryIntegrationHandler::onLevelUnload);
        NeoForge.EVENT_BUS.addListener(MageMilitaryIntegrationHandler::onLevelTick);
        NeoForge.EVENT_BUS.addListener(MageMilitaryIntegrationHandler::onPlayerLoggedIn);
    }

    /**
     * Runs only the registry patch. Whether anything changed is discarded, and no colony is
     * rescanned.
     */
    public static void ensureMageModulesRegistered() {
        injectIntoBuildingRegistry();
    }

    public static void onResearchStateChanged(Object colony) {
        onResearchStateChanged(colony, null);
    }

    /**
     * Patches the registry first so that the producer exists before buildings are scanned. A
     * non-null override is stored and queued so that later ticks repeat the injection with the
     * same value. The scan is forced when the registry changed or an override was given. Any
     * throwable ends up in a debug log line.
     */
    public static void onResearchStateChanged(Object colony, Boolean researchUnlockedOverride) {
        try {
            LOGGER.info("Mage research state change hook triggered");
            boolean registryChanged = injectIntoBuildingRegistry();
            LOGGER.info("Mage research state change registry patch result: {}", registryChanged);
            // Both colony and override are needed. Without an override, no retry is queued and the
            // live research value is read during the scan.
            if (colony != null && researchUnlockedOverride != null) {
                String colonyKey = resolveColonyKey(colony);
                if (colonyKey != null) {
                    LAST_KNOWN_RESEARCH_STATE.put(colonyKey, researchUnlockedOverride);
                    scheduleColonyRefresh(colonyKey, researchUnlockedOverride);
                }
            }
            // Example: the registry is already patched (false) and the override is true, so the
            // scan is forced. With both false and null, the scan runs unforced and refreshes only
            // if the research flag changed.
            boolean shouldForceRefresh = registryChanged || researchUnlockedOverride != null;
            if (colony != null) {
                injectIntoColony(colony, shouldForceRefresh, researchUnlockedOverride);
            } else {
                injectIntoAllColonies(shouldForceRefresh, researchUnlockedOverride);
            }
        } catch (Throwable throwable) {
            LOGGER.debug("Mage research state change refresh failed: {}", throwable.getMessage());
        }
    }

    /**
     * Queues reconciliation only for the overworld. The other dimensions get theirs from the level
     * load listener.
     */
    private static void onServerStarted(ServerStartedEvent event) {
        LOGGER.info("===== ON SERVER STARTED: Server started, loading persisted mage data for all levels");
        try {
            ServerLevel overworld = event.getServer().overworld();
            LOGGER.info("===== ON SERVER STARTED: Scheduling reconciliation for overworld");
            scheduleLevelProfessionReconciliation(overworld);
            LOGGER.info("===== ON SERVER STARTED: Server startup load sequence complete");
        } catch (Throwable e) {
            LOGGER.error("===== ON SERVER STARTED: Error loading persisted data on server start: {}", e.getMessage(), e);
        }
    }

    /**
     * The registry patch runs for client and server levels alike. The rest runs only on a
     * ServerLevel: it loads the saved data early, scans colonies at once, and then queues the
     * bootstrap rescans and the reconciliation that repeat the work on later ticks.
     */
    private static void onLevelLoad(LevelEvent.Load event) {
        LOGGER.info("===== ON LEVEL LOAD: Event triggered for level");
        injectIntoBuildingRegistry();
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            LOGGER.info("===== ON LEVEL LOAD: This is a ServerLevel, starting load sequence");
            LOGGER.info("===== ON LEVEL LOAD: Level dimension: {}", serverLevel.dimension().location());
            try {
                LOGGER.info("===== ON LEVEL LOAD: Loading persistence data to check for saved mages");
                // The value is only logged. The call's effect here is that the level's saved data
                // is fetched before any reconciliation needs it.
                MageCitizenPersistenceData persistenceData = MageCitizenPersistenceData.get(serverLevel);
                if (persistenceData != null) {
                    LOGGER.info("===== ON LEVEL LOAD: Persistence data loaded, entries present");
                } else {
                    LOGGER.info("===== ON LEVEL LOAD: Persistence data is NULL!");
                }
            } catch (Throwable e) {
                LOGGER.error("===== ON LEVEL LOAD: Error loading persistence data: {}", e.getMessage(), e);
            }
            // Order matters: the immediate scan adds modules before reconciliation runs, because
            // reconciliation can only assign citizens through a mage module that already exists.
            injectIntoLoadedColonies(serverLevel);
            scheduleLevelBootstrapRefresh(serverLevel);
            scheduleLevelProfessionReconciliation(serverLevel);
            LOGGER.info("===== ON LEVEL LOAD: Scheduled reconciliation to restore mage professions");
        } else {
            LOGGER.info("===== ON LEVEL LOAD: Not a ServerLevel, skipping");
        }
    }

    /**
     * Writes the marker and saved record for each current mage before anything is cleared. It then
     * drops this level's queued tasks, clears the research state for every colony, and forces the
     * saved data to disk. Each step catches its own errors, so a failed sync still lets the save
     * run.
     */
    private static void onLevelUnload(LevelEvent.Unload event) {
        LOGGER.info("===== ON LEVEL UNLOAD: Event triggered");
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            try {
                LOGGER.info("===== ON LEVEL UNLOAD: Syncing mage persistence markers to add them to persistence data");
                try {
                    // Sync active mages to persistence data immediately before unload
                    syncMagePersistenceMarkersOnce(serverLevel);
                } catch (Throwable e) {
                    LOGGER.error("===== ON LEVEL UNLOAD: Error syncing mage persistence markers: {}", e.getMessage(), e);
                }
                String levelKey = String.valueOf(serverLevel.dimension().location());
                PENDING_LEVEL_PROFESSION_RECONCILIATIONS.remove(levelKey);
                PENDING_LEVEL_BOOTSTRAP_REFRESHES.remove(levelKey);
                // The whole map is cleared, not only this level's colonies. The next scan of any
                // colony therefore sees no last-known value and refreshes its views.
                LAST_KNOWN_RESEARCH_STATE.clear();
                // Force-save persistence data to disk before unload
                LOGGER.info("===== ON LEVEL UNLOAD: Force-saving persistence data before unload");
                try {
                    MageCitizenPersistenceData persistenceData = MageCitizenPersistenceData.get(serverLevel);
                    if (persistenceData != null) {
                        // Mark dirty and force save to disk
                        LOGGER.info("===== ON LEVEL UNLOAD: Marking persistence data as dirty and forcing save");
                        persistenceData.setDirty();
                        // Saves the overworld's data storage whichever level is unloading.
                        // forcePersistSavedData saves the same way.
                        serverLevel.getServer().overworld().getDataStorage().save();
                        LOGGER.info("===== ON LEVEL UNLOAD: Persistence data saved successfully");
                    }
                } catch (Throwable persistenceError) {
                    LOGGER.error("===== ON LEVEL UNLOAD: Error forcing persistence save: {}", persistenceError.getMessage(), persistenceError);
                }
                LOGGER.info("===== ON LEVEL UNLOAD: Cleaned up pending tasks");
            } catch (Throwable e) {
                LOGGER.error("===== ON LEVEL UNLOAD: Error in onLevelUnload: {}", e.getMessage());
            }
        }
    }

    /**
     * Runs in the Post phase on server levels. The steps go in order: due bootstrap scans, due
     * reconciliation, a marker sync every 100 ticks, then due colony refreshes.
     */
    private static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        processPendingLevelBootstrapRefreshes(serverLevel);
        if (!PENDING_LEVEL_PROFESSION_RECONCILIATIONS.isEmpty()) {
            processPendingLevelProfessionReconciliations(serverLevel);
        }

        long now = serverLevel.getGameTime();
        String levelKey = String.valueOf(serverLevel.dimension().location());
        Long lastMarkerSync = LAST_ACTIVE_MAGE_MARKER_SYNC.get(levelKey);
        // Example: with the last sync at tick 1000, ticks up to 1099 skip the sync and tick 1100
        // runs it. The new time is stored before the sync runs, so a failing sync still waits the
        // full interval.
        if (lastMarkerSync == null || now - lastMarkerSync >= MARKER_SYNC_INTERVAL_TICKS) {
            LAST_ACTIVE_MAGE_MARKER_SYNC.put(levelKey, now);
            markActiveMagePersistence(serverLevel);
        }

        if (PENDING_COLONY_REFRESHES.isEmpty()) {
            return;
        }

        processPendingColonyRefreshes(serverLevel);
    }

    /**
     * Writes markers for current mages in the player's level, then queues reconciliation again.
     * The put replaces any queued entry, so its retry count starts over.
     */
    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() == null) {
            return;
        }
        Level level = event.getEntity().level();
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        syncMagePersistenceMarkersOnce(serverLevel);
        scheduleLevelProfessionReconciliation(serverLevel);
    }

    /**
     * Gets the MineColonies API singleton by reflection and walks its building registry. The
     * producer is appended to the module producer list of each entry whose registry name is one of
     * the three mage building ids. The method returns true only when at least one list grew. An
     * unmodifiable list throws inside the loop, and the outer catch then ends the whole pass.
     */
    private static boolean injectIntoBuildingRegistry() {
        boolean registryChanged = false;
        try {
            Object api = Class.forName("com.minecolonies.api.IMinecoloniesAPI").getMethod("getInstance").invoke(null);
            Object buildingRegistry = api.getClass().getMethod("getBuildingRegistry").invoke(api);
            if (!(buildingRegistry instanceof Iterable<?> entries)) {
                return false;
            }

            // The producer is a single shared instance, so the contains check below finds it by
            // equality on later passes and never adds it twice.
            Object producer = getOrCreateMageModuleProducer();
            if (producer == null) {
                LOGGER.error("Failed to create mage module producer; clients may report missing module '{}'", MAGE_MODULE_PRODUCER_ID);
                return false;
            }
            for (Object entry : entries) {
                if (entry == null) {
                    continue;
                }
                // Entries without a registry name, or with a name outside MAGE_BUILDING_IDS, are
                // skipped. Archery and combat academy buildings therefore get no producer here.
                Object registryName = invokeNoArg(entry, "getRegistryName");
                String buildingId = registryName == null ? null : registryName.toString();
                if (buildingId == null || !MAGE_BUILDING_IDS.contains(buildingId)) {
                    continue;
                }
                Object moduleProducers = invokeNoArg(entry, "getModuleProducers");
                if (moduleProducers instanceof List<?> list) {
                    @SuppressWarnings("unchecked")
                    List<Object> mutableList = (List<Object>) list;
                    if (!mutableList.contains(producer)) {
                        mutableList.add(producer);
                        registryChanged = true;
                        LOGGER.info("Registered mage recruitment module on {}", buildingId);
                    }
                }
            }
        } catch (Throwable throwable) {
            LOGGER.error("Mage military integration registry patch failed; module '{}' may be unavailable", MAGE_MODULE_PRODUCER_ID, throwable);
        }
        return registryChanged;
    }

    /**
     * An unforced scan of loaded colonies. injectColonyCollection prefers getAllColonies, so the
     * given level matters only in the per-level fallback.
     */
    private static void injectIntoLoadedColonies(Level level) {
        try {
            Object api = Class.forName("com.minecolonies.api.IMinecoloniesAPI").getMethod("getInstance").invoke(null);
            Object colonyManager = api.getClass().getMethod("getColonyManager").invoke(api);
            injectColonyCollection(colonyManager, level, false);
        } catch (Throwable throwable) {
            LOGGER.debug("Mage military integration colony scan failed: {}", throwable.getMessage());
        }
    }
    
    private static void injectIntoAllColonies() {
        injectIntoAllColonies(false);
    }

    private static void injectIntoAllColonies(boolean forceRefresh) {
        injectIntoAllColonies(forceRefresh, null);
    }

    /**
     * Without getAllColonies, or when it returns something that is not Iterable, nothing is
     * scanned. This path has no per-level fallback.
     */
    private static void injectIntoAllColonies(boolean forceRefresh, Boolean researchUnlockedOverride) {
        try {
            Object api = Class.forName("com.minecolonies.api.IMinecoloniesAPI").getMethod("getInstance").invoke(null);
            Object colonyManager = api.getClass().getMethod("getColonyManager").invoke(api);
            
            // Try to get all colonies across all dimensions/levels
            try {
                Method getAllColonies = colonyManager.getClass().getMethod("getAllColonies");
                Object colonies = getAllColonies.invoke(colonyManager);
                if (colonies instanceof Iterable<?> colonyList) {
                    int colonyCount = 0;
                    for (Object colony : colonyList) {
                        colonyCount++;
                        injectIntoColony(colony, forceRefresh, researchUnlockedOverride);
                    }
                    LOGGER.info("Mage colony refresh scanned {} loaded colonies", colonyCount);
                    return;
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable throwable) {
            LOGGER.debug("Mage military integration global scan failed: {}", throwable.getMessage());
        }
    }

    private static void injectColonyCollection(Object colonyManager, Level level, boolean forceRefresh) throws Exception {
        injectColonyCollection(colonyManager, level, forceRefresh, null);
    }

    /**
     * Tries the manager's getAllColonies first. A missing method or a non-iterable result falls
     * through to getColonies(Level) for the given level. Errors on the fallback path propagate to
     * the caller, whose catch logs them.
     */
    private static void injectColonyCollection(Object colonyManager, Level level, boolean forceRefresh, Boolean researchUnlockedOverride) throws Exception {
        // Try getAllColonies first to catch all loaded dimensions
        try {
            Method getAllColonies = colonyManager.getClass().getMethod("getAllColonies");
            Object colonies = getAllColonies.invoke(colonyManager);
            if (colonies instanceof Iterable<?> colonyList) {
                int colonyCount = 0;
                for (Object colony : colonyList) {
                    colonyCount++;
                    injectIntoColony(colony, forceRefresh, researchUnlockedOverride);
                }
                LOGGER.debug("Mage colony scan via getAllColonies covered {} colonies", colonyCount);
                return;
            }
        } catch (Throwable ignored) {
            // Fall through to per-level scan if getAllColonies is unavailable.
        }

        // Fallback: try per-level get only for the level we were given.
        Method getColonies = colonyManager.getClass().getMethod("getColonies", Level.class);
        Object colonies = getColonies.invoke(colonyManager, level);
        if (colonies instanceof Iterable<?> colonyList) {
            int colonyCount = 0;
            for (Object colony : colonyList) {
                colonyCount++;
                injectIntoColony(colony, forceRefresh, researchUnlockedOverride);
            }
            LOGGER.debug("Mage colony scan via getColonies({}) covered {} colonies", level.dimension().location(), colonyCount);
        }
    }

    private static void injectIntoColony(Object colony) {
        injectIntoColony(colony, false, null);
    }

    private static void injectIntoColony(Object colony, boolean forceRefresh) {
        injectIntoColony(colony, forceRefresh, null);
    }

    /**
     * Resolves the colony key and research flag, reads the building map through the common
     * building manager, and offers each building to injectMageModuleIfNeeded. It then refreshes
     * the client views and marks the colony dirty when the scan was forced, the colony was never
     * seen before, or the research flag changed.
     */
    private static void injectIntoColony(Object colony, boolean forceRefresh, Boolean researchUnlockedOverride) {
        try {
            String colonyKey = resolveColonyKey(colony);
            // Must be read before resolveResearchUnlockedState, because that call overwrites the
            // stored value. Example: stored false, live read true, so lastKnown is false while
            // researchUnlocked is true, and the refresh below runs.
            Boolean lastKnown = colonyKey == null ? null : LAST_KNOWN_RESEARCH_STATE.get(colonyKey);
            boolean researchUnlocked = resolveResearchUnlockedState(colony, colonyKey, researchUnlockedOverride);

            Object buildingManager = colony.getClass().getMethod("getCommonBuildingManager").invoke(colony);
            Object buildings = buildingManager.getClass().getMethod("getBuildings").invoke(buildingManager);
            if (!(buildings instanceof Map<?, ?> buildingMap)) {
                LOGGER.debug("Mage colony {} did not expose a building map", colonyKey == null ? "unknown" : colonyKey);
                return;
            }

            if (forceRefresh) {
                LOGGER.info("Mage colony {} scan found {} buildings (researchUnlocked={}, forceRefresh={})",
                        colonyKey == null ? "unknown" : colonyKey, buildingMap.size(), researchUnlocked, true);
            } else {
                LOGGER.debug("Mage colony {} scan found {} buildings (researchUnlocked={}, forceRefresh={})",
                        colonyKey == null ? "unknown" : colonyKey, buildingMap.size(), researchUnlocked, false);
            }

            // A null lastKnown means a first scan since startup or since an unload cleared the
            // map, which also forces a view refresh.
            boolean shouldRefresh = forceRefresh || lastKnown == null || lastKnown != researchUnlocked;
            for (Map.Entry<?, ?> entry : buildingMap.entrySet()) {
                Object building = entry.getValue();
                // The tracking key joins the building's class name, the map key and its identity
                // hash. A replaced building object therefore counts as a new building.
                injectMageModuleIfNeeded(building, buildingKey(building, String.valueOf(entry.getKey())), forceRefresh, researchUnlocked);
            }

            if (shouldRefresh) {
                refreshColonyViews(colony);
                markColonyDirty(colony);
                if (researchUnlocked) {
                    LOGGER.info("Mage research state changed for colony {} -> unlocked; refreshed existing guard buildings", colonyKey == null ? "unknown" : colonyKey);
                }
            }
        } catch (Throwable throwable) {
            LOGGER.debug("Mage military integration building scan failed: {}", throwable.getMessage());
        }
    }

    /**
     * Per-building gate: a military type with research unlocked in its colony, as resolved by the
     * caller (a research override included). If research is locked the building is forgotten, so
     * a later unlock injects again; any module already present is left as it is.
     */
    private static void injectMageModuleIfNeeded(Object building, String buildingKey, boolean forceRebuild, boolean researchUnlocked) {
        if (building == null || buildingKey == null) {
            return;
        }
        // Without a forced rebuild, a remembered key returns here before the research test. A
        // remembered building is only forgotten on a forced pass.
        if (!forceRebuild && INJECTED_BUILDINGS.contains(buildingKey)) {
            return;
        }
        if (!isMilitaryBuilding(building)) {
            return;
        }
        // The producer is needed only as a precondition here: if it cannot be built, the mage job
        // entry or the guard type is unavailable and no module could be made.
        Object producer = getOrCreateMageModuleProducer();
        if (producer == null) {
            return;
        }
        if (!researchUnlocked) {
            INJECTED_BUILDINGS.remove(buildingKey);
            return;
        }
        // The key is recorded even when registration failed inside ensureMageModulePresent, so
        // unforced scans will not retry this building.
        ensureMageModulePresent(building, producer, forceRebuild);
        INJECTED_BUILDINGS.add(buildingKey);
    }

    private static void ensureMageModulePresent(Object building, Object producer) {
        ensureMageModulePresent(building, producer, false);
    }

    /**
     * When a mage module already exists, a forced refresh only marks the building dirty. Otherwise
     * a fresh guard module is built and bound to the producer and building, then registered. The
     * building is marked dirty if registration reports success or if a module shows up anyway.
     */
    private static void ensureMageModulePresent(Object building, Object producer, boolean forceRefresh) {
        if (hasMageModule(building)) {
            if (forceRefresh) {
                markBuildingDirty(building);
            }
            return;
        }

        if (!hasValidMageJobEntry()) {
            return;
        }

        Object module = createGuardBuildingModule(ModGuardTypes.MAGE.get());
        if (module == null) {
            return;
        }
        // Binding failures are only logged. Registration is still attempted with whatever binding
        // succeeded.
        if (!invokeCompatibleSingleArgMethod(module, producer, "setProducer")) {
            LOGGER.debug("Mage module could not bind producer before registration");
        }
        if (!invokeCompatibleSingleArgMethod(module, building, "setBuilding")) {
            LOGGER.debug("Mage module could not bind building before registration");
        }
        if (registerModuleSafely(building, module)) {
            markBuildingDirty(building);
            return;
        }
        if (hasMageModule(building)) {
            markBuildingDirty(building);
        }
    }

    /**
     * The checks go from most to least specific: the producer id, then the guard type's registry
     * name, then the job entry by identity, then the job entry's registry name.
     */
    private static boolean hasMageModule(Object building) {
        // First check by producer ID (this catches ModuleProducer-added modules)
        if (hasMageModuleByProducerId(building)) {
            return true;
        }

        Object modules = invokeNoArg(building, "getModules");
        if (!(modules instanceof Iterable<?> iterable)) {
            return false;
        }
        // When no mage guard type exists, mageJobEntry and its id are null. Only the guard-type
        // check inside the loop can then succeed.
        Object mageJobEntry = ModGuardTypes.MAGE.get() == null ? null : invokeNoArg(ModGuardTypes.MAGE.get(), "getJobEntry");
        String mageJobEntryId = resolveRegistryName(mageJobEntry);
        for (Object module : iterable) {
            if (module == null) {
                continue;
            }
            if (isMageModuleByGuardType(module)) {
                return true;
            }

            Object moduleJobEntry = invokeNoArg(module, "getJobEntry");
            if (moduleJobEntry == null) {
                continue;
            }
            if (moduleJobEntry == mageJobEntry) {
                return true;
            }
            String moduleJobEntryId = resolveRegistryName(moduleJobEntry);
            if (mageJobEntryId != null && mageJobEntryId.equals(moduleJobEntryId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the building's modulesMap field reflectively from anywhere in its class hierarchy. A
     * key whose string form matches the producer id is enough. Each value, and then each element
     * of getModules(), is tested as a module candidate.
     */
    private static boolean hasMageModuleByProducerId(Object building) {
        Object modulesMap = getFieldValueDeep(building, "modulesMap");
        if (modulesMap instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object key = entry.getKey();
                if (matchesMageProducerId(key == null ? null : String.valueOf(key))) {
                    return true;
                }
                if (isMageModuleCandidate(entry.getValue(), null, MAGE_MODULE_PRODUCER_ID)) {
                    return true;
                }
            }
        }

        Object modules = invokeNoArg(building, "getModules");
        if (modules instanceof Iterable<?> iterable) {
            for (Object module : iterable) {
                if (isMageModuleCandidate(module, null, MAGE_MODULE_PRODUCER_ID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The registry id is tested first. Otherwise a class-name substring decides, so archery and
     * combat academy buildings count as military here even though the registry patch skips them.
     * Example: a class ending in BuildingBarracksTower matches both barracks substrings.
     */
    private static boolean isMilitaryBuilding(Object building) {
        String buildingId = resolveBuildingId(building);
        if (buildingId != null && MAGE_BUILDING_IDS.contains(buildingId)) {
            return true;
        }

        String name = building.getClass().getName();
        return name.contains("BuildingGuardTower")
                || name.contains("BuildingBarracksTower")
                || name.contains("BuildingBarracks")
                || name.contains("BuildingArchery")
            || name.contains("BuildingCombatAcademy");
    }

    /**
     * Tries the building type (a plain string, or an object's registry name), then the building's
     * own registry name, then its schematic name. Null means none of the three gave a value.
     */
    private static String resolveBuildingId(Object building) {
        Object buildingType = invokeNoArg(building, "getBuildingType");
        if (buildingType != null) {
            if (buildingType instanceof CharSequence seq) {
                return seq.toString();
            }
            Object registryName = invokeNoArg(buildingType, "getRegistryName");
            if (registryName != null) {
                return registryName.toString();
            }
        }

        Object registryName = invokeNoArg(building, "getRegistryName");
        if (registryName != null) {
            return registryName.toString();
        }

        Object schematicName = invokeNoArg(building, "getSchematicName");
        if (schematicName != null) {
            return schematicName.toString();
        }

        return null;
    }

    /**
     * Double-checked locking: the unlocked read is the common path once a producer exists. A null
     * result is not cached, so a later call tries again once the guard type and its job entry
     * exist.
     */
    private static Object getOrCreateMageModuleProducer() {
        Object producer = mageModuleProducer;
        if (producer != null) {
            return producer;
        }

        synchronized (MageMilitaryIntegrationHandler.class) {
            if (mageModuleProducer != null) {
                return mageModuleProducer;
            }

            try {
                Object mageGuardType = ModGuardTypes.MAGE.get();
                if (mageGuardType == null) {
                    return null;
                }
                if (!hasValidMageJobEntry()) {
                    return null;
                }

                // Builds a ModuleProducer reflectively through its (String, Supplier, Supplier)
                // constructor. Each call of the module supplier creates a new guard module, and
                // the view supplier yields a supplier that makes a new hiring-limit view on each
                // call.
                Class<?> moduleProducerClass = Class.forName("com.minecolonies.api.colony.buildings.registry.BuildingEntry$ModuleProducer");
                Constructor<?> constructor = moduleProducerClass.getConstructor(String.class, Supplier.class, Supplier.class);
                Supplier<Object> moduleSupplier = () -> createGuardBuildingModule(mageGuardType);
                Supplier<Supplier<Object>> viewSupplier = () -> () -> instantiateCombinedHiringLimitView();
                mageModuleProducer = constructor.newInstance(MAGE_MODULE_PRODUCER_ID, moduleSupplier, viewSupplier);
                return mageModuleProducer;
            } catch (Throwable throwable) {
                LOGGER.debug("Mage module producer creation failed: {}", throwable.getMessage());
                return null;
            }
        }
    }

    /**
     * Needs a guard type with a job entry. The GuardBuildingModule constructor is found by
     * reflection and given the guard type, true, and the recruit-limit function. Every module made
     * here has its identity hash recorded, so isMageModuleCandidate recognises it at once.
     * Failures return null after printing the stack trace.
     */
    private static Object createGuardBuildingModule(Object guardType) {
        try {
            if (guardType == null) {
                LOGGER.warn("[CREATE-GUARD-MODULE] Guard type is NULL");
                return null;
            }
            LOGGER.info("[CREATE-GUARD-MODULE] Guard type class: {}", guardType.getClass().getName());
            
            Object guardTypeJobEntry = invokeNoArg(guardType, "getJobEntry");
            if (guardTypeJobEntry == null) {
                LOGGER.warn("[CREATE-GUARD-MODULE] Guard type job entry is NULL");
                return null;
            }
            LOGGER.info("[CREATE-GUARD-MODULE] Guard type job entry: {}", guardTypeJobEntry.getClass().getName());
            
            Class<?> moduleClass = Class.forName("com.minecolonies.core.colony.buildings.modules.GuardBuildingModule");
            Class<?> guardTypeClass = Class.forName("com.minecolonies.api.colony.guardtype.GuardType");
            Constructor<?> constructor = moduleClass.getConstructor(guardTypeClass, boolean.class, Function.class);
            // The limit is a function of the building, so it is worked out again each time the
            // module asks, and a research change takes effect without rebuilding the module.
            Function<Object, Integer> sizeLimit = MageMilitaryIntegrationHandler::computeMageRecruitLimit;
            Object result = constructor.newInstance(guardType, true, sizeLimit);
            
            // Track this module by its identity hash so we can identify it later
            int hashCode = System.identityHashCode(result);
            MAGE_MODULE_HASH_CODES.add(hashCode);
            LOGGER.info("[CREATE-GUARD-MODULE] Successfully created GuardBuildingModule, tracked hashCode: {}", hashCode);
            return result;
        } catch (Throwable throwable) {
            LOGGER.error("[CREATE-GUARD-MODULE] FAILED: {}", throwable.getMessage());
            throwable.printStackTrace();
            return null;
        }
    }

    /**
     * Example: a level 3 building gives 3 when the research requirement is off or the research is
     * unlocked, and 0 when it is locked. A building at level 0 or below always gives 0.
     * getBuildingLevel falls back to 1, so a building without a level getter allows one mage.
     */
    private static int computeMageRecruitLimit(Object building) {
        int level = getBuildingLevel(building);
        if (level <= 0) {
            return 0;
        }
        if (!MageIntegrationConfig.REQUIRE_COMBAT_RESEARCH_FOR_MAGE_TROOPS.get()) {
            return level;
        }
        return isMageRecruitResearchUnlocked(building) ? level : 0;
    }

    /**
     * Reads the building's colony and resolves the live research state, which also updates
     * LAST_KNOWN_RESEARCH_STATE as a side effect. A building without a colony counts as locked.
     */
    private static boolean isMageRecruitResearchUnlocked(Object building) {
        if (!MageIntegrationConfig.REQUIRE_COMBAT_RESEARCH_FOR_MAGE_TROOPS.get()) {
            return true;
        }

        Object colony = invokeNoArg(building, "getColony");
        if (colony == null) {
            return false;
        }

        String colonyKey = resolveColonyKey(colony);
        return resolveResearchUnlockedState(colony, colonyKey, null);
    }

    /**
     * Precedence: when the config does not require research, the answer is true and nothing is
     * stored. Otherwise a non-null override wins. Otherwise the adapter's live answer is used.
     * Either of the last two is written to LAST_KNOWN_RESEARCH_STATE when a colony key exists.
     */
    private static boolean resolveResearchUnlockedState(Object colony, String colonyKey, Boolean researchUnlockedOverride) {
        if (!MageIntegrationConfig.REQUIRE_COMBAT_RESEARCH_FOR_MAGE_TROOPS.get()) {
            return true;
        }

        if (researchUnlockedOverride != null) {
            boolean value = researchUnlockedOverride;
            if (colonyKey != null) {
                LAST_KNOWN_RESEARCH_STATE.put(colonyKey, value);
            }
            return value;
        }

        boolean liveUnlocked = MinecoloniesNativeAdapter.isCombatResearchUnlockedInColony(colony, null);
        if (colonyKey != null) {
            LAST_KNOWN_RESEARCH_STATE.put(colonyKey, liveUnlocked);
        }
        return liveUnlocked;
    }

    /**
     * Removes mage modules from both getModules() (only when it is a Collection) and the
     * modulesMap field. Map entries go when their key is the producer id or their value passes the
     * candidate test. The building is marked dirty only if something was removed.
     */
    private static void removeMageModuleIfPresent(Object building) {
        Object mageJobEntry = ModGuardTypes.MAGE.get() == null ? null : invokeNoArg(ModGuardTypes.MAGE.get(), "getJobEntry");
        String mageJobEntryId = resolveRegistryName(mageJobEntry);

        boolean removed = false;
        Object modules = invokeNoArg(building, "getModules");
        if (modules instanceof Collection<?> collection) {
            Iterator<?> iterator = collection.iterator();
            while (iterator.hasNext()) {
                Object module = iterator.next();
                if (isMageModuleCandidate(module, mageJobEntry, mageJobEntryId)) {
                    iterator.remove();
                    removed = true;
                }
            }
        }

        Object modulesMap = getFieldValueDeep(building, "modulesMap");
        if (modulesMap instanceof Map<?, ?> map) {
            Iterator<? extends Map.Entry<?, ?>> mapIterator = map.entrySet().iterator();
            while (mapIterator.hasNext()) {
                Map.Entry<?, ?> entry = mapIterator.next();
                Object key = entry.getKey();
                if (key != null && MAGE_MODULE_PRODUCER_ID.equals(String.valueOf(key))) {
                    mapIterator.remove();
                    removed = true;
                    continue;
                }
                if (isMageModuleCandidate(entry.getValue(), mageJobEntry, mageJobEntryId)) {
                    mapIterator.remove();
                    removed = true;
                }
            }
        }

        if (removed) {
            markBuildingDirty(building);
        }
    }

    /**
     * The simple class name must be exactly GuardBuildingModule, so subclasses with other names
     * are rejected before any other test. The later tests are the tracked identity hash, the guard
     * type's registry name via getter, the same via the guardType field, and the producer's
     * runtime id. A module accepted by a later test is added to the hash set.
     */
    private static boolean isMageModuleCandidate(Object module, Object mageJobEntry, String mageJobEntryId) {
        if (module == null) {
            return false;
        }
        
        // Check if module is a GuardBuildingModule (exact class match)
        String moduleName = module.getClass().getSimpleName();
        if (!"GuardBuildingModule".equals(moduleName)) {
            return false;
        }
        
        // Modules created by this mod are tracked by identity hash
        int hashCode = System.identityHashCode(module);
        if (MAGE_MODULE_HASH_CODES.contains(hashCode)) {
            return true;
        }
        
        // Also check if the GuardType's registry name is "minecoloniesmages:mage"
        Object guardType = invokeNoArg(module, "getGuardType");
        if (guardType != null) {
            Object registryName = invokeNoArg(guardType, "getRegistryName");
            // "NULL" is only a placeholder that cannot equal the mage id, so a missing registry
            // name fails the test.
            String regStr = registryName != null ? registryName.toString() : "NULL";
            if ("minecoloniesmages:mage".equals(regStr)) {
                MAGE_MODULE_HASH_CODES.add(hashCode); // Track it now
                return true;
            }
        }
        
        // Also try to access the guardType field directly as fallback
        try {
            Object guardTypeFromField = getFieldValueDeep(module, "guardType");
            if (guardTypeFromField != null) {
                Object regName = invokeNoArg(guardTypeFromField, "getRegistryName");
                String regStr = regName != null ? regName.toString() : "NULL";
                if ("minecoloniesmages:mage".equals(regStr)) {
                    MAGE_MODULE_HASH_CODES.add(hashCode); // Track it now
                    return true;
                }
            }
        } catch (Exception ignored) {}
        
        String producerId = resolveModuleProducerId(module);
        if (matchesMageProducerId(producerId)) {
            MAGE_MODULE_HASH_CODES.add(hashCode); // Track it now
            return true;
        }
        
        return false;
    }

    /**
     * Reads the runtime id through getProducer and then getRuntimeID. Null means the module has no
     * producer or the producer exposes no id.
     */
    private static String resolveModuleProducerId(Object module) {
        Object producer = invokeNoArg(module, "getProducer");
        if (producer == null) {
            return null;
        }

        Object runtimeId = invokeNoArg(producer, "getRuntimeID");
        if (runtimeId != null) {
            return runtimeId.toString();
        }

        return null;
    }

    /**
     * Case-insensitive. Example: "minecolonies:minecoloniesmages_mage_work" passes via endsWith,
     * and "Producer{id=minecoloniesmages_mage_work}" passes via the closing brace.
     * "minecoloniesmages_mage_worker" fails, because no test is a plain substring match without a
     * following delimiter.
     */
    private static boolean matchesMageProducerId(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }

        String normalized = value.toLowerCase();
        String expected = MAGE_MODULE_PRODUCER_ID.toLowerCase();
        return normalized.equals(expected)
            || normalized.endsWith(expected)
            || normalized.contains(":" + expected)
            || normalized.contains(expected + "}")
            || normalized.contains(expected + "]")
            || normalized.contains(expected + ",");
    }

    /**
     * Returns true when the module is already present, when a compatible public registerModule
     * call completes, or when that call fails but the module turns out to be registered. The
     * duplicate-registration message from the root cause also counts as success. Any other failure
     * returns false.
     */
    private static boolean registerModuleSafely(Object building, Object module) {
        if (hasMageModuleByProducerId(building)) {
            return true;
        }

        Method registerMethod = findCompatibleSingleArgMethod(building.getClass(), module.getClass(), "registerModule");
        if (registerMethod == null) {
            return false;
        }

        try {
            registerMethod.setAccessible(true);
            registerMethod.invoke(building, module);
            return true;
        } catch (Throwable throwable) {
            if (hasMageModuleByProducerId(building)) {
                return true;
            }

            // Reflection wraps the real exception in InvocationTargetException, so the walk goes
            // to the deepest cause to read its message.
            Throwable root = throwable;
            while (root.getCause() != null) {
                root = root.getCause();
            }
            String message = root.getMessage();
            if (message != null && message.contains("Trying to register same module twice")) {
                return true;
            }

            return false;
        }
    }

    /**
     * Looks only at public methods, including inherited ones, and returns the first whose single
     * parameter accepts argClass, in the order getMethods supplies them.
     */
    private static Method findCompatibleSingleArgMethod(Class<?> targetClass, Class<?> argClass, String methodName) {
        for (Method method : targetClass.getMethods()) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            if (method.getParameterCount() != 1) {
                continue;
            }
            Class<?> parameterType = method.getParameterTypes()[0];
            if (parameterType.isAssignableFrom(argClass)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Tries public markDirty, then setDirty. When neither exists, or the call throws, nothing
     * happens.
     */
    private static void markBuildingDirty(Object building) {
        Method markDirty = findNoArgMethod(building.getClass(), "markDirty", "setDirty");
        if (markDirty == null) {
            return;
        }

        try {
            markDirty.setAccessible(true);
            markDirty.invoke(building);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Asks the colony's package manager to update its colony views. Any reflection failure is
     * logged at debug level only.
     */
    private static void refreshColonyViews(Object colony) {
        try {
            Object packageManager = colony.getClass().getMethod("getPackageManager").invoke(colony);
            if (packageManager == null) {
                return;
            }
            Method updateColonyViews = packageManager.getClass().getMethod("updateColonyViews");
            updateColonyViews.invoke(packageManager);
            LOGGER.info("Mage colony package manager view refresh invoked");
        } catch (Throwable throwable) {
            LOGGER.debug("Mage colony view refresh failed: {}", throwable.getMessage());
        }
    }

    /**
     * Looks up public markDirty or setDirty on the colony and logs the outcome. A colony with
     * neither is left alone.
     */
    private static void markColonyDirty(Object colony) {
        try {
            Method markDirty = findNoArgMethod(colony.getClass(), "markDirty", "setDirty");
            if (markDirty == null) {
                return;
            }
            markDirty.setAccessible(true);
            markDirty.invoke(colony);
            LOGGER.info("Mage colony dirty flag invoked");
        } catch (Throwable throwable) {
            LOGGER.debug("Mage colony dirty flag failed: {}", throwable.getMessage());
        }
    }

    /**
     * The key is the colony's dimension text and its id joined by a colon; for colony 3 it ends in
     * ":3". If either getter fails, the key becomes the identity hash, which matches only the same
     * object in this run and never a key stored in saved data.
     */
    private static String resolveColonyKey(Object colony) {
        if (colony == null) {
            return null;
        }
        try {
            Object dimension = colony.getClass().getMethod("getDimension").invoke(colony);
            Object id = colony.getClass().getMethod("getID").invoke(colony);
            return String.valueOf(dimension) + ":" + String.valueOf(id);
        } catch (Throwable ignored) {
            return String.valueOf(System.identityHashCode(colony));
        }
    }

    /**
     * A next-attempt tick of 0 makes the refresh due on the first tick of the level holding the
     * colony. put replaces any queued entry, so a second research change restarts the count at
     * six.
     */
    private static void scheduleColonyRefresh(String colonyKey, boolean researchUnlocked) {
        PENDING_COLONY_REFRESHES.put(colonyKey, new PendingColonyRefresh(researchUnlocked, RESEARCH_REFRESH_RETRIES, 0L));
    }

    /**
     * Only colonies of the ticking level are looked at. Queued entries for colonies elsewhere wait
     * for their own level's ticks. Example: at tick t the entry is applied with 5 retries left and
     * rescheduled for t+20. The sixth application removes it.
     */
    private static void processPendingColonyRefreshes(ServerLevel level) {
        try {
            Object api = Class.forName("com.minecolonies.api.IMinecoloniesAPI").getMethod("getInstance").invoke(null);
            Object colonyManager = api.getClass().getMethod("getColonyManager").invoke(api);
            Method getColonies = colonyManager.getClass().getMethod("getColonies", Level.class);
            Object colonies = getColonies.invoke(colonyManager, level);
            if (!(colonies instanceof Iterable<?> colonyList)) {
                return;
            }

            long gameTime = level.getGameTime();
            for (Object colony : colonyList) {
                String colonyKey = resolveColonyKey(colony);
                if (colonyKey == null) {
                    continue;
                }

                PendingColonyRefresh pending = PENDING_COLONY_REFRESHES.get(colonyKey);
                if (pending == null || gameTime < pending.nextAttemptTick) {
                    continue;
                }

                // Not forced. The stored research flag still makes the change visible, because the
                // override is compared with the value remembered before this call.
                injectIntoColony(colony, false, pending.researchUnlocked);

                int retriesLeft = pending.retriesLeft - 1;
                if (retriesLeft <= 0) {
                    PENDING_COLONY_REFRESHES.remove(colonyKey);
                } else {
                    PENDING_COLONY_REFRESHES.put(colonyKey, new PendingColonyRefresh(
                            pending.researchUnlocked,
                            retriesLeft,
                            gameTime + RESEARCH_REFRESH_INTERVAL_TICKS
                    ));
                }
            }
        } catch (Throwable throwable) {
            LOGGER.debug("Mage pending colony refresh processing failed: {}", throwable.getMessage());
        }
    }

    /**
     * The first bootstrap attempt waits one interval after load, so the immediate scan in
     * onLevelLoad and this queue do not run on the same tick.
     */
    private static void scheduleLevelBootstrapRefresh(ServerLevel level) {
        String levelKey = String.valueOf(level.dimension().location());
        long firstAttemptTick = level.getGameTime() + BOOTSTRAP_REFRESH_INTERVAL_TICKS;
        PENDING_LEVEL_BOOTSTRAP_REFRESHES.put(levelKey, new PendingLevelBootstrapRefresh(BOOTSTRAP_REFRESH_RETRIES, firstAttemptTick));
    }

    /**
     * Runs at most one scan per level per tick, and only once nextAttemptTick is reached. Each
     * scan uses one retry, and the entry is removed when none are left.
     */
    private static void processPendingLevelBootstrapRefreshes(ServerLevel level) {
        if (PENDING_LEVEL_BOOTSTRAP_REFRESHES.isEmpty()) {
            return;
        }

        String levelKey = String.valueOf(level.dimension().location());
        PendingLevelBootstrapRefresh pending = PENDING_LEVEL_BOOTSTRAP_REFRESHES.get(levelKey);
        if (pending == null) {
            return;
        }

        long now = level.getGameTime();
        if (now < pending.nextAttemptTick) {
            return;
        }

        // injectIntoLoadedColonies prefers getAllColonies, so each bootstrap attempt may scan
        // colonies of other levels as well.
        injectIntoLoadedColonies(level);

        int retriesLeft = pending.retriesLeft - 1;
        if (retriesLeft <= 0) {
            PENDING_LEVEL_BOOTSTRAP_REFRESHES.remove(levelKey);
        } else {
            PENDING_LEVEL_BOOTSTRAP_REFRESHES.put(levelKey, new PendingLevelBootstrapRefresh(
                    retriesLeft,
                    now + BOOTSTRAP_REFRESH_INTERVAL_TICKS
            ));
        }
    }

    /**
     * The first attempt comes five ticks later. The retry budget is 720 when any colony in the
     * level has saved mage ids, and the bootstrap count of 12 otherwise. put replaces an existing
     * entry and resets attemptsDone to zero.
     */
    private static void scheduleLevelProfessionReconciliation(ServerLevel level) {
        String levelKey = String.valueOf(level.dimension().location());
        long firstAttemptTick = level.getGameTime() + 5L;
        int retries = hasPendingPersistedMageIds(level)
            ? PROFESSION_RECONCILIATION_RETRIES
            : BOOTSTRAP_REFRESH_RETRIES;
        PENDING_LEVEL_PROFESSION_RECONCILIATIONS.put(levelKey, new PendingLevelProfessionReconciliation(retries, firstAttemptTick, 0));
    }

    private static void scheduleImmediateProfessionReconciliation(ServerLevel level) {
        scheduleLevelProfessionReconciliation(level);
    }

    /**
     * Runs one reconciliation pass for the ticking level once it is due. Any restored citizen ends
     * the task. Otherwise a retry is used, and the next delay is 40 ticks while saved ids remain
     * and 20 ticks when none do.
     */
    private static void processPendingLevelProfessionReconciliations(ServerLevel level) {
        if (PENDING_LEVEL_PROFESSION_RECONCILIATIONS.isEmpty()) {
            return;
        }

        String levelKey = String.valueOf(level.dimension().location());
        PendingLevelProfessionReconciliation pending = PENDING_LEVEL_PROFESSION_RECONCILIATIONS.get(levelKey);
        if (pending == null) {
            return;
        }

        long now = level.getGameTime();
        if (now < pending.nextAttemptTick) {
            return;
        }

        int attemptsDone = pending.attemptsDone;

        // Citizens who already hold a mage job are not counted. When nothing needs restoring, the
        // task keeps running until its retries are used up.
        int reconciled = reconcileMageProfessionsInLevel(level);
        if (reconciled > 0) {
            LOGGER.info("Mage profession reconciliation restored {} citizens in {}", reconciled, level.dimension().location());
            PENDING_LEVEL_PROFESSION_RECONCILIATIONS.remove(levelKey);
            return;
        }

        int retriesLeft = pending.retriesLeft - 1;
        if (retriesLeft <= 0) {
            LOGGER.debug("Mage profession reconciliation exhausted retries for {}", level.dimension().location());
            PENDING_LEVEL_PROFESSION_RECONCILIATIONS.remove(levelKey);
        } else {
            long interval = hasPendingPersistedMageIds(level)
                    ? PROFESSION_RECONCILIATION_EXTENSION_INTERVAL_TICKS
                    : PROFESSION_RECONCILIATION_INTERVAL_TICKS;
            PENDING_LEVEL_PROFESSION_RECONCILIATIONS.put(levelKey, new PendingLevelProfessionReconciliation(
                    retriesLeft,
                    now + interval,
                    attemptsDone + 1
            ));
        }
    }

    /**
     * True when any colony in the level has a non-empty saved id set. Any reflection or lookup
     * failure counts as no pending ids.
     */
    private static boolean hasPendingPersistedMageIds(ServerLevel level) {
        if (level == null) {
            return false;
        }

        try {
            Object api = Class.forName("com.minecolonies.api.IMinecoloniesAPI").getMethod("getInstance").invoke(null);
            Object colonyManager = api.getClass().getMethod("getColonyManager").invoke(api);
            Method getColonies = colonyManager.getClass().getMethod("getColonies", Level.class);
            Object colonies = getColonies.invoke(colonyManager, level);
            if (!(colonies instanceof Iterable<?> colonyList)) {
                return false;
            }

            for (Object colony : colonyList) {
                if (!getPersistedMageCitizenIds(level, colony).isEmpty()) {
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Adds up restored citizens over every colony of the level. A failure is logged, and the count
     * reached so far is still returned.
     */
    private static int reconcileMageProfessionsInLevel(ServerLevel level) {
        int restored = 0;
        try {
            Object api = Class.forName("com.minecolonies.api.IMinecoloniesAPI").getMethod("getInstance").invoke(null);
            Object colonyManager = api.getClass().getMethod("getColonyManager").invoke(api);
            Method getColonies = colonyManager.getClass().getMethod("getColonies", Level.class);
            Object colonies = getColonies.invoke(colonyManager, level);
            if (!(colonies instanceof Iterable<?> colonyList)) {
                return 0;
            }

            for (Object colony : colonyList) {
                restored += reconcileMageProfessionsInColony(colony, level);
            }
        } catch (Throwable throwable) {
            LOGGER.debug("Mage profession reconciliation failed on {}: {}", level.dimension().location(), throwable.getMessage());
        }
        return restored;
    }

    /**
     * Two stages per colony: first the citizens held by mage modules on military buildings, then
     * the pass over the full citizen list. The result is the sum of both, or whatever was counted
     * before an error.
     */
    private static int reconcileMageProfessionsInColony(Object colony, ServerLevel level) {
        if (colony == null) {
            return 0;
        }

        int restored = 0;
        try {
            Object buildingManager = colony.getClass().getMethod("getCommonBuildingManager").invoke(colony);
            Object buildings = buildingManager.getClass().getMethod("getBuildings").invoke(buildingManager);
            if (!(buildings instanceof Map<?, ?> buildingMap)) {
                return 0;
            }

            for (Map.Entry<?, ?> entry : buildingMap.entrySet()) {
                Object building = entry.getValue();
                if (building == null || !isMilitaryBuilding(building)) {
                    continue;
                }

                Object modules = invokeNoArg(building, "getModules");
                if (!(modules instanceof Iterable<?> iterable)) {
                    continue;
                }

                for (Object module : iterable) {
                    // Either test is enough. The second catches mage modules whose class simple
                    // name differs from GuardBuildingModule.
                    if (isMageModuleCandidate(module, null, MAGE_MODULE_PRODUCER_ID)
                            || isMageModuleByGuardType(module)) {
                        restored += reconcileMageModuleCitizens(module, colony);
                    }
                }
            }

            restored += reconcileMageProfessionsByWorkBuilding(colony, buildingMap, level);
        } catch (Throwable throwable) {
            LOGGER.debug("Mage profession reconciliation failed in colony {}: {}", resolveColonyKey(colony), throwable.getMessage());
        }
        return restored;
    }

    /**
     * Two passes. The first restores citizens whose ids are in the saved data. The second scans
     * every citizen for mage evidence: a job marker, serialized job type, equipment, entity flag
     * or saved record. Active mages found along the way are re-recorded. A citizen that holds
     * another job keeps it, and a recorded one is forgotten.
     */
    private static int reconcileMageProfessionsByWorkBuilding(Object colony, Map<?, ?> buildingMap, ServerLevel level) {
        // The deep scan is requested here because this pass needs every citizen record, even when
        // the manager's normal getters return nothing.
        List<Object> citizens = getColonyCitizenDataList(colony, level, true);
        if (citizens.isEmpty()) {
            LOGGER.info("Mage profession reconciliation: no citizen data discovered for colony {}", resolveColonyKey(colony));
            return 0;
        }
        LOGGER.info("Mage profession reconciliation: discovered {} citizen records for colony {}", citizens.size(), resolveColonyKey(colony));

        // A fresh copy comes back, so the removals below change only this pass's working set and
        // never the saved data.
        Set<Integer> persistedMageIds = getPersistedMageCitizenIds(level, colony);
        if (!persistedMageIds.isEmpty()) {
            LOGGER.info("Mage profession reconciliation: loaded {} persisted mage ids for colony {}", persistedMageIds.size(), resolveColonyKey(colony));
        } else {
            LOGGER.info("Mage profession reconciliation: NO persisted mage ids found for colony {}", resolveColonyKey(colony));
        }

        int restored = 0;
        Set<Integer> persistedToRemove = new HashSet<>();
        for (Integer persistedId : persistedMageIds) {
            if (persistedId == null) {
                continue;
            }

            // A direct id lookup comes first. When it fails, the discovered citizens are searched
            // for one whose extracted id matches.
            Object persistedCitizen = resolveCitizenDataById(colony, persistedId);
            if (persistedCitizen == null) {
                for (Object candidate : citizens) {
                    if (isCitizenMatchingPersistedId(candidate, persistedId)) {
                        persistedCitizen = candidate;
                        break;
                    }
                }
            }

            if (persistedCitizen == null) {
                continue;
            }

            // Already a mage, so the record is refreshed and the id taken out of the working set.
            // The second pass then neither counts it nor retries it.
            if (hasMageJob(persistedCitizen)) {
                Object activeWorkBuilding = resolveCitizenWorkBuilding(persistedCitizen, buildingMap);
                markCitizenAsPersistedMage(persistedCitizen, activeWorkBuilding, level, colony);
                persistedToRemove.add(persistedId);
                continue;
            }

            if (hasAnyJob(persistedCitizen)) {
                forgetPersistedMage(persistedCitizen, level, colony);
                persistedToRemove.add(persistedId);
                continue;
            }

            // A null work building is allowed. tryRestoreMageJob then tries every military
            // building.
            Object persistedWorkBuilding = resolveCitizenWorkBuilding(persistedCitizen, buildingMap);

            boolean repaired = tryRestoreMageJob(persistedCitizen, persistedWorkBuilding, buildingMap);
            if (repaired && hasMageJob(persistedCitizen)) {
                restored++;
                markCitizenAsPersistedMage(persistedCitizen, persistedWorkBuilding, level, colony);
                markCitizenDirty(persistedCitizen);
                persistedToRemove.add(persistedId);
            }
        }

        // Ids handled in the first pass leave the working set. An id whose restore failed stays,
        // so the second pass tries it once more.
        if (!persistedToRemove.isEmpty()) {
            persistedMageIds.removeAll(persistedToRemove);
        }

        for (Object citizenData : citizens) {
            if (citizenData == null) {
                continue;
            }

            Object workBuilding = resolveCitizenWorkBuilding(citizenData, buildingMap);
            // A citizen who still is a mage has its marker and record refreshed, and its id leaves
            // the working set.
            if (hasMageJob(citizenData)) {
                markCitizenAsPersistedMage(citizenData, workBuilding, level, colony);
                Integer activeId = extractCitizenId(citizenData);
                if (activeId != null) {
                    persistedMageIds.remove(activeId);
                }
                continue;
            }

            if (hasAnyJob(citizenData)) {
                continue;
            }

            Integer citizenId = extractCitizenId(citizenData);
            // A citizen qualifies through a leftover saved id or through any of the evidence
            // signals in shouldRestoreMageJob.
            boolean persistedById = citizenId != null && persistedMageIds.contains(citizenId);
            boolean shouldRestore = persistedById || shouldRestoreMageJob(citizenData, level, colony);
            if (!shouldRestore) {
                continue;
            }

            LOGGER.debug("Citizen {} flagged for mage job restoration (persistedById={}, marker={}, serialized={}, record={})",
                    citizenId, persistedById, hasMageProfessionMarker(citizenData) || hasPersistedMageMarker(citizenData),
                    hasSerializedMageJobType(citizenData), hasPersistedMageRecord(level, colony, citizenData));

            boolean repaired = tryRestoreMageJob(citizenData, workBuilding, buildingMap);
            if (repaired && hasMageJob(citizenData)) {
                restored++;
                markCitizenAsPersistedMage(citizenData, workBuilding, level, colony);
                if (persistedById && citizenId != null) {
                    persistedMageIds.remove(citizenId);
                }
                markCitizenDirty(citizenData);
            } else if (persistedById || hasPersistedMageMarker(citizenData) || hasPersistedMageRecord(level, colony, citizenData)) {
                LOGGER.info("Mage profession reconciliation: flagged citizen failed restore (id={}, persistedById={}, hasMarker={}, hasRecord={}, workBuildingResolved={})",
                    citizenId, persistedById, hasPersistedMageMarker(citizenData), hasPersistedMageRecord(level, colony, citizenData), workBuilding != null);
            }
        }
        return restored;
    }

    /**
     * Any one signal is enough. hasMageProfessionMarker already includes the persisted marker
     * check, so that check may run twice.
     */
    private static boolean shouldRestoreMageJob(Object citizenData, ServerLevel level, Object colony) {
        if (citizenData == null) {
            return false;
        }

        return hasMageProfessionMarker(citizenData)
                || hasSerializedMageJobType(citizenData)
                || hasMageEquipmentMarker(citizenData)
                || hasPersistedMageMarker(citizenData)
                || hasPersistedMageRecord(level, colony, citizenData);
    }

    /**
     * Tries the mage module on the citizen's own work building first, then the first military
     * building whose mage module accepts the citizen.
     */
    private static boolean tryRestoreMageJob(Object citizenData, Object preferredBuilding, Map<?, ?> buildingMap) {
        if (citizenData == null) {
            return false;
        }

        if (preferredBuilding != null) {
            Object mageModule = findMageModuleOnBuilding(preferredBuilding);
            if (tryAssignMageViaModule(mageModule, citizenData)) {
                LOGGER.info("Restored mage job via preferred building module for citizen {}", extractCitizenId(citizenData));
                return true;
            }
        }

        return tryAssignViaAnyMageModule(buildingMap, citizenData);
    }

    /**
     * Only typed ICitizenData is accepted. Public and declared methods are gathered along the
     * whole class chain, and every one-argument assignCitizen that accepts this citizen is tried
     * in turn. A call counts only when it returns Boolean true and the citizen then holds a mage
     * job. Exceptions move on to the next candidate.
     */
    private static boolean tryAssignMageViaModule(Object mageModule, Object citizenData) {
        if (mageModule == null || citizenData == null) {
            return false;
        }

        // Only accept actual ICitizenData objects, not serialized data
        if (!(citizenData instanceof ICitizenData typedCitizen)) {
            return false;
        }

        // The set removes the repeats that arise when getMethods and getDeclaredMethods return the
        // same method.
        Set<Method> candidates = new LinkedHashSet<>();
        Class<?> current = mageModule.getClass();
        while (current != null && current != Object.class) {
            Collections.addAll(candidates, current.getMethods());
            Collections.addAll(candidates, current.getDeclaredMethods());
            current = current.getSuperclass();
        }

        for (Method method : candidates) {
            if (!"assignCitizen".equals(method.getName())) {
                continue;
            }
            if (method.getParameterCount() != 1) {
                continue;
            }
            Class<?> parameterType = method.getParameterTypes()[0];
            if (!parameterType.isAssignableFrom(typedCitizen.getClass())) {
                continue;
            }

            try {
                method.setAccessible(true);
                Object result = method.invoke(mageModule, typedCitizen);
                if (!(result instanceof Boolean assigned)) {
                    continue;
                }
                if (assigned && hasMageJob(citizenData)) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }

        return false;
    }

    private static List<Object> getColonyCitizenDataList(Object colony, ServerLevel level) {
        return getColonyCitizenDataList(colony, level, false);
    }

    /**
     * With a typed IColony, the citizen manager's getCitizens is used directly. Otherwise
     * getCitizens, getCitizensMap and getAllCitizens are tried in order, stopping at the first
     * that yields anything. An empty result falls back to the deep scan only when deepScan is
     * true.
     */
    private static List<Object> getColonyCitizenDataList(Object colony, ServerLevel level, boolean deepScan) {
        if (colony == null) {
            return List.of();
        }

        if (colony instanceof IColony typedColony) {
            Collection<? extends ICitizenData> citizens = typedColony.getCitizenManager().getCitizens();
            if (citizens == null || citizens.isEmpty()) {
                return deepScan ? getColonyCitizenDataListDeep(colony, level) : List.of();
            }

            return new ArrayList<>(citizens);
        }

        Object citizenManager = invokeNoArg(colony, "getCitizenManager");
        if (citizenManager == null) {
            return deepScan ? getColonyCitizenDataListDeep(colony, level) : List.of();
        }

        Set<Object> unique = new HashSet<>();
        collectCitizenDataFromContainer(invokeNoArg(citizenManager, "getCitizens"), unique);
        if (unique.isEmpty()) {
            collectCitizenDataFromContainer(invokeNoArg(citizenManager, "getCitizensMap"), unique);
        }
        if (unique.isEmpty()) {
            collectCitizenDataFromContainer(invokeNoArg(citizenManager, "getAllCitizens"), unique);
        }

        return unique.isEmpty() ? (deepScan ? getColonyCitizenDataListDeep(colony, level) : List.of()) : new ArrayList<>(unique);
    }

    /**
     * Joins every source it can find: the known manager getters, every no-argument public method
     * and every field whose name contains "citizen" on both the manager and the colony, and then
     * the level's entities. Only when all of these come up empty does it probe ids 0 to 512 one by
     * one.
     */
    private static List<Object> getColonyCitizenDataListDeep(Object colony, ServerLevel level) {
        Object citizenManager = invokeNoArg(colony, "getCitizenManager");
        if (citizenManager == null) {
            return List.of();
        }

        Set<Object> unique = new HashSet<>();
        collectCitizenDataFromContainer(invokeNoArg(citizenManager, "getCitizens"), unique);
        collectCitizenDataFromContainer(invokeNoArg(citizenManager, "getCitizensMap"), unique);
        collectCitizenDataFromContainer(invokeNoArg(citizenManager, "getAllCitizens"), unique);
        collectCitizenDataFromContainer(invokeNoArg(citizenManager, "getCivilianList"), unique);

        for (Method method : citizenManager.getClass().getMethods()) {
            if (method.getParameterCount() != 0) {
                continue;
            }
            String name = method.getName().toLowerCase();
            if (!name.contains("citizen")) {
                continue;
            }
            try {
                method.setAccessible(true);
                collectCitizenDataFromContainer(method.invoke(citizenManager), unique);
            } catch (Throwable ignored) {
            }
        }

        for (Field field : getAllFieldsDeep(citizenManager.getClass())) {
            String name = field.getName().toLowerCase();
            if (!name.contains("citizen")) {
                continue;
            }
            try {
                field.setAccessible(true);
                collectCitizenDataFromContainer(field.get(citizenManager), unique);
            } catch (Throwable ignored) {
            }
        }

        for (Method method : colony.getClass().getMethods()) {
            if (method.getParameterCount() != 0) {
                continue;
            }
            String name = method.getName().toLowerCase();
            if (!name.contains("citizen")) {
                continue;
            }
            try {
                method.setAccessible(true);
                collectCitizenDataFromContainer(method.invoke(colony), unique);
            } catch (Throwable ignored) {
            }
        }

        for (Field field : getAllFieldsDeep(colony.getClass())) {
            String name = field.getName().toLowerCase();
            if (!name.contains("citizen")) {
                continue;
            }
            try {
                field.setAccessible(true);
                collectCitizenDataFromContainer(field.get(colony), unique);
            } catch (Throwable ignored) {
            }
        }

        // Entity scanning can pick up citizens of other colonies. The helper filters those out by
        // colony key before returning.
        collectCitizenDataFromLevelEntities(level, colony, unique);

        if (unique.isEmpty()) {
            for (int id = 0; id <= CITIZEN_ID_PROBE_LIMIT; id++) {
                Object citizen = resolveCitizenDataById(colony, id);
                if (isCitizenDataObject(citizen)) {
                    unique.add(citizen);
                }
            }
        }

        return unique.isEmpty() ? List.of() : new ArrayList<>(unique);
    }

    /**
     * Collects citizen data from the level's entity manager and from every no-argument public
     * level method whose name contains "entit". It then drops candidates whose own colony key
     * differs from this colony's. Candidates without a getColony result are kept.
     */
    private static void collectCitizenDataFromLevelEntities(ServerLevel level, Object colony, Set<Object> out) {
        if (level == null) {
            return;
        }

        try {
            Object entityManager = invokeNoArg(level, "getEntities");
            if (entityManager != null) {
                collectCitizenDataFromContainer(invokeNoArg(entityManager, "getAll"), out);
                collectCitizenDataFromContainer(invokeNoArg(entityManager, "getAllEntities"), out);
            }

            for (Method method : level.getClass().getMethods()) {
                if (method.getParameterCount() != 0) {
                    continue;
                }
                String name = method.getName().toLowerCase();
                if (!name.contains("entit")) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    collectCitizenDataFromContainer(method.invoke(level), out);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }

        // The filter below runs over the whole set, so citizens collected earlier from other
        // sources are filtered by colony key too.
        if (colony == null || out.isEmpty()) {
            return;
        }

        String colonyKey = resolveColonyKey(colony);
        if (colonyKey == null) {
            return;
        }

        out.removeIf(candidate -> {
            Object candidateColony = invokeNoArg(candidate, "getColony");
            if (candidateColony == null) {
                return false;
            }
            String candidateKey = resolveColonyKey(candidateColony);
            return candidateKey != null && !candidateKey.equals(colonyKey);
        });
    }

    /**
     * Walks the container recursively. A citizen data object is added; maps have their keys and
     * values searched; iterables have their elements searched. Any other object is asked for
     * getCitizenData, which covers citizen entities.
     */
    private static void collectCitizenDataFromContainer(Object container, Set<Object> out) {
        if (container == null) {
            return;
        }

        if (isCitizenDataObject(container)) {
            out.add(container);
            return;
        }

        if (container instanceof Map<?, ?> map) {
            for (Object key : map.keySet()) {
                collectCitizenDataFromContainer(key, out);
            }
            for (Object value : map.values()) {
                collectCitizenDataFromContainer(value, out);
            }
            return;
        }

        if (container instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                collectCitizenDataFromContainer(value, out);
            }
            return;
        }

        Object asCitizenData = invokeNoArg(container, "getCitizenData");
        if (isCitizenDataObject(asCitizenData)) {
            out.add(asCitizenData);
        }
    }

    /**
     * Tries getWorkBuilding and getBuilding, each unwrapped from Optional-like holders. Then
     * getWorkBuildingId is looked up in the building map by key, or by the key's string form.
     * Last, every field whose name contains "work" or "building" is tried. An empty building map
     * returns null before any lookup.
     */
    private static Object resolveCitizenWorkBuilding(Object citizenData, Map<?, ?> buildingMap) {
        if (citizenData == null || buildingMap == null || buildingMap.isEmpty()) {
            return null;
        }

        Object direct = unwrapReference(invokeNoArg(citizenData, "getWorkBuilding"));
        if (direct != null) {
            return direct;
        }

        direct = unwrapReference(invokeNoArg(citizenData, "getBuilding"));
        if (direct != null) {
            return direct;
        }

        Object workBuildingId = unwrapReference(invokeNoArg(citizenData, "getWorkBuildingId"));
        if (workBuildingId != null) {
            Object byKey = buildingMap.get(workBuildingId);
            if (byKey != null) {
                return byKey;
            }

            String target = String.valueOf(workBuildingId);
            for (Map.Entry<?, ?> entry : buildingMap.entrySet()) {
                if (target.equals(String.valueOf(entry.getKey()))) {
                    return entry.getValue();
                }
            }
        }

        for (Field field : getAllFieldsDeep(citizenData.getClass())) {
            String name = field.getName().toLowerCase();
            if (!name.contains("work") && !name.contains("building")) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = unwrapReference(field.get(citizenData));
                if (value == null) {
                    continue;
                }

                // A field that already holds a military building is returned as it is, without
                // checking that it belongs to this map.
                if (isMilitaryBuilding(value)) {
                    return value;
                }

                Object byKey = buildingMap.get(value);
                if (byKey != null) {
                    return byKey;
                }

                // The string comparison lets an id of one type match a map key of another with the
                // same text, for example a position object against its printed form.
                String target = String.valueOf(value);
                for (Map.Entry<?, ?> entry : buildingMap.entrySet()) {
                    if (target.equals(String.valueOf(entry.getKey()))) {
                        return entry.getValue();
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * Checks the persisted marker first, then the text of four job-related getters, then every
     * field whose name contains "job", each through containsMageMarker.
     */
    private static boolean hasMageProfessionMarker(Object citizenData) {
        if (citizenData == null) {
            return false;
        }

        if (hasPersistedMageMarker(citizenData)) {
            return true;
        }

        if (containsMageMarker(invokeNoArg(citizenData, "getJobEntry"))
                || containsMageMarker(invokeNoArg(citizenData, "getJobRegistryName"))
                || containsMageMarker(invokeNoArg(citizenData, "getLastJob"))
                || containsMageMarker(invokeNoArg(citizenData, "getLastJobEntry"))) {
            return true;
        }

        for (Field field : getAllFieldsDeep(citizenData.getClass())) {
            String name = field.getName().toLowerCase();
            if (!name.contains("job")) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(citizenData);
                if (containsMageMarker(value)) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }

        return false;
    }

    /**
     * Substring test on toString. A druid value counts only when it also mentions mage, so
     * ordinary druid jobs do not match here.
     */
    private static boolean containsMageMarker(Object value) {
        if (value == null) {
            return false;
        }
        String text = String.valueOf(value).toLowerCase();
        return text.contains("minecolonies:mage")
                || text.contains("minecoloniesmages:mage")
                || text.contains("modjobs.mage")
                || text.contains("jobmage")
                || (text.contains("jobdruid") && text.contains("mage"));
    }

    /**
     * Looks for a mage item in the citizen's inventory, reached through the citizen data or its
     * entity. Failing that, it checks the entity's main and off hands.
     */
    private static boolean hasMageEquipmentMarker(Object citizenData) {
        if (citizenData == null) {
            return false;
        }

        Object inventory = invokeNoArg(citizenData, "getInventory");
        if (inventory == null) {
            inventory = invokeNoArg(citizenData, "getInventoryCitizen");
        }

        if (inventory == null) {
            Object entity = invokeNoArg(citizenData, "getEntity");
            if (entity == null) {
                entity = invokeNoArg(citizenData, "getCitizenEntity");
            }
            if (entity != null) {
                inventory = invokeNoArg(entity, "getInventoryCitizen");
            }
        }

        if (inventory != null && inventoryHasMageItem(inventory)) {
            return true;
        }

        Object entity = invokeNoArg(citizenData, "getEntity");
        if (entity == null) {
            entity = invokeNoArg(citizenData, "getCitizenEntity");
        }
        if (entity != null) {
            Object main = invokeNoArg(entity, "getMainHandItem");
            if (main instanceof ItemStack stack && isMageItemStack(stack)) {
                return true;
            }

            Object off = invokeNoArg(entity, "getOffhandItem");
            if (off instanceof ItemStack offhandStack && isMageItemStack(offhandStack)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Needs a positive getSlots count. Each slot is read with getStackInSlot(int), and the first
     * mage item ends the search.
     */
    private static boolean inventoryHasMageItem(Object inventory) {
        Integer slots = invokeIntNoArg(inventory, "getSlots");
        if (slots == null || slots <= 0) {
            return false;
        }

        for (int i = 0; i < slots; i++) {
            Object stackObj = invokeOneArg(inventory, "getStackInSlot", int.class, i);
            if (stackObj instanceof ItemStack stack && isMageItemStack(stack)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches on the item's string form. Any item whose text contains one of these words counts,
     * whichever mod it comes from; empty stacks never do.
     */
    private static boolean isMageItemStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        String lower = String.valueOf(stack.getItem()).toLowerCase();
        return lower.contains("irons_spellbooks")
                || lower.contains("spellbook")
                || lower.contains("scroll")
                || lower.contains("staff")
                || lower.contains("wand");
    }

    private static Integer invokeIntNoArg(Object target, String methodName) {
        Object value = invokeNoArg(target, methodName);
        if (value instanceof Number number) {
            return number.intValue();
        }
        return null;
    }

    /**
     * Looks in modulesMap first (producer-id key or candidate value), then in getModules(). The
     * first mage module found is returned, or null.
     */
    private static Object findMageModuleOnBuilding(Object building) {
        // Try modulesMap first (more direct storage)
        Object modulesMap = getFieldValueDeep(building, "modulesMap");
        if (modulesMap instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object key = entry.getKey();
                String keyStr = key == null ? null : String.valueOf(key);
                if (matchesMageProducerId(keyStr)) {
                    LOGGER.info("[FIND-MAGE-MODULE] ✓ Found mage module by producer ID");
                    return entry.getValue();
                }
                if (isMageModuleCandidate(entry.getValue(), null, MAGE_MODULE_PRODUCER_ID)) {
                    LOGGER.info("[FIND-MAGE-MODULE] ✓ Found mage module in modulesMap");
                    return entry.getValue();
                }
            }
        }
        
        // Fallback to getModules()
        Object modules = invokeNoArg(building, "getModules");
        if (modules == null || !(modules instanceof Iterable<?> iterable)) {
            return null;
        }

        for (Object module : iterable) {
            if (isMageModuleCandidate(module, null, MAGE_MODULE_PRODUCER_ID)) {
                LOGGER.info("[FIND-MAGE-MODULE] ✓ Found mage module in getModules()");
                return module;
            }
        }
        return null;
    }

    /**
     * Gathers citizens tied to the module and tries to assign each one who lacks a mage job
     * through this same module. Each success marks the citizen dirty and counts toward the total.
     */
    private static int reconcileMageModuleCitizens(Object module, Object colony) {
        if (module == null) {
            return 0;
        }

        int restored = 0;
        Set<Object> candidates = collectCitizenDataCandidates(module, colony);
        if (candidates.isEmpty()) {
            return 0;
        }

        for (Object citizenData : candidates) {
            if (citizenData == null) {
                continue;
            }

            if (hasMageJob(citizenData)) {
                continue;
            }

            boolean repaired = tryAssignMageViaModule(module, citizenData);
            if (repaired && hasMageJob(citizenData)) {
                restored++;
                markCitizenDirty(citizenData);
            }
        }
        return restored;
    }

    /**
     * Invokes every public no-argument method of the module whose name contains citizen, guard or
     * worker. It also reads every field with those words or "assigned" in its name, and feeds each
     * value to the extractor.
     */
    private static Set<Object> collectCitizenDataCandidates(Object module, Object colony) {
        Set<Object> result = new HashSet<>();

        for (Method method : module.getClass().getMethods()) {
            if (method.getParameterCount() != 0) {
                continue;
            }
            String methodName = method.getName().toLowerCase();
            if (!(methodName.contains("citizen") || methodName.contains("guard") || methodName.contains("worker"))) {
                continue;
            }

            Object value;
            try {
                method.setAccessible(true);
                value = method.invoke(module);
            } catch (Throwable ignored) {
                continue;
            }
            extractCitizenDataFromValue(value, colony, result);
        }

        for (Field field : getAllFieldsDeep(module.getClass())) {
            String fieldName = field.getName().toLowerCase();
            if (!(fieldName.contains("citizen")
                    || fieldName.contains("guard")
                    || fieldName.contains("worker")
                    || fieldName.contains("assigned"))) {
                continue;
            }

            Object value;
            try {
                field.setAccessible(true);
                value = field.get(module);
            } catch (Throwable ignored) {
                continue;
            }
            extractCitizenDataFromValue(value, colony, result);
        }

        return result;
    }

    /**
     * Unlike collectCitizenDataFromContainer, numbers are looked up as citizen ids in the colony
     * and arrays are walked. Example: a field holding [4, 9] yields the records of citizens 4 and
     * 9 if both exist.
     */
    private static void extractCitizenDataFromValue(Object value, Object colony, Set<Object> out) {
        if (value == null) {
            return;
        }

        if (isCitizenDataObject(value)) {
            out.add(value);
            return;
        }

        Object asCitizenData = invokeNoArg(value, "getCitizenData");
        if (isCitizenDataObject(asCitizenData)) {
            out.add(asCitizenData);
            return;
        }

        if (value instanceof Number number) {
            Object citizenData = resolveCitizenDataById(colony, number.intValue());
            if (citizenData != null) {
                out.add(citizenData);
            }
            return;
        }

        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                extractCitizenDataFromValue(entry.getKey(), colony, out);
                extractCitizenDataFromValue(entry.getValue(), colony, out);
            }
            return;
        }

        if (value instanceof Iterable<?> iterable) {
            for (Object element : iterable) {
                extractCitizenDataFromValue(element, colony, out);
            }
            return;
        }

        if (value.getClass().isArray()) {
            int len = Array.getLength(value);
            for (int i = 0; i < len; i++) {
                extractCitizenDataFromValue(Array.get(value, i), colony, out);
            }
        }
    }

    /**
     * Besides the typed interface, any class whose name contains "CitizenData" is accepted, so
     * reflective wrappers and other implementations still count.
     */
    private static boolean isCitizenDataObject(Object candidate) {
        if (candidate == null) {
            return false;
        }
        if (candidate instanceof ICitizenData) {
            return true;
        }
        return candidate.getClass().getName().contains("CitizenData");
    }

    /**
     * Negative ids give null. The lookups go in order: getCivilian(int) and getCitizen(int) on the
     * manager, then a map from getCitizens keyed by the boxed id, then getCitizen(int) on the
     * colony.
     */
    private static Object resolveCitizenDataById(Object colony, int id) {
        if (colony == null || id < 0) {
            return null;
        }

        Object citizenManager = invokeNoArg(colony, "getCitizenManager");
        if (citizenManager != null) {
            Object direct = invokeOneArg(citizenManager, "getCivilian", int.class, id);
            if (isCitizenDataObject(direct)) {
                return direct;
            }

            direct = invokeOneArg(citizenManager, "getCitizen", int.class, id);
            if (isCitizenDataObject(direct)) {
                return direct;
            }

            Object citizens = invokeNoArg(citizenManager, "getCitizens");
            if (citizens instanceof Map<?, ?> map) {
                Object found = map.get(id);
                if (isCitizenDataObject(found)) {
                    return found;
                }
            }
        }

        Object fallback = invokeOneArg(colony, "getCitizen", int.class, id);
        if (isCitizenDataObject(fallback)) {
            return fallback;
        }

        return null;
    }

    /**
     * The typed job is checked first, then the reflective getJob result. A druid job counts as
     * mage only when the citizen carries the persisted mage marker.
     */
    private static boolean hasMageJob(Object citizenData) {
        if (citizenData == null) {
            return false;
        }

        // For typed ICitizenData, use the typed getJob() method
        if (citizenData instanceof ICitizenData typedCitizen) {
            IJob<?> typedJob = typedCitizen.getJob();
            if (isRuntimeMageJob(typedJob)) {
                return true;
            }
        }

        Object job = unwrapReference(invokeNoArg(citizenData, "getJob"));
        if (isRuntimeMageJob(job)) {
            return true;
        }

        // A JobDruid counts as a mage job only when there is persisted mage proof.
        if (job != null) {
            String jobClass = job.getClass().getName();
            if (jobClass.contains("JobDruid")
                    && (hasPersistedMageMarker(citizenData) || hasPersistedMageRecordFromCitizen(citizenData))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Accepts a JobMage instance, any job whose string form holds a mage marker, a class name
     * containing JobMage or "magemage", or a mage registry name.
     */
    private static boolean isRuntimeMageJob(Object job) {
        if (job == null) {
            return false;
        }

        if (job instanceof JobMage) {
            return true;
        }

        if (containsMageMarker(job)) {
            return true;
        }

        String jobClass = job.getClass().getName();
        if (jobClass.contains("JobMage") || jobClass.toLowerCase().contains("magemage")) {
            return true;
        }

        String jobRegistryName = resolveRegistryName(job);
        return jobRegistryName != null && isMageJobRegistryName(jobRegistryName);
    }

    /**
     * Example: "minecoloniesmages:mage" and "x:mage/apprentice" pass, while "x:magemaster" fails,
     * because the path must be exactly mage or start with "mage/".
     */
    private static boolean isMageJobRegistryName(String registryName) {
        if (registryName == null) {
            return false;
        }
        String normalized = registryName.toLowerCase();
        return normalized.endsWith(":mage") || normalized.contains(":mage/");
    }

    /**
     * Serializes the citizen and reads job.type. The type codes make sure "job" is the compound
     * that getCompound reads and "type" is the string that getString reads, so a tag of another
     * kind returns false.
     */
    private static boolean hasSerializedMageJobType(Object citizenData) {
        Object serialized = invokeNoArg(citizenData, "serializeNBT");
        if (!(serialized instanceof CompoundTag citizenTag) || !citizenTag.contains("job", 10)) {
            return false;
        }

        CompoundTag jobTag = citizenTag.getCompound("job");
        if (!jobTag.contains("type", 8)) {
            return false;
        }

        return isMageJobRegistryName(jobTag.getString("type"));
    }

    /**
     * True only for a druid job on a citizen who also carries the persisted mage marker.
     */
    private static boolean isLegacyDruidMageJob(Object citizenData) {
        if (citizenData == null) {
            return false;
        }

        Object job = unwrapReference(invokeNoArg(citizenData, "getJob"));
        if (job == null) {
            return false;
        }

        String jobClass = job.getClass().getName();
        return jobClass.contains("JobDruid")
                && (hasPersistedMageMarker(citizenData) || hasPersistedMageRecordFromCitizen(citizenData));
    }

    /**
     * Moves a marked druid onto the mage module of its work building. With no work building or
     * module, the citizen keeps the druid job and the next sync tries again.
     */
    private static void migrateLegacyDruidMageIfNeeded(Object citizenData, Object workBuilding, ServerLevel level, Object colony) {
        if (!isLegacyDruidMageJob(citizenData)) {
            return;
        }

        Object mageModule = workBuilding == null ? null : findMageModuleOnBuilding(workBuilding);
        if (tryAssignMageViaModule(mageModule, citizenData) && hasMageJob(citizenData)) {
            markCitizenAsPersistedMage(citizenData, workBuilding, level, colony);
            markCitizenDirty(citizenData);
            LOGGER.info("Migrated legacy Druid mage to JobMage for citizen {}", extractCitizenId(citizenData));
        }
    }

    /**
     * Runs every 100 ticks per level. For each current mage it converts a legacy druid job, then
     * writes the marker and saved record, skipping citizens who already carry the marker. It uses
     * the shallow citizen list, so no deep scan runs on this timer.
     */
    private static void markActiveMagePersistence(ServerLevel level) {
        try {
            Object api = Class.forName("com.minecolonies.api.IMinecoloniesAPI").getMethod("getInstance").invoke(null);
            Object colonyManager = api.getClass().getMethod("getColonyManager").invoke(api);
            Method getColonies = colonyManager.getClass().getMethod("getColonies", Level.class);
            Object colonies = getColonies.invoke(colonyManager, level);
            if (!(colonies instanceof Iterable<?> colonyList)) {
                return;
            }

            for (Object colony : colonyList) {
                Object buildingManager = invokeNoArg(colony, "getCommonBuildingManager");
                Object buildings = buildingManager == null ? null : invokeNoArg(buildingManager, "getBuildings");
                Map<?, ?> buildingMap = buildings instanceof Map<?, ?> map ? map : Collections.emptyMap();

                for (Object citizenData : getColonyCitizenDataList(colony, level)) {
                    if (citizenData == null || !hasMageJob(citizenData)) {
                        continue;
                    }

                    Object workBuilding = resolveCitizenWorkBuilding(citizenData, buildingMap);
                    migrateLegacyDruidMageIfNeeded(citizenData, workBuilding, level, colony);
                    // Skipping marked citizens keeps this periodic pass from writing to the saved
                    // data for citizens already recorded.
                    if (hasPersistedMageMarker(citizenData)) {
                        continue;
                    }

                    markCitizenAsPersistedMage(citizenData, workBuilding, level, colony);
                    markCitizenDirty(citizenData);
                }
            }
        } catch (Throwable throwable) {
            LOGGER.debug("Active mage persistence marking failed: {}", throwable.getMessage());
        }
    }

    /**
     * Compares boxed and primitive ids by unboxing, so a null extraction never matches.
     */
    private static boolean isCitizenMatchingPersistedId(Object citizenData, int persistedId) {
        Integer extracted = extractCitizenId(citizenData);
        return extracted != null && extracted == persistedId;
    }

    /**
     * Walks every building and returns true for the first military building whose mage module
     * accepts the citizen. Each building's outcome is logged at info level.
     */
    private static boolean tryAssignViaAnyMageModule(Map<?, ?> buildingMap, Object citizenData) {
        LOGGER.info("[MAGE-MODULE-ASSIGN] Attempting job assignment via mage module");
        if (buildingMap == null) {
            LOGGER.info("[MAGE-MODULE-ASSIGN] buildingMap is null!");
            return false;
        }
        if (buildingMap.isEmpty()) {
            LOGGER.info("[MAGE-MODULE-ASSIGN] buildingMap is empty!");
            return false;
        }
        if (citizenData == null) {
            LOGGER.info("[MAGE-MODULE-ASSIGN] citizenData is null!");
            return false;
        }
        
        LOGGER.info("[MAGE-MODULE-ASSIGN] Checking {} buildings", buildingMap.size());
        int buildingIndex = 0;
        for (Object building : buildingMap.values()) {
            buildingIndex++;
            if (building == null) {
                LOGGER.info("[MAGE-MODULE-ASSIGN] Building {} is null", buildingIndex);
                continue;
            }
            if (!isMilitaryBuilding(building)) {
                LOGGER.info("[MAGE-MODULE-ASSIGN] Building {} is not military", buildingIndex);
                continue;
            }
            LOGGER.info("[MAGE-MODULE-ASSIGN] Building {} is military, finding mage module", buildingIndex);
            Object mageModule = findMageModuleOnBuilding(building);
            if (mageModule == null) {
                LOGGER.info("[MAGE-MODULE-ASSIGN] Building {} has NO mage module", buildingIndex);
                continue;
            }
            
            LOGGER.info("[MAGE-MODULE-ASSIGN] Building {} HAS mage module: {}", buildingIndex, mageModule.getClass().getSimpleName());
            LOGGER.info("[MAGE-MODULE-ASSIGN] Calling mageModule.assignCitizen(citizenData)");
            boolean assigned = tryAssignMageViaModule(mageModule, citizenData);
            if (assigned) {
                LOGGER.info("[MAGE-MODULE-ASSIGN] Job assigned via mage module.assignCitizen()");
                return true;
            }
            LOGGER.info("[MAGE-MODULE-ASSIGN] mage module.assignCitizen() failed");
        }
        
        LOGGER.info("[MAGE-MODULE-ASSIGN] No buildings with mage modules could assign job");
        return false;
    }

    /**
     * Returns the runtime class of the first mage job found on any citizen, or null when no
     * citizen currently holds one.
     */
    private static Class<?> findExistingMageJobTemplateClass(List<Object> citizens) {
        if (citizens == null || citizens.isEmpty()) {
            return null;
        }

        for (Object citizenData : citizens) {
            if (!hasMageJob(citizenData)) {
                continue;
            }

            Object job = unwrapReference(invokeNoArg(citizenData, "getJob"));
            if (job != null) {
                return job.getClass();
            }
        }
        return null;
    }

    /**
     * Builds a new job with the template class's no-argument constructor, then tries setJob,
     * assignJob and a direct field write. Next it tries passing the class object itself to setJob
     * or assignJob. Last, it falls back to the job registry.
     */
    private static boolean tryAssignMageJobFromTemplate(Object citizenData, Class<?> mageJobTemplateClass) {
        if (citizenData == null) {
            return false;
        }

        if (mageJobTemplateClass != null) {
            try {
                Constructor<?> ctor = mageJobTemplateClass.getDeclaredConstructor();
                ctor.setAccessible(true);
                Object templateJob = ctor.newInstance();

                if (invokeCompatibleSingleArgMethod(citizenData, templateJob, "setJob")
                        || invokeCompatibleSingleArgMethod(citizenData, templateJob, "assignJob")) {
                    return true;
                }
                if (forceSetMageJobByField(citizenData, templateJob, mageJobTemplateClass)) {
                    return true;
                }
            } catch (Throwable ignored) {
            }

            // Passes the Class object as the argument, so only methods whose parameter accepts a
            // Class can match.
            if (invokeCompatibleSingleArgMethod(citizenData, mageJobTemplateClass, "setJob")
                    || invokeCompatibleSingleArgMethod(citizenData, mageJobTemplateClass, "assignJob")) {
                return true;
            }
        }

        return tryAssignMageJobViaRegistry(citizenData);
    }

    /**
     * Gets the mage JobEntry and asks it to produce a job for this citizen. A typed citizen and
     * typed job go through setJob directly; other cases go through reflective setJob or assignJob.
     * Success always means hasMageJob holds afterwards.
     */
    private static boolean tryAssignMageJobViaRegistry(Object citizenData) {
        if (citizenData == null) {
            return false;
        }

        try {
            Object jobEntry = resolveMageJobEntry();
            if (jobEntry == null) {
                LOGGER.debug("Failed to assign mage job via registry: mage JobEntry unavailable");
                return false;
            }

            Object job = produceMageJobFromEntry(jobEntry, citizenData);
            if (job == null) {
                LOGGER.debug("Failed to assign mage job via registry: produceJob returned null");
                return false;
            }

            if (!(citizenData instanceof ICitizenData typedCitizen)) {
                // Fallback: try method-based assignment
                if (invokeCompatibleSingleArgMethod(citizenData, job, "setJob")) {
                    return hasMageJob(citizenData);
                }
                if (!invokeCompatibleSingleArgMethod(citizenData, job, "assignJob")) {
                    return false;
                }
                return hasMageJob(citizenData);
            }

            if (job instanceof IJob<?> typedJob) {
                typedCitizen.setJob(typedJob);
                return hasMageJob(citizenData);
            }

            if (invokeCompatibleSingleArgMethod(citizenData, job, "setJob")) {
                return hasMageJob(citizenData);
            }
            if (!invokeCompatibleSingleArgMethod(citizenData, job, "assignJob")) {
                return false;
            }
            return hasMageJob(citizenData);
        } catch (Throwable t) {
            LOGGER.debug("Failed to assign mage job via registry: {}", t.getMessage());
            return false;
        }
    }

    /**
     * The job registry bridge is tried first. Otherwise IJobRegistry's getValue is asked for the
     * id with namespace "minecolonies" and path "mage", and any failure gives null.
     */
    private static Object resolveMageJobEntry() {
        Object registryObject = JobRegistryBridge.getMageJobRegistryObject();
        Object fromBridge = unwrapRegistryObject(registryObject);
        if (fromBridge != null) {
            return fromBridge;
        }

        try {
            Class<?> registryClass = Class.forName("com.minecolonies.api.colony.jobs.registry.IJobRegistry");
            Object registry = registryClass.getMethod("getInstance").invoke(null);
            return invokeOneArg(
                    registry,
                    "getValue",
                    ResourceLocation.class,
                    ResourceLocation.fromNamespaceAndPath("minecolonies", "mage")
            );
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns the object itself when its class name contains JobEntry. Otherwise it unwraps
     * through get, then orElseThrow.
     */
    private static Object unwrapRegistryObject(Object registryObject) {
        if (registryObject == null) {
            return null;
        }

        if (registryObject.getClass().getName().contains("JobEntry")) {
            return registryObject;
        }

        Object value = invokeNoArg(registryObject, "get");
        if (value != null) {
            return value;
        }

        return invokeNoArg(registryObject, "orElseThrow");
    }

    private static Object produceMageJobFromEntry(Object jobEntry, Object citizenData) {
        if (jobEntry == null || citizenData == null) {
            return null;
        }

        // The typed path looks up produceJob(ICitizenData) exactly and returns its result. Any
        // failure drops to the reflective calls below.
        if (citizenData instanceof ICitizenData typedCitizen) {
            try {
                Method produceJob = jobEntry.getClass().getMethod("produceJob", ICitizenData.class);
                produceJob.setAccessible(true);
                return produceJob.invoke(jobEntry, typedCitizen);
            } catch (Throwable ignored) {
            }
        }

        Object job = invokeCompatibleSingleArgMethod(jobEntry, citizenData, "produceJob");
        if (job != null) {
            return job;
        }
        return invokeCompatibleSingleArgMethod(jobEntry, citizenData, "generateJob");
    }

    private static boolean tryAssignDruidJobViaRegistry(Object citizenData) {
        return tryAssignMageJobViaRegistry(citizenData);
    }

    private static boolean forceSetMageJob(Object citizenData) {
        if (citizenData == null) {
            return false;
        }
        return tryAssignMageJobViaRegistry(citizenData);
    }

    /**
     * Force-set the mage job via direct field reflection.
     * NOTE: This requires that the caller already created the correct mage job instance.
     */
    private static boolean forceSetMageJobByField(Object citizenData, Object mageJob, Class<?> mageJobClass) {
        if (citizenData == null || mageJob == null || mageJobClass == null) {
            LOGGER.debug("forceSetMageJobByField: null parameter detected (citizenData={}, druidJob={}, druidClass={})",
                    citizenData != null, mageJob != null, mageJobClass != null);
            return false;
        }

        List<Field> allFields = getAllFieldsDeep(citizenData.getClass());
        LOGGER.debug("forceSetMageJobByField: scanning {} fields for job assignment", allFields.size());

        // Only fields whose name contains "job" are considered. The first that accepts the job
        // instance gets it; otherwise the first that accepts a Class gets the job class. No setter
        // runs.
        for (Field field : allFields) {
            String name = field.getName().toLowerCase();
            if (!name.contains("job")) {
                continue;
            }
            try {
                field.setAccessible(true);
                Class<?> type = field.getType();
                if (type.isAssignableFrom(mageJob.getClass())) {
                    LOGGER.debug("Found assignable job field: {} (type={})", field.getName(), type.getSimpleName());
                    field.set(citizenData, mageJob);
                    LOGGER.info("✓ Job set via field: {}", field.getName());
                    return true;
                }
                if (type.isAssignableFrom(Class.class)) {
                    LOGGER.debug("Found job Class field: {} (type={})", field.getName(), type.getSimpleName());
                    field.set(citizenData, mageJobClass);
                    LOGGER.info("✓ Job Class set via field: {}", field.getName());
                    return true;
                }
            } catch (Throwable e) {
                LOGGER.debug("Field assignment failed for {}: {}", field.getName(), e.getMessage());
            }
        }
        
        LOGGER.warn("No suitable job field found for field-based assignment");
        return false;
    }

    /**
     * An Optional gives its value or null. Any other object goes through the reflective unwrap,
     * which returns the object itself when nothing applies.
     */
    private static Object unwrapReference(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof Optional<?> optional) {
            return optional.orElse(null);
        }

        return tryUnwrapViaMethods(value);
    }

    /**
     * Calls the first public no-argument method named resolve, getValue, orElseThrow or get that
     * returns non-null, in getMethods order. Example: a plain Integer has none of these and comes
     * back unchanged.
     */
    private static Object tryUnwrapViaMethods(Object value) {
        for (Method method : value.getClass().getMethods()) {
            if (method.getParameterCount() != 0) {
                continue;
            }
            String name = method.getName();
            if (!"resolve".equals(name) && !"getValue".equals(name) && !"orElseThrow".equals(name) && !"get".equals(name)) {
                continue;
            }
            try {
                method.setAccessible(true);
                Object candidate = method.invoke(value);
                if (candidate == null) {
                    continue;
                }
                return candidate;
            } catch (Throwable ignored) {
            }
        }
        return value;
    }

    /**
     * Tries public markDirty, then setDirty, and ignores any failure.
     */
    private static void markCitizenDirty(Object citizenData) {
        if (citizenData == null) {
            return;
        }
        Method markDirty = findNoArgMethod(citizenData.getClass(), "markDirty", "setDirty");
        if (markDirty == null) {
            return;
        }
        try {
            markDirty.setAccessible(true);
            markDirty.invoke(citizenData);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes the marker and saved record for every citizen holding a mage job in the level's
     * colonies. Unlike the periodic pass, it neither skips marked citizens nor converts druids.
     * Each colony has its own catch, so one failure does not stop the rest.
     */
    private static void syncMagePersistenceMarkersOnce(ServerLevel level) {
        if (level == null) {
            LOGGER.info("===== UNLOAD SYNC: Level is null, skipping");
            return;
        }

        LOGGER.info("===== UNLOAD SYNC: Starting persistence marker sync for level {}", level.dimension().location());
        try {
            Object api = Class.forName("com.minecolonies.api.IMinecoloniesAPI").getMethod("getInstance").invoke(null);
            Object colonyManager = api.getClass().getMethod("getColonyManager").invoke(api);
            Method getColonies = colonyManager.getClass().getMethod("getColonies", Level.class);
            Object colonies = getColonies.invoke(colonyManager, level);
            if (!(colonies instanceof Iterable<?> colonyList)) {
                LOGGER.info("===== UNLOAD SYNC: No colonies found for level");
                return;
            }

            LOGGER.info("===== UNLOAD SYNC: Found colonies iterable");
            for (Object colony : colonyList) {
                if (colony == null) {
                    LOGGER.info("===== UNLOAD SYNC: Skipping null colony");
                    continue;
                }

                String colonyKey = resolveColonyKey(colony);
                LOGGER.info("===== UNLOAD SYNC: Processing colony {}", colonyKey);
                try {
                    Object buildingManager = invokeNoArg(colony, "getCommonBuildingManager");
                    Object buildings = buildingManager == null ? null : invokeNoArg(buildingManager, "getBuildings");
                    Map<?, ?> buildingMap = buildings instanceof Map<?, ?> map ? map : Collections.emptyMap();

                    List<Object> citizens = getColonyCitizenDataList(colony, level);
                    LOGGER.info("===== UNLOAD SYNC: Found {} total citizens for colony {}", citizens.size(), colonyKey);
                    
                    int marked = 0;
                    for (Object citizenData : citizens) {
                        if (citizenData == null) {
                            LOGGER.info("===== UNLOAD SYNC: Citizen data is null");
                            continue;
                        }
                        
                        Integer citizenId = extractCitizenId(citizenData);
                        boolean hasMageJob = hasMageJob(citizenData);
                        LOGGER.info("===== UNLOAD SYNC: Citizen {} has mage job: {}", citizenId, hasMageJob);
                        
                        if (!hasMageJob) {
                            continue;
                        }

                        Object workBuilding = resolveCitizenWorkBuilding(citizenData, buildingMap);
                        markCitizenAsPersistedMage(citizenData, workBuilding, level, colony);
                        marked++;
                        LOGGER.info("===== UNLOAD SYNC: Marked citizen {} as persisted mage", citizenId);
                    }

                    LOGGER.info("===== UNLOAD SYNC: Marked {} mages for colony {}", marked, colonyKey);
                } catch (Throwable e) {
                    LOGGER.error("===== UNLOAD SYNC: Error syncing markers for colony: {}", colonyKey, e);
                }
            }
            LOGGER.info("===== UNLOAD SYNC: Persistence marker sync COMPLETED");
        } catch (Throwable e) {
            LOGGER.error("===== UNLOAD SYNC: Error in syncMagePersistenceMarkersOnce", e);
        }
    }

    private static void syncMagePersistenceMarkers(ServerLevel level) {
    }

    /**
     * Checks the live entity's persistent tag first. Without an entity, or without the flag there,
     * it reads the nested persistence compound of the serialized citizen tag.
     */
    private static boolean hasPersistedMageMarker(Object citizenData) {
        CompoundTag entityPersistentData = getCitizenEntityPersistentData(citizenData);
        if (entityPersistentData != null && entityPersistentData.getBoolean(MAGE_PERSISTED_MARKER_KEY)) {
            return true;
        }

        Object serialized = invokeNoArg(citizenData, "serializeNBT");
        if (!(serialized instanceof CompoundTag citizenTag) || !citizenTag.contains(MAGE_PERSISTENCE_NBT_KEY, 10)) {
            return false;
        }

        return citizenTag.getCompound(MAGE_PERSISTENCE_NBT_KEY).getBoolean(MAGE_PERSISTED_MARKER_KEY);
    }

    /**
     * Needs a colony key and a citizen id. Any failure while reading the saved data counts as no
     * record.
     */
    private static boolean hasPersistedMageRecord(ServerLevel level, Object colony, Object citizenData) {
        if (level == null || colony == null || citizenData == null) {
            return false;
        }

        String colonyKey = resolveColonyKey(colony);
        Integer citizenId = extractCitizenId(citizenData);
        if (colonyKey == null || citizenId == null) {
            return false;
        }

        try {
            return MageCitizenPersistenceData.get(level).containsMageCitizen(colonyKey, citizenId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Wraps the saved ids in a new HashSet so that callers can remove entries safely. The null and
     * error cases return the immutable empty set.
     */
    private static Set<Integer> getPersistedMageCitizenIds(ServerLevel level, Object colony) {
        if (level == null || colony == null) {
            LOGGER.info("===== GET PERSISTED IDS: Level or colony null");
            return Collections.emptySet();
        }

        String colonyKey = resolveColonyKey(colony);
        if (colonyKey == null) {
            LOGGER.info("===== GET PERSISTED IDS: Colony key is null");
            return Collections.emptySet();
        }

        try {
            LOGGER.info("===== GET PERSISTED IDS: Fetching from persistence data for colony {}", colonyKey);
            Set<Integer> ids = new HashSet<>(MageCitizenPersistenceData.get(level).getCitizenIdsForColony(colonyKey));
            LOGGER.info("===== GET PERSISTED IDS: Found {} ids for colony {}", ids.size(), colonyKey);
            return ids;
        } catch (Throwable e) {
            LOGGER.info("===== GET PERSISTED IDS: Error fetching ids", e);
            return Collections.emptySet();
        }
    }

    /**
     * The marker is written even when level or colony is null. The saved record is added only when
     * a colony key and citizen id exist, and the disk save is forced only when that add grew the
     * colony's id set.
     */
    private static void markCitizenAsPersistedMage(Object citizenData, Object workBuilding, ServerLevel level, Object colony) {
        String workBuildingRef = resolveBuildingIdentity(workBuilding);
        writeCitizenPersistenceMarker(citizenData, true, workBuildingRef);

        if (level == null || colony == null) {
            LOGGER.info("===== MARK PERSISTED: Level or colony null: level={}, colony={}", level, colony);
            return;
        }

        String colonyKey = resolveColonyKey(colony);
        Integer citizenId = extractCitizenId(citizenData);
        LOGGER.info("===== MARK PERSISTED: Colony={}, CitizenID={}", colonyKey, citizenId);
        
        if (colonyKey == null || citizenId == null) {
            LOGGER.info("===== MARK PERSISTED: colonyKey or citizenId is null");
            return;
        }

        try {
            LOGGER.info("===== MARK PERSISTED: Adding mage citizen to persistence data");
            MageCitizenPersistenceData persistenceData = MageCitizenPersistenceData.get(level);
            int before = persistenceData.getCitizenIdsForColony(colonyKey).size();
            persistenceData.addMageCitizen(colonyKey, citizenId);
            int after = persistenceData.getCitizenIdsForColony(colonyKey).size();
            // Example: 2 ids before and 3 after forces a save, while re-adding an id already
            // present leaves 2 and 2, so no disk write happens.
            if (after > before) {
                forcePersistSavedData(level);
            }
            markCitizenDirty(citizenData);
            LOGGER.info("===== MARK PERSISTED: Successfully added mage citizen");
        } catch (Throwable e) {
            LOGGER.error("===== MARK PERSISTED: Error adding mage citizen: {}", e.getMessage(), e);
        }
    }

    /**
     * Writes to the live entity's persistent tag when available, which is enough there. Otherwise
     * it edits a copy of the nested persistence compound inside the serialized citizen tag, feeds
     * the tag back through a compatible deserializeNBT, and marks the citizen dirty.
     */
    private static void writeCitizenPersistenceMarker(Object citizenData, boolean wasMage, String workBuildingRef) {
        if (citizenData == null) {
            return;
        }

        CompoundTag entityPersistentData = getCitizenEntityPersistentData(citizenData);
        if (entityPersistentData != null) {
            entityPersistentData.putBoolean(MAGE_PERSISTED_MARKER_KEY, wasMage);
            // The work building reference is written only when non-blank. Clearing the marker with
            // null keeps any reference written earlier.
            if (workBuildingRef != null && !workBuildingRef.isBlank()) {
                entityPersistentData.putString("minecoloniesmages.mage_work_building", workBuildingRef);
            }
            return;
        }

        Object serialized = invokeNoArg(citizenData, "serializeNBT");
        if (!(serialized instanceof CompoundTag citizenTag)) {
            return;
        }

        CompoundTag markerTag = citizenTag.contains(MAGE_PERSISTENCE_NBT_KEY, 10)
                ? citizenTag.getCompound(MAGE_PERSISTENCE_NBT_KEY).copy()
                : new CompoundTag();
        markerTag.putBoolean(MAGE_PERSISTED_MARKER_KEY, wasMage);
        if (workBuildingRef != null && !workBuildingRef.isBlank()) {
            markerTag.putString("minecoloniesmages.mage_work_building", workBuildingRef);
        }
        citizenTag.put(MAGE_PERSISTENCE_NBT_KEY, markerTag);

        invokeCompatibleSingleArgMethod(citizenData, citizenTag, "deserializeNBT");
        markCitizenDirty(citizenData);
    }

    /**
     * Marks the level's mage saved data dirty and saves the overworld's data storage at once.
     * Every error is ignored.
     */
    private static void forcePersistSavedData(ServerLevel level) {
        if (level == null || level.getServer() == null) {
            return;
        }
        try {
            MageCitizenPersistenceData persistenceData = MageCitizenPersistenceData.get(level);
            if (persistenceData == null) {
                return;
            }
            persistenceData.setDirty();
            level.getServer().overworld().getDataStorage().save();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Asked only once hasMageJob is false, so any job found is one a player gave; only a citizen
     * left without a job is restored.
     */
    private static boolean hasAnyJob(Object citizenData) {
        return unwrapReference(invokeNoArg(citizenData, "getJob")) != null;
    }

    /**
     * Clears the marker and the saved record of a former mage, so it is not restored again.
     */
    private static void forgetPersistedMage(Object citizenData, ServerLevel level, Object colony) {
        writeCitizenPersistenceMarker(citizenData, false, null);
        String colonyKey = resolveColonyKey(colony);
        Integer citizenId = extractCitizenId(citizenData);
        if (colonyKey != null && citizenId != null) {
            MageCitizenPersistenceData.get(level).removeMageCitizen(colonyKey, citizenId);
        }
    }

    private static boolean hasPersistedMageRecordFromCitizen(Object citizenData) {
        if (citizenData == null) {
            return false;
        }
        return hasPersistedMageMarker(citizenData);
    }

    /**
     * Tries getId, and getCitizenId when getId gives no number, then unwraps holders. A
     * non-numeric result is probed for a nested getId or getValue, and last for digits in its
     * string form.
     */
    private static Integer extractCitizenId(Object citizenData) {
        if (citizenData == null) {
            return null;
        }
        Object idObj = invokeNoArg(citizenData, "getId");
        if (!(idObj instanceof Number)) {
            idObj = invokeNoArg(citizenData, "getCitizenId");
        }
        idObj = unwrapReference(idObj);

        Integer normalized = normalizeCitizenId(idObj);
        if (normalized != null) {
            return normalized;
        }

        Object nested = invokeNoArg(idObj, "getId");
        normalized = normalizeCitizenId(unwrapReference(nested));
        if (normalized != null) {
            return normalized;
        }

        nested = invokeNoArg(idObj, "getValue");
        normalized = normalizeCitizenId(unwrapReference(nested));
        if (normalized != null) {
            return normalized;
        }

        return normalizeCitizenId(String.valueOf(idObj));
    }

    /**
     * Negative numbers give null. Text yields its first run of digits: "Citizen#42 (7)" gives 42,
     * and "-5" gives 5 because the sign is not a digit. A run too long for an int, such as
     * "99999999999", fails to parse and gives null.
     */
    private static Integer normalizeCitizenId(Object rawId) {
        if (rawId == null) {
            return null;
        }

        if (rawId instanceof Number number) {
            int id = number.intValue();
            return id >= 0 ? id : null;
        }

        String text = String.valueOf(rawId);
        if (text == null) {
            return null;
        }
        text = text.trim();
        if (text.isEmpty()) {
            return null;
        }

        // Take the first run of digits in the text
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch >= '0' && ch <= '9') {
                digits.append(ch);
            } else if (digits.length() > 0) {
                break;
            }
        }

        if (digits.length() == 0) {
            return null;
        }

        try {
            int id = Integer.parseInt(digits.toString());
            return id >= 0 ? id : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Prefers getID, then getPosition, then getBuildingKey, and finally the building's own string
     * form. Null only for a null building.
     */
    private static String resolveBuildingIdentity(Object building) {
        if (building == null) {
            return null;
        }

        Object id = invokeNoArg(building, "getID");
        if (id != null) {
            return String.valueOf(id);
        }

        Object pos = invokeNoArg(building, "getPosition");
        if (pos != null) {
            return String.valueOf(pos);
        }

        Object key = invokeNoArg(building, "getBuildingKey");
        if (key != null) {
            return String.valueOf(key);
        }

        return String.valueOf(building);
    }

    /**
     * Finds the citizen's entity through getEntity (unwrapped) or getCitizenEntity, then reads its
     * persistent data or entity data tag. Null when the citizen has no loaded entity, and the
     * callers then use the serialized citizen tag instead.
     */
    private static CompoundTag getCitizenEntityPersistentData(Object citizenData) {
        if (citizenData == null) {
            return null;
        }

        Object entity = unwrapReference(invokeNoArg(citizenData, "getEntity"));
        if (entity == null) {
            entity = invokeNoArg(citizenData, "getCitizenEntity");
        }
        if (entity == null) {
            return null;
        }

        Object persistent = invokeNoArg(entity, "getPersistentData");
        if (persistent instanceof CompoundTag tag) {
            return tag;
        }

        Object data = invokeNoArg(entity, "getEntityData");
        if (data instanceof CompoundTag entityDataTag) {
            return entityDataTag;
        }

        return null;
    }

    /**
     * Immutable. Each retry stores a new record with one fewer retry and a later due tick instead
     * of changing this one.
     */
    private static final class PendingColonyRefresh {
        private final boolean researchUnlocked;
        private final int retriesLeft;
        private final long nextAttemptTick;

        private PendingColonyRefresh(boolean researchUnlocked, int retriesLeft, long nextAttemptTick) {
            this.researchUnlocked = researchUnlocked;
            this.retriesLeft = retriesLeft;
            this.nextAttemptTick = nextAttemptTick;
        }
    }

    /**
     * Immutable retry record for a level's bootstrap rescans. The processor replaces it on each
     * attempt.
     */
    private static final class PendingLevelBootstrapRefresh {
        private final int retriesLeft;
        private final long nextAttemptTick;

        private PendingLevelBootstrapRefresh(int retriesLeft, long nextAttemptTick) {
            this.retriesLeft = retriesLeft;
            this.nextAttemptTick = nextAttemptTick;
        }
    }

    /**
     * attemptsDone goes up by one on each failed attempt and is otherwise only carried into the
     * next record.
     */
    private static final class PendingLevelProfessionReconciliation {
        private final int retriesLeft;
        private final long nextAttemptTick;
        private final int attemptsDone;

        private PendingLevelProfessionReconciliation(int retriesLeft, long nextAttemptTick, int attemptsDone) {
            this.retriesLeft = retriesLeft;
            this.nextAttemptTick = nextAttemptTick;
            this.attemptsDone = attemptsDone;
        }
    }

    /**
     * True only when the mage guard type exists and exposes a non-null job entry. Building a
     * producer or module depends on this.
     */
    private static boolean hasValidMageJobEntry() {
        Object guardType = ModGuardTypes.MAGE.get();
        if (guardType == null) {
            return false;
        }
        return invokeNoArg(guardType, "getJobEntry") != null;
    }

    /**
     * Compares the guard type's registry name only, without the class-name filter that
     * isMageModuleCandidate applies.
     */
    private static boolean isMageModuleByGuardType(Object module) {
        Object guardType = invokeNoArg(module, "getGuardType");
        if (guardType == null) {
            return false;
        }
        Object registryName = invokeNoArg(guardType, "getRegistryName");
        return registryName != null && "minecoloniesmages:mage".equals(registryName.toString());
    }

    /**
     * Gathers public methods and declared methods along the class chain, then calls each
     * one-argument method of this name that accepts arg until one returns without throwing. True
     * means a call completed; the method's return value is dropped.
     */
    private static boolean invokeCompatibleSingleArgMethod(Object target, Object arg, String methodName) {
        if (target == null || arg == null) {
            return false;
        }

        Set<Method> candidates = new LinkedHashSet<>();
        Collections.addAll(candidates, target.getClass().getMethods());
        Class<?> current = target.getClass();
        while (current != null && current != Object.class) {
            Collections.addAll(candidates, current.getDeclaredMethods());
            current = current.getSuperclass();
        }

        for (Method method : candidates) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            if (method.getParameterCount() != 1) {
                continue;
            }
            Class<?> parameterType = method.getParameterTypes()[0];
            if (!parameterType.isAssignableFrom(arg.getClass())) {
                continue;
            }
            try {
                LOGGER.debug("Invoking {}({}) on {}", methodName, arg.getClass().getSimpleName(), target.getClass().getSimpleName());
                method.setAccessible(true);
                method.invoke(target, arg);
                LOGGER.debug("✓ {}({}) succeeded", methodName, arg.getClass().getSimpleName());
                return true;
            } catch (Throwable e) {
                LOGGER.debug("✗ {}({}) threw: {}", methodName, arg.getClass().getSimpleName(), e.getClass().getSimpleName());
            }
        }

        LOGGER.debug("No compatible {}({}) method found on {}", methodName, arg.getClass().getSimpleName(), target.getClass().getSimpleName());
        return false;
    }

    /**
     * Null when the value is null or has no getRegistryName result.
     */
    private static String resolveRegistryName(Object value) {
        if (value == null) {
            return null;
        }
        Object registryName = invokeNoArg(value, "getRegistryName");
        return registryName == null ? null : registryName.toString();
    }

    private static void removeMageModuleEntries(Collection<?> collection) {
        Iterator<?> iterator = collection.iterator();
        while (iterator.hasNext()) {
            Object candidate = iterator.next();
            if (candidate == null) {
                continue;
            }
            String asString = String.valueOf(candidate).toLowerCase();
            if (asString.contains(MAGE_MODULE_PRODUCER_ID) || (asString.contains("minecoloniesmages") && asString.contains("mage"))) {
                iterator.remove();
            }
        }
    }

    /**
     * Gathers declared fields of every class from the given one up to, but not including, Object,
     * subclass first. Private and static fields are included.
     */
    private static List<Field> getAllFieldsDeep(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        Class<?> current = type;
        while (current != null && current != Object.class) {
            Collections.addAll(fields, current.getDeclaredFields());
            current = current.getSuperclass();
        }
        return fields;
    }

    /**
     * Loads the hiring-limit view class and calls its public no-argument constructor, giving null
     * when either step fails.
     */
    private static Object instantiateCombinedHiringLimitView() {
        try {
            Class<?> viewClass = Class.forName("com.minecolonies.core.colony.buildings.moduleviews.CombinedHiringLimitModuleView");
            return viewClass.getConstructor().newInstance();
        } catch (Throwable throwable) {
            LOGGER.debug("Mage module view creation failed: {}", throwable.getMessage());
            return null;
        }
    }

    /**
     * Tries getBuildingLevel, then getLevel. With neither returning a number, the level counts as
     * 1.
     */
    private static int getBuildingLevel(Object building) {
        Object value = invokeNoArg(building, "getBuildingLevel");
        if (value instanceof Number number) {
            return number.intValue();
        }
        value = invokeNoArg(building, "getLevel");
        if (value instanceof Number levelNumber) {
            return levelNumber.intValue();
        }
        return 1;
    }

    /**
     * A null target, a missing method or a throwing call all give null, so callers cannot tell a
     * null result from a failure.
     */
    private static Object invokeNoArg(Object target, String methodName) {
        try {
            Method method = findNoArgMethodDeep(target.getClass(), methodName);
            if (method == null) {
                return null;
            }
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Looks the method up by exact parameter type, so an int parameter must be asked for with
     * int.class and not Integer.class.
     */
    private static Object invokeOneArg(Object target, String methodName, Class<?> argType, Object arg) {
        try {
            Method method = findMethodDeep(target.getClass(), methodName, argType);
            if (method == null) {
                return null;
            }
            method.setAccessible(true);
            return method.invoke(target, arg);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Finds the field anywhere in the class chain, private ones included, and gives null on any
     * failure.
     */
    private static Object getFieldValueDeep(Object target, String fieldName) {
        try {
            Field field = findFieldDeep(target.getClass(), fieldName);
            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            return field.get(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Searches declared methods, private ones included, from the class up its superclasses.
     * Interfaces are not searched, so a default method found only on an interface is missed.
     * Misses are cached for good under "class#name".
     */
    private static Method findNoArgMethodDeep(Class<?> type, String name) {
        String cacheKey = type.getName() + "#" + name;
        if (MISSING_NO_ARG_METHODS.contains(cacheKey)) {
            return null;
        }

        Method cached = NO_ARG_METHOD_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        Class<?> current = type;
        while (current != null && current != Object.class) {
            try {
                Method method = current.getDeclaredMethod(name);
                NO_ARG_METHOD_CACHE.put(cacheKey, method);
                return method;
            } catch (Throwable ignored) {
                current = current.getSuperclass();
            }
        }

        MISSING_NO_ARG_METHODS.add(cacheKey);
        return null;
    }

    /**
     * Walks the superclasses for a declared field of this name and caches hits and misses under
     * "class#name".
     */
    private static Field findFieldDeep(Class<?> type, String name) {
        String cacheKey = type.getName() + "#" + name;
        if (MISSING_FIELDS.contains(cacheKey)) {
            return null;
        }

        Field cached = FIELD_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        Class<?> current = type;
        while (current != null && current != Object.class) {
            try {
                Field field = current.getDeclaredField(name);
                FIELD_CACHE.put(cacheKey, field);
                return field;
            } catch (Throwable ignored) {
                current = current.getSuperclass();
            }
        }

        MISSING_FIELDS.add(cacheKey);
        return null;
    }

    /**
     * Example key: a lookup of getCitizen(int) on class Foo is cached as "Foo#getCitizen#1#int",
     * so overloads with other parameter types get separate entries.
     */
    private static Method findMethodDeep(Class<?> type, String name, Class<?>... parameterTypes) {
        String cacheKey = type.getName() + "#" + name + "#" + parameterTypes.length;
        if (parameterTypes.length > 0) {
            StringBuilder builder = new StringBuilder(cacheKey);
            for (Class<?> parameterType : parameterTypes) {
                builder.append('#').append(parameterType.getName());
            }
            cacheKey = builder.toString();
        }

        if (MISSING_METHODS.contains(cacheKey)) {
            return null;
        }

        Method cached = METHOD_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        Class<?> current = type;
        while (current != null && current != Object.class) {
            try {
                Method method = current.getDeclaredMethod(name, parameterTypes);
                METHOD_CACHE.put(cacheKey, method);
                return method;
            } catch (Throwable ignored) {
                current = current.getSuperclass();
            }
        }

        MISSING_METHODS.add(cacheKey);
        return null;
    }

    /**
     * Looks only at public methods and returns the first name found. This lookup is not cached.
     */
    private static Method findNoArgMethod(Class<?> type, String... names) {
        for (String name : names) {
            try {
                return type.getMethod(name);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Example: "…BuildingGuardTower:<map key>:123456". The identity hash changes when the building
     * object is replaced, which yields a new key.
     */
    private static String buildingKey(Object building, String suffix) {
        return building.getClass().getName() + ":" + suffix + ":" + System.identityHashCode(building);
    }
}
