/*
 * Adds a mage job entry to MineColonies' job initializer as soon as that class finishes static
 * initialization. injectMageJob builds a JobEntry that reuses the job view producer of an existing
 * template entry and pairs it with a JobMage producer. It registers that entry as "mage" through
 * the initializer's own private register method and DEFERRED_REGISTER. The returned holder goes to
 * JobRegistryBridge, where ModGuardTypes looks first. Each reflective step catches its own
 * failures, so a failed lookup is logged and the job is left unregistered.
 */
package com.example.minecoloniesmages.mixin;

import com.example.minecoloniesmages.job.JobMage;
import com.example.minecoloniesmages.registration.JobRegistryBridge;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.jobs.IJob;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The target is named as a string, so no compile-time reference to the implementation class is
 * needed.
 */
@Mixin(targets = "com.minecolonies.apiimp.initializer.ModJobsInitializer")
/**
 * Early job-registry compatibility shim:
 * - Injects a real mage JobEntry into ModJobsInitializer
 * - Wires the minecolonies:mage registry id to the custom JobMage class
 */
public abstract class ModJobsInitializerMixin {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Injecting at the TAIL of <clinit> means the target's static fields, including
     * DEFERRED_REGISTER, are already assigned when they are read below.
     */
    @Inject(method = "<clinit>", at = @At("TAIL"), remap = false)
    private static void injectMageJob(CallbackInfo ci) {
        // Throwable is caught because an exception escaping a static initializer would make the
        // target class fail to load.
        try {
            Object mageJobEntry = createMageJobEntry();
            // A null entry means createMageJobEntry has already logged the cause.
            if (mageJobEntry == null) {
                LOGGER.error("[MAGES-MIXIN] Skipping ModJobs.mage registration because mage JobEntry could not be created");
                return;
            }

            Class<?> initializerClass = Class.forName("com.minecolonies.apiimp.initializer.ModJobsInitializer");
            Field deferredRegisterField = initializerClass.getDeclaredField("DEFERRED_REGISTER");
            deferredRegisterField.setAccessible(true);
            // The field is static, so get is called with a null receiver.
            DeferredRegister<?> deferredRegister = (DeferredRegister<?>) deferredRegisterField.get(null);

            // register is matched by its exact parameter types (DeferredRegister, String,
            // Supplier); any other signature throws NoSuchMethodException, which the outer catch
            // logs.
            Method registerMethod = initializerClass.getDeclaredMethod(
                "register",
                DeferredRegister.class,
                String.class,
                Supplier.class
            );
            registerMethod.setAccessible(true);

            // The supplier hands back the same prebuilt entry on every call instead of building a
            // new one.
            DeferredHolder<?, ?> mageRegistryObject = (DeferredHolder<?, ?>) registerMethod.invoke(
                null,
                deferredRegister,
                "mage",
                (Supplier<Object>) () -> mageJobEntry
            );

            // ModGuardTypes.findJobRegistryObject reads this holder back before trying any ModJobs
            // field.
            JobRegistryBridge.setMageJobRegistryObject(mageRegistryObject);
            LOGGER.info("[MAGES-MIXIN] Registered ModJobs.mage with JobMage producer");
        } catch (Throwable t) {
            LOGGER.error("[MAGES-MIXIN] Failed to register ModJobs.mage", t);
        }
    }

    /**
     * Returns null after logging on any failure, including the case where no template is found;
     * the entry is named minecolonies:mage, in MineColonies' own namespace.
     */
    private static Object createMageJobEntry() {
        try {
            Object templateJobEntry = resolveTemplateJobEntry();
            if (templateJobEntry == null) {
                throw new IllegalStateException("Unable to resolve any template JobEntry for mage registration");
            }

            // Reuse the template's job view producer and pair it with our JobMage
            // constructor (Function<ICitizenData, IJob<?>>).
            Object jobViewProducer = extractSupplierLikeValue(templateJobEntry);
            if (jobViewProducer == null) {
                throw new IllegalStateException("Unable to resolve template job view producer");
            }

            Class<?> jobEntryClass = Class.forName("com.minecolonies.api.colony.jobs.registry.JobEntry");
            // The (Function, Supplier, ResourceLocation) constructor is made accessible because it
            // is reached only by reflection.
            Constructor<?> ctor = jobEntryClass.getDeclaredConstructor(
                Function.class,
                Supplier.class,
                ResourceLocation.class
            );
            ctor.setAccessible(true);

            // The method reference needs a JobMage constructor that takes ICitizenData; each call
            // produces a new JobMage.
            Function<ICitizenData, IJob<?>> mageProducer = JobMage::new;
            return ctor.newInstance(
                mageProducer,
                jobViewProducer,
                ResourceLocation.fromNamespaceAndPath("minecolonies", "mage")
            );
        } catch (Throwable t) {
            LOGGER.error("[MAGES-MIXIN] Failed to create mage JobEntry", t);
            return null;
        }
    }

