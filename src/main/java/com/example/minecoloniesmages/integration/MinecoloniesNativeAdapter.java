/*
 * Bridges this mod to MineColonies entirely through reflection, so the class loads and runs
 * whether or not MineColonies is installed. Its lookups catch Throwable and fall back to false,
 * null or -1, logging the cause at debug level. Most queries start from getClosestColony, which
 * goes from the API singleton to the colony manager. From that colony they reflect further into
 * its research tree, building manager or building modules. Mage troop level comes from a
 * progression anchor building, resolved against the building registry with a fixed alias list as
 * fallback, or else from the highest guard building level. The hostile-list check goes from nearby
 * buildings into guard modules and their settings, matching entries by lowercase substring.
 */
package com.example.minecoloniesmages.integration;

import com.example.minecoloniesmages.config.MageIntegrationConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Only static entry points are exposed, and the private constructor keeps the class from being
 * instantiated.
 */
public final class MinecoloniesNativeAdapter {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Order matters here: resolveEffectiveProgressionAnchorBuildingId returns the first registered
     * entry, so barracks is preferred whenever several of these are registered.
     */
    private static final String[] NATIVE_MAGE_PROGRESSION_ANCHOR_ALIASES = {
        "minecolonies:barracks",
        "minecolonies:barrackstower",
        "minecolonies:guardtower",
        "minecolonies:archery"
    };

    private MinecoloniesNativeAdapter() {
    }

