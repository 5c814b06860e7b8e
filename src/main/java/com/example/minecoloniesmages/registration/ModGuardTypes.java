/*
 * Registers a mage guard type in MineColonies' minecolonies:guardtypes registry under the
 * minecoloniesmages namespace, building it entirely through reflection on GuardType$Builder. The
 * builder is linked to a mage job holder. That holder is looked up first in JobRegistryBridge,
 * which the mixin fills, then in a ModJobs.mage field, then by scanning ModJobs.jobs. The job
 * entry is handed over as a Supplier, so get() on the holder runs only when the guard type asks
 * for it. Every failure is logged and yields a null registry value.
 */
package com.example.minecoloniesmages.registration;

import com.example.minecoloniesmages.job.JobMage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ModGuardTypes {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final ResourceLocation REGISTRY_KEY = ResourceLocation.fromNamespaceAndPath("minecolonies", "guardtypes");

    /**
     * Raw types are used because the guard type class is reached only through reflection.
     */
    public static final DeferredRegister GUARD_TYPES = DeferredRegister.create(REGISTRY_KEY, "minecoloniesmages");

    // Register a Mage guard by reflectively calling GuardType.Builder so we don't hard depend on compile symbols
    public static final DeferredHolder MAGE = GUARD_TYPES.register("mage", ModGuardTypes::createMageGuardType);

    private ModGuardTypes() {}

    public static void register(IEventBus modEventBus) {
        GUARD_TYPES.register(modEventBus);
    }

    private static Object createMageGuardType() {
        try {
            Class<?> modJobsClass = Class.forName("com.minecolonies.api.colony.jobs.ModJobs");

            // Resolve the compatible JobEntry-like holder from either:
            // 1) our deferred custom registration (when bridged), or
            // 2) the ModJobs field (when present), or
            // 3) ModJobs list scan as a fallback.
            Object jobRegistryObject = findJobRegistryObject(modJobsClass, "mage");
            if (jobRegistryObject == null) {
                throw new IllegalStateException("Could not resolve a compatible MineColonies job entry for mage guard type");
            }

            // Build a Supplier to satisfy GuardType.Builder.setJobEntry(...)
            Method getMethod = jobRegistryObject.getClass().getMethod("get");
            Supplier<Object> jobEntrySupplier = () -> {
                try {
                    return getMethod.invoke(jobRegistryObject);
                } catch (Throwable e) {
                    // Reflection failures become unchecked exceptions because Supplier.get cannot
                    // throw checked ones.
                    throw new RuntimeException(e);
                }
            };

            Class<?> builderClass = Class.forName("com.minecolonies.api.colony.guardtype.GuardType$Builder");
            Object builder = builderClass.getConstructor().newInstance();

            Class<?> skillClass = Class.forName("com.minecolonies.api.entity.citizen.Skill");
            @SuppressWarnings({"unchecked", "rawtypes"})
            Class<? extends Enum> enumSkillClass = skillClass.asSubclass(Enum.class);
            // valueOf throws IllegalArgumentException if the Skill enum lacks Mana or Focus, and
            // the outer catch then returns null.
            Object mana = Enum.valueOf(enumSkillClass, "Mana");
            Object focus = Enum.valueOf(enumSkillClass, "Focus");

            // The builder setters are each matched by exact name and parameter type; if any one is
            // missing, the whole creation fails.
            builderClass.getMethod("setJobTranslationKey", String.class).invoke(builder, "mage");
            builderClass.getMethod("setButtonTranslationKey", String.class).invoke(builder, "mage");
            builderClass.getMethod("setPrimarySkill", skillClass).invoke(builder, mana);
            builderClass.getMethod("setSecondarySkill", skillClass).invoke(builder, focus);
            builderClass.getMethod("setWorkerSoundName", String.class).invoke(builder, "mage");
            builderClass.getMethod("setJobEntry", Supplier.class).invoke(builder, jobEntrySupplier);
            builderClass.getMethod("setRegistryName", ResourceLocation.class).invoke(builder, ResourceLocation.fromNamespaceAndPath("minecoloniesmages", "mage"));
            builderClass.getMethod("setClazz", Class.class).invoke(builder, JobMage.class);

            // Apply the mage research prerequisite if the GuardType Builder exposes a setter for it.
            trySetMageResearchRequirement(builderClass, builder);

            // Research setup comes before createGuardType, since the requirement has to be on the
            // builder before it builds.
            Object mageGuardType = builderClass.getMethod("createGuardType").invoke(builder);
            LOGGER.info("Registered custom mage GuardType with JobMage runtime class");
            return mageGuardType;
        } catch (Throwable throwable) {
            LOGGER.error("Failed to create mage guard type", throwable);
            return null;
        }
    }

    /**
     * Returns the holder itself, not the unwrapped entry, because the caller invokes get() on it
     * later. Fields whose value is null, or that cannot be read, are skipped.
     */
    private static Object findJobRegistryObject(Class<?> modJobsClass, String... fieldNames) {
        // First: prefer the deferred registration instance when available.
        // This avoids being stuck on null core-field initialization ordering.
        Object bridgeValue = JobRegistryBridge.getMageJobRegistryObject();
        if (bridgeValue != null) {
            return bridgeValue;
        }

        for (String fieldName : fieldNames) {
            try {
                Field field = modJobsClass.getDeclaredField(fieldName);
                field.setAccessible(true);
                Object value = field.get(null);
                if (value == null) {
                    continue;
                }
                return value;
            } catch (Throwable ignored) {
                // ignore and keep trying
            }
        }

        // Then: search ModJobs.jobs list for something that looks like mage.
        try {
            Field jobsField = modJobsClass.getDeclaredField("jobs");
            jobsField.setAccessible(true);
            Object jobsValue = jobsField.get(null);
            if (!(jobsValue instanceof List<?> jobsList)) {
                return null;
            }

            // A list entry matches if either its getId() or its nested get().getRegistryName()
            // contains ":mage", e.g. minecolonies:mage; the list entry itself is returned.
            for (Object entry : jobsList) {
                if (entry == null) {
                    continue;
                }

                try {
                    // Some entries may be direct objects with getId()
                    Method getId = entry.getClass().getMethod("getId");
                    Object id = getId.invoke(entry);
                    if (id != null && id.toString().toLowerCase().contains(":mage")) {
                        return entry;
                    }
                } catch (Throwable ignoredId) {
                }

                try {
                    // Some entries could be JobRegistryObject-like wrappers with nested JobEntry
                    Method getMethod = entry.getClass().getMethod("get");
                    Object jobEntry = getMethod.invoke(entry);
                    if (jobEntry == null) {
                        continue;
                    }
                    Method getRegistryName = jobEntry.getClass().getMethod("getRegistryName");
                    Object registryName = getRegistryName.invoke(jobEntry);
                    if (registryName != null && registryName.toString().toLowerCase().contains(":mage")) {
                        return entry;
                    }
                } catch (Throwable ignoredEntry) {
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries each candidate name in order, first with a String parameter and then with a boolean,
     * and invokes only the first setter found. If none exists, or an invocation fails, this is
     * logged at debug level and the guard type is still created without a research requirement.
     */
    private static void trySetMageResearchRequirement(Class<?> builderClass, Object builder) {
        try {
            // Try several possible setter names the GuardType Builder might expose
            String[] possibleMethodNames = {"setMageResearchRequired", "setResearchRequired", "setResearchKey", "setRequiresResearch"};
            
            for (String methodName : possibleMethodNames) {
                try {
                    Method method = findMethod(builderClass, methodName, String.class);
                    if (method != null) {
                        method.invoke(builder, "combat_mage_troops");
                        LOGGER.info("Mage GuardType research requirement set via {}", methodName);
                        return;
                    }
                } catch (Throwable ignored) { }
                
                // Try boolean variant
                try {
                    Method method = findMethod(builderClass, methodName, boolean.class);
                    if (method != null) {
                        method.invoke(builder, true);
                        LOGGER.info("Mage GuardType research requirement set via {} (boolean)", methodName);
                        return;
                    }
                } catch (Throwable ignored) { }
            }
            
            LOGGER.debug("No research requirement setter found on GuardType Builder (non-critical)");
        } catch (Throwable t) {
            LOGGER.debug("Failed to set mage research requirement: {}", t.getMessage());
        }
    }

    /**
     * Only public methods, inherited ones included, are found; null replaces the exception so
     * callers can just test for absence.
     */
    private static Method findMethod(Class<?> clazz, String methodName, Class<?>... paramTypes) {
        try {
            return clazz.getMethod(methodName, paramTypes);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