    private static Object resolveTemplateJobEntry() {
        // Prefer known core job fields if present as direct JobEntry or registry wrappers.
        Object fromArcher = tryResolveFromModJobsRegistryObject("archer");
        if (fromArcher != null) {
            return fromArcher;
        }

        // Fallback: scan ModJobs.jobs list and pick any JobEntry-like object.
        Object fromJobsList = tryResolveFromJobsList();
        if (fromJobsList != null) {
            return fromJobsList;
        }

        // Deep fallback: scan ModJobsInitializer lambdas for direct JobEntry producers.
        Object fromInitializerLambdas = tryResolveFromInitializerStaticLambdas();
        if (fromInitializerLambdas != null) {
            return fromInitializerLambdas;
        }

        // Reaching here makes createMageJobEntry throw IllegalStateException, which it turns into
        // a null entry.
        return null;
    }

    /**
     * The field value may be a bare entry or a holder, and tryGetRegistryObjectValue handles both;
     * a missing field or any other reflection failure gives null.
     */
    private static Object tryResolveFromModJobsRegistryObject(String fieldName) {
        try {
            Class<?> modJobsClass = Class.forName("com.minecolonies.api.colony.jobs.ModJobs");
            Field field = modJobsClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object registryObject = field.get(null);
            return tryGetRegistryObjectValue(registryObject);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object tryResolveFromJobsList() {
        try {
            Class<?> modJobsClass = Class.forName("com.minecolonies.api.colony.jobs.ModJobs");
            Field jobsField = modJobsClass.getDeclaredField("jobs");
            jobsField.setAccessible(true);
            Object jobsObj = jobsField.get(null);
            if (!(jobsObj instanceof List<?> jobs)) {
                return null;
            }

            // Example: with farmer, knight and archer entries, fallback stays farmer, knight
            // scores 50 and archer 100, so archer is returned. If every score is 0, the first
            // unwrapped entry (farmer) is returned.
            Object fallback = null;
            Object best = null;
            int bestScore = Integer.MIN_VALUE;
            for (Object entry : jobs) {
                Object value = tryGetRegistryObjectValue(entry);
                if (value == null) {
                    continue;
                }
                if (fallback == null) {
                    fallback = value;
                }

                // Prefer entries that look closest to ranger/knight-like runtime behavior.
                int score = scoreTemplatePreference(value);
                if (score > bestScore) {
                    bestScore = score;
                    best = value;
                }
            }

            // bestScore must be positive, so an entry that only scored 0 never beats the
            // first-seen fallback.
            if (best != null && bestScore > 0) {
                return best;
            }
            return fallback;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Method names starting with "lambda$static$" are the ones javac gives to lambdas written in a
     * static initializer. Each matching method is invoked, so each call builds a new entry.
     * Because the try encloses the loop, an exception from any one invocation ends the whole scan
     * with null.
     */
    private static Object tryResolveFromInitializerStaticLambdas() {
        try {
            Class<?> initializerClass = Class.forName("com.minecolonies.apiimp.initializer.ModJobsInitializer");
            Class<?> jobEntryClass = Class.forName("com.minecolonies.api.colony.jobs.registry.JobEntry");

            Object fallback = null;
            Object best = null;
            int bestScore = Integer.MIN_VALUE;
            for (Method method : initializerClass.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers())) continue;
                if (method.getParameterCount() != 0) continue;
                if (!jobEntryClass.isAssignableFrom(method.getReturnType())) continue;
                if (!method.getName().startsWith("lambda$static$")) continue;

                method.setAccessible(true);
                Object value = method.invoke(null);
                if (value == null) continue;
                if (fallback == null) fallback = value;

                int score = scoreTemplatePreference(value);
                if (score > bestScore) {
                    bestScore = score;
                    best = value;
                }
            }

            if (best != null && bestScore > 0) {
                return best;
            }
            return fallback;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Matches on the lower-cased registry name. A name containing ":archer" or ":ranger" scores
     * 100, one containing ":knight" scores 50, and any other name or a missing name scores 0. Null
     * input or an exception scores Integer.MIN_VALUE. Example: minecolonies:knight gives 50.
     */
    private static int scoreTemplatePreference(Object jobEntry) {
        if (jobEntry == null) return Integer.MIN_VALUE;
        try {
            Object registryName = extractRegistryName(jobEntry);
            if (registryName == null) return 0;
            String id = registryName.toString().toLowerCase(Locale.ROOT);

            // Highest preference: ranger-like/archer-like combat behavior.
            if (id.contains(":archer") || id.contains(":ranger")) return 100;
            // Secondary preference: knight/guard-like behavior.
            if (id.contains(":knight")) return 50;
            return 0;
        } catch (Throwable ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included; a missing method or a failing
     * call propagates as an exception.
     */
    private static Object invokeNoArg(Object target, String methodName) throws Exception {
        Method method = target.getClass().getMethod(methodName);
        return method.invoke(target);
    }

    /**
     * Returns the object itself if it already looks like an entry, otherwise the value of its
     * no-arg get(), or null.
     */
    private static Object tryGetRegistryObjectValue(Object registryObject) {
        if (registryObject == null) {
            return null;
        }

        // This is a substring test on the runtime class name, so any class whose name contains
        // JobEntry is taken as already unwrapped.
        if (registryObject.getClass().getName().contains("JobEntry")) {
            return registryObject;
        }

        // A null result from get() or a failing get() both fall through to the isPresent check.
        Object value = invokeNoArgIfExists(registryObject, "get");
        if (value != null) {
            return value;
        }

        // Keep compatibility with upstream registry wrappers that expose no-arg accessors.
        try {
            // If isPresent reports false, the result is null. If isPresent is missing or reports
            // true, get() is tried once more and its result, possibly null, is returned.
            Method isPresentMethod = registryObject.getClass().getMethod("isPresent");
            Object present = isPresentMethod.invoke(registryObject);
            if (present instanceof Boolean b && !b) {
                return null;
            }
        } catch (NoSuchMethodException ignored) {
            // Some registry wrappers may not implement isPresent().
        } catch (Throwable ignored) {
            return null;
        }

        return invokeNoArgIfExists(registryObject, "get");
    }

    /**
     * Tries a public getRegistryName() first, then falls back to scanning fields.
     */
    private static Object extractRegistryName(Object jobEntry) {
        Object byMethod = invokeNoArgIfExists(jobEntry, "getRegistryName");
        if (byMethod != null) {
            return byMethod;
        }

        try {
            // getDeclaredFields covers only the runtime class, not its superclasses; the first
            // non-null ResourceLocation instance field is returned.
            for (Field field : jobEntry.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                if (ResourceLocation.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Object value = field.get(jobEntry);
                    if (value != null) return value;
                }
            }
        } catch (Throwable ignored) {
            return null;
        }
        return null;
    }

    /**
     * Every failure becomes null, whether the method is missing or throws, so callers cannot tell
     * that apart from a method that returned null.
     */
    private static Object invokeNoArgIfExists(Object target, String methodName) {
        try {
            return invokeNoArg(target, methodName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Looks in three stages: public no-arg methods returning a Supplier, then declared instance
     * methods of that kind, then Supplier-typed instance fields. The first match in reflection
     * order wins, and that order is not specified by the JDK. Exceptions from an invoked method
     * propagate to the caller.
     */
    private static Object extractSupplierLikeValue(Object jobEntry) throws Exception {
        // Prefer public accessor-style methods first where possible.
        Method[] methods = jobEntry.getClass().getMethods();
        for (Method method : methods) {
            if (method.getParameterCount() == 0 && Supplier.class.isAssignableFrom(method.getReturnType())) {
                return method.invoke(jobEntry);
            }
        }

        // Otherwise inspect declared (including non-public) instance methods.
        Method[] declaredMethods = jobEntry.getClass().getDeclaredMethods();
        for (Method method : declaredMethods) {
            if (method.getParameterCount() == 0
                && !Modifier.isStatic(method.getModifiers())
                && Supplier.class.isAssignableFrom(method.getReturnType())) {
                method.setAccessible(true);
                return method.invoke(jobEntry);
            }
        }

        Field[] declaredFields = jobEntry.getClass().getDeclaredFields();
        List<Field> supplierFields = new ArrayList<>();
        for (Field field : declaredFields) {
            if (!Modifier.isStatic(field.getModifiers()) && Supplier.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                supplierFields.add(field);
            }
        }

        if (supplierFields.isEmpty()) {
            return null;
        }
        // Favor view-like field names when multiple suppliers exist.
        return chooseFieldValue(supplierFields, jobEntry, "view");
    }

    /**
     * The list must be non-empty, which the caller checks; otherwise get(0) throws. The hint is
     * matched case-insensitively as a substring. Example: fields jobProducer and viewProducer with
     * hint "view" select viewProducer, and with no match the first field is used.
     */
    private static Object chooseFieldValue(List<Field> fields, Object instance, String preferredNameHint) throws IllegalAccessException {
        Field preferred = null;
        String hint = preferredNameHint.toLowerCase(Locale.ROOT);
        for (Field field : fields) {
            if (field.getName().toLowerCase(Locale.ROOT).contains(hint)) {
                preferred = field;
                break;
            }
        }

        Field selected = preferred != null ? preferred : fields.get(0);
        return selected.get(instance);
    }
}