    public static boolean isMinecoloniesPresent() {
        // Catching Throwable rather than only ClassNotFoundException also turns linkage errors
        // raised while loading the API class into a plain false.
        try {
            Class.forName("com.minecolonies.api.IMinecoloniesAPI");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the raw colony object, or null when the colony manager is null, when no colony is
     * found, or when any reflective step throws.
     */
    public static Object getClosestColony(Level level, BlockPos nearPos) {
        try {
            Class<?> apiClass = Class.forName("com.minecolonies.api.IMinecoloniesAPI");
            // getInstance is static, which is why it is invoked with a null receiver.
            Method getInstance = apiClass.getMethod("getInstance");
            Object api = getInstance.invoke(null);

            Method getColonyManager = apiClass.getMethod("getColonyManager");
            Object colonyManager = getColonyManager.invoke(api);
            if (colonyManager == null) {
                return null;
            }

            // The method is resolved on the manager's runtime class with the exact parameter types
            // Level and BlockPos. If that signature is not found, getMethod throws and the caller
            // gets null.
            Method getClosestColony = colonyManager.getClass().getMethod("getClosestColony", Level.class, BlockPos.class);
            return getClosestColony.invoke(colonyManager, level, nearPos);
        } catch (Throwable t) {
            LOGGER.debug("MineColonies closest colony lookup failed: {}", t.getMessage());
            return null;
        }
    }

    /**
     * Yields a building level from 1 to 20, or -1 when nothing is found. Each getBuildingLevel
     * call resolves the closest colony again, so one call can do up to four colony lookups.
     */
    public static int getMageTroopsLevel(Level level, BlockPos nearPos) {
        String effectiveMageBuildingId = resolveEffectiveProgressionAnchorBuildingId(MageIntegrationConfig.MAGE_PROGRESSION_ANCHOR_BUILDING_ID.get());
        if (effectiveMageBuildingId != null) {
            int resolvedLevel = getBuildingLevel(level, nearPos, effectiveMageBuildingId);
            // An anchor that resolves but is not built reports -1 and falls through to the
            // guard-building default. For example, with barracks at -1, barracks tower at 3 and
            // guard tower at 2, the result below is 3.
            if (resolvedLevel >= 0) {
                return resolvedLevel;
            }
        }

        // Default mage progression is anchored to guard building availability (barracks/towers).
        int barracks = getBuildingLevel(level, nearPos, "minecolonies:barracks");
        int barracksTower = getBuildingLevel(level, nearPos, "minecolonies:barrackstower");
        int guardTower = getBuildingLevel(level, nearPos, "minecolonies:guardtower");

        // When all three lookups return -1, the result stays -1.
        return Math.max(Math.max(barracks, barracksTower), guardTower);
    }

    public static boolean isBuildingTypeRegistered(String buildingId) {
        // An id that does not parse returns false before any reflection is attempted.
        ResourceLocation key = ResourceLocation.tryParse(buildingId);
        if (key == null) {
            return false;
        }

        try {
            Class<?> registryClass = Class.forName("com.minecolonies.api.colony.buildings.registry.IBuildingRegistry");
            Method getInstance = registryClass.getMethod("getInstance");
            Object registry = getInstance.invoke(null);
            if (registry == null) {
                return false;
            }

            // A building counts as registered only when the registry returns a non-null entry for
            // the parsed key.
            Method getValue = registry.getClass().getMethod("getValue", ResourceLocation.class);
            Object entry = getValue.invoke(registry, key);
            return entry != null;
        } catch (Throwable t) {
            LOGGER.debug("MineColonies building registry check failed for '{}': {}", buildingId, t.getMessage());
            return false;
        }
    }

    public static boolean hasNativeHudSupport(String buildingId) {
        // Reports support whenever any anchor resolves, so this is true even when buildingId
        // itself is unregistered but one of the aliases is registered.
        return resolveEffectiveProgressionAnchorBuildingId(buildingId) != null;
    }

    /**
     * Example: a configured id that is not registered, with "minecolonies:barracks" registered,
     * returns "minecolonies:barracks". Each candidate costs a separate reflective registry lookup,
     * and null means no candidate is registered.
     */
    public static String resolveEffectiveProgressionAnchorBuildingId(String configuredBuildingId) {
        if (isBuildingTypeRegistered(configuredBuildingId)) {
            return configuredBuildingId;
        }

        for (String alias : NATIVE_MAGE_PROGRESSION_ANCHOR_ALIASES) {
            if (isBuildingTypeRegistered(alias)) {
                return alias;
            }
        }

        return null;
    }

    public static boolean hasNativeMageCommandParity() {
        try {
            // All four classes must load; the first one that fails makes the whole check false.
            Class.forName("com.minecolonies.core.colony.jobs.JobDruid");
            Class.forName("com.minecolonies.core.colony.buildings.modules.settings.GuardTaskSetting");
            Class.forName("com.minecolonies.core.colony.buildings.modules.GuardBuildingModule");
            Class.forName("com.minecolonies.core.entity.ai.workers.guard.AbstractEntityAIGuard");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isCombatResearchUnlocked(Level level, BlockPos nearPos, String researchKey) {
        // If no colony is found near the position, the null colony makes the check below return
        // false.
        Object colony = getClosestColony(level, nearPos);
        return isCombatResearchUnlockedInColony(colony, researchKey);
    }

    public static boolean isCombatResearchUnlockedInColony(Object colony, String researchKey) {
        if (colony == null) {
            return false;
        }

        // A null or blank key falls back to the configured combat research id.
        // isCombatResearchUnlockedInAnyColony applies the same fallback before calling here, so
        // for that path the key arrives already resolved.
        String keyToUse = (researchKey == null || researchKey.isBlank())
            ? MageIntegrationConfig.COMBAT_RESEARCH_ID.get()
            : researchKey;
        ResourceLocation researchId = ResourceLocation.tryParse(keyToUse);
        if (researchId == null) {
            LOGGER.debug("Invalid research id '{}'", keyToUse);
            return false;
        }

        try {
            Method getResearchManager = colony.getClass().getMethod("getResearchManager");
            Object researchManager = getResearchManager.invoke(colony);
            if (researchManager == null) {
                return false;
            }

            Method getResearchTree = researchManager.getClass().getMethod("getResearchTree");
            Object researchTree = getResearchTree.invoke(researchManager);
            if (researchTree == null) {
                return false;
            }

            Method hasCompletedResearch = researchTree.getClass().getMethod("hasCompletedResearch", ResourceLocation.class);
            Object result = hasCompletedResearch.invoke(researchTree, researchId);
            // Only a Boolean true counts; a null result or a non-Boolean return type is treated as
            // not unlocked.
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable t) {
            LOGGER.debug("MineColonies research check failed for '{}': {}", keyToUse, t.getMessage());
            return false;
        }
    }

    /**
     * Stops at the first colony whose research tree reports the research completed. An empty
     * colony collection, or a result that is not Iterable, gives false.
     */
    public static boolean isCombatResearchUnlockedInAnyColony(String researchKey) {
        String keyToUse = (researchKey == null || researchKey.isBlank())
            ? MageIntegrationConfig.COMBAT_RESEARCH_ID.get()
            : researchKey;

        try {
            Class<?> apiClass = Class.forName("com.minecolonies.api.IMinecoloniesAPI");
            Object api = apiClass.getMethod("getInstance").invoke(null);
            Object colonyManager = apiClass.getMethod("getColonyManager").invoke(api);
            if (colonyManager == null) {
                return false;
            }

            Method getAllColonies = colonyManager.getClass().getMethod("getAllColonies");
            Object allColonies = getAllColonies.invoke(colonyManager);
            if (!(allColonies instanceof Iterable<?>)) {
                return false;
            }

            // Failures inside a single colony are caught in isCombatResearchUnlockedInColony and
            // read as false, so one bad colony does not stop the scan of the others.
            for (Object colony : (Iterable<?>) allColonies) {
                if (isCombatResearchUnlockedInColony(colony, keyToUse)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            LOGGER.debug("MineColonies global research check failed for '{}': {}", keyToUse, t.getMessage());
            return false;
        }
    }

    /**
     * Returns -1 separately for no colony, an unparsable id, a null building manager, no match at
     * any probed level, or a reflective failure.
     */
    private static int getBuildingLevel(Level level, BlockPos nearPos, String buildingId) {
        Object colony = getClosestColony(level, nearPos);
        if (colony == null) {
            return -1;
        }

        ResourceLocation buildingKey = ResourceLocation.tryParse(buildingId);
        if (buildingKey == null) {
            LOGGER.debug("Invalid building id '{}'", buildingId);
            return -1;
        }

        try {
            Method getCommonBuildingManager = colony.getClass().getMethod("getCommonBuildingManager");
            Object buildingManager = getCommonBuildingManager.invoke(colony);
            if (buildingManager == null) {
                return -1;
            }

            // The method is resolved once, outside the probing loop, and reused for every level.
            Method hasBuilding = buildingManager.getClass().getMethod("hasBuilding", ResourceLocation.class, int.class, boolean.class);
            // Probes from 20 downward, and the first level reporting true is the answer. A
            // building at level 3 costs 18 calls (20 through 3) and returns 3. A missing building
            // costs all 20 calls and returns -1, and levels above 20 are never probed.
            for (int levelToTest = 20; levelToTest >= 1; levelToTest--) {
                Object found = hasBuilding.invoke(buildingManager, buildingKey, levelToTest, false);
                if (found instanceof Boolean && (Boolean) found) {
                    return levelToTest;
                }
            }

            return -1;
        } catch (Throwable t) {
            LOGGER.debug("MineColonies building level lookup failed for '{}': {}", buildingId, t.getMessage());
            return -1;
        }
    }

    /**
     * Checks if an entity is in a MineColonies building's hostile list.
     *
     * Returns true if the entity should be treated as hostile for the building's workers.
     * Returns false if the entity is not in the building's hostile list.
     * Returns null if the check cannot be performed (no colony, lookup failed, etc.).
     *
     * @param mage the mage entity
     * @param targetClassName class name of the target, matched case-insensitively against the hostile entries
     * @return true if in hostile list, false if not, null if unable to check
     */
    public static Boolean isEntityInBuildingHostilesList(LivingEntity mage, String targetClassName) {
        // Returns null rather than false for unusable input, so callers can tell "cannot decide"
        // apart from "not hostile".
        if (mage == null || targetClassName == null || targetClassName.isBlank()) {
            return null;
        }

        try {
            // Get the colony closest to the mage
            Object colony = getClosestColony(mage.level(), mage.blockPosition());
            if (colony == null) {
                return null;  // No colony = unable to check
            }

            // Get the building manager from the colony
            Method getCommonBuildingManager = colony.getClass().getMethod("getCommonBuildingManager");
            Object buildingManager = getCommonBuildingManager.invoke(colony);
            if (buildingManager == null) {
                return null;  // No building manager = unable to check
            }

            // Find buildings near the mage and check if any have the target in hostiles list
            // We'll search within a reasonable radius (50 blocks)
            Method getBuildingsAroundPos = buildingManager.getClass().getMethod("getBuildingsAroundPos", BlockPos.class, int.class);
            if (getBuildingsAroundPos == null) {
                return null;  // Method not found
            }

            // Searches around the mage's own block position with a radius argument of 50.
            Object nearbyBuildingsObj = getBuildingsAroundPos.invoke(buildingManager, mage.blockPosition(), 50);
            if (!(nearbyBuildingsObj instanceof Collection)) {
                return null;
            }

            Collection<?> nearbyBuildings = (Collection<?>) nearbyBuildingsObj;

            // Null entries in the building collection are skipped rather than aborting the scan.
            for (Object building : nearbyBuildings) {
                if (building == null) {
                    continue;
                }

                // Try to get hostiles list from building's GuardBuildingModule using deep reflection
                Object hostilesList = getHostilesFromBuilding(building);

                // Only the first building that yields a hostiles collection decides the answer.
                // Both a match and a miss return immediately, and later buildings are not
                // consulted.
                if (hostilesList instanceof Collection) {
                    // Check if any hostile in the list matches our target class
                    for (Object hostile : (Collection<?>) hostilesList) {
                        // Matching is a two-way lowercase substring test on each entry's string
                        // form. For example, entry "zombie" against target "ZombieVillager"
                        // matches, because "zombievillager" contains "zombie".
                        String hostileStr = String.valueOf(hostile).toLowerCase();
                        String targetLower = targetClassName.toLowerCase();
                        if (hostileStr.contains(targetLower) || targetLower.contains(hostileStr)) {
                            LOGGER.debug("[BUILDING-HOSTILE-CONFIG] Entity {} is in building hostile list", targetClassName);
                            return true;
                        }
                    }
                    LOGGER.debug("[BUILDING-HOSTILE-CONFIG] Entity {} NOT in building hostile list", targetClassName);
                    return false;
                }
            }

            // No nearby building provided a hostiles list
            return null;
        } catch (Throwable t) {
            LOGGER.debug("MineColonies hostile list lookup failed: {}", t.getMessage());
            return null;
        }
    }

    /**
     * Helper method to extract hostiles list from a building's guard module using deep reflection.
     */
    private static Object getHostilesFromBuilding(Object building) {
        if (building == null) {
            return null;
        }

        try {
            // Get all modules from the building
            Method getModules = building.getClass().getMethod("getModules");
            Object modulesObj = getModules.invoke(building);

            if (!(modulesObj instanceof Collection)) {
                return null;
            }

            Collection<?> modules = (Collection<?>) modulesObj;

            for (Object module : modules) {
                if (module == null) {
                    continue;
                }

                // Check if this is a GuardBuildingModule by class name
                String moduleName = module.getClass().getSimpleName();
                // Modules are picked by simple class name containing "GuardBuildingModule", so any
                // module class whose simple name includes that text qualifies and all others are
                // skipped.
                if (!moduleName.contains("GuardBuildingModule")) {
                    continue;
                }

                // Try to get task settings from the guard module:
                // getTaskSettings(), getSettings(), then the taskSettings or settings field
                Object settings = invokeNoArgReflection(module, "getTaskSettings");
                if (settings == null) {
                    settings = invokeNoArgReflection(module, "getSettings");
                }
                if (settings == null) {
                    settings = getFieldValueReflection(module, "taskSettings");
                }
                if (settings == null) {
                    settings = getFieldValueReflection(module, "settings");
                }

                if (settings != null) {
                    // Try to get hostiles from the settings object using deep reflection
                    Object hostiles = extractHostilesFromSettings(settings);
                    // A guard module whose settings hold no suitable collection does not end the
                    // search; the loop moves on to the next module.
                    if (hostiles != null) {
                        return hostiles;
                    }
                }
            }

            return null;
        } catch (Throwable t) {
            LOGGER.debug("Failed to extract hostiles from building: {}", t.getMessage());
            return null;
        }
    }

    /**
     * Attempts to find and extract hostiles list from any task settings object.
     * Returns the first collection field whose name suggests hostiles, targets, enemies or entities.
     */
    private static Object extractHostilesFromSettings(Object settings) {
        if (settings == null) {
            return null;
        }

        try {
            // Try to find a field named "hostiles" or similar via reflection
            List<Field> allFields = getAllFieldsDeep(settings.getClass());

            for (Field field : allFields) {
                String fieldName = field.getName().toLowerCase();
                if (fieldName.contains("hostile") || fieldName.contains("target") ||
                    fieldName.contains("enemy") || fieldName.contains("entities")) {
                    // The single catch wraps the whole loop, so if setAccessible or get throws for
                    // one field, the remaining fields are not examined and the method returns
                    // null.
                    field.setAccessible(true);
                    Object value = field.get(settings);
                    if (value instanceof Collection) {
                        return value;
                    }
                }
            }

            return null;
        } catch (Throwable t) {
            LOGGER.debug("Failed to extract hostiles from settings: {}", t.getMessage());
            return null;
        }
    }

    /**
     * Returns null for a missing method, a failed invocation, or a genuine null result, and
     * callers cannot tell these cases apart.
     */
    private static Object invokeNoArgReflection(Object target, String methodName) {
        try {
            Method m = findNoArgMethodDeep(target.getClass(), methodName);
            if (m == null) {
                return null;
            }
            // setAccessible lets non-public methods found by the deep search be invoked; if it is
            // refused, the catch below turns that into null.
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Mirrors invokeNoArgReflection for fields: a missing field, a failed read and a null value
     * all come back as null.
     */
    private static Object getFieldValueReflection(Object target, String fieldName) {
        try {
            Field f = findFieldDeep(target.getClass(), fieldName);
            if (f == null) {
                return null;
            }
            f.setAccessible(true);
            return f.get(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The walk stops before Object, and only superclasses are visited, so fields declared in
     * interfaces are not collected.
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
     * For each class, a declared method of any visibility is tried first, then a public method
     * from getMethod, which also sees inherited public and interface methods. The walk moves to
     * the superclass when both fail, and returns null once it reaches Object.
     */
    private static Method findNoArgMethodDeep(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            try {
                return current.getDeclaredMethod(name);
            } catch (Throwable ignored) {
                try {
                    return current.getMethod(name);
                } catch (Throwable ignored2) {
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Uses the same search order as findNoArgMethodDeep, applied to fields: the declared field
     * first, then a public field via getField, walking up the superclasses until Object.
     */
    private static Field findFieldDeep(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            try {
                return current.getDeclaredField(name);
            } catch (Throwable ignored) {
                try {
                    return current.getField(name);
                } catch (Throwable ignored2) {
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }
}
