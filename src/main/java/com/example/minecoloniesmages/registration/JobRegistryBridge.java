package com.example.minecoloniesmages.registration;

import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Hands the mage job's registry holder from the job initializer mixin, which registers it, to the
 * guard type and to the mage job restore, which read it. Null until the mixin has run.
 */
public final class JobRegistryBridge {
    /**
     * The field is volatile so that a holder written on one thread is seen by readers on other
     * threads without locking.
     */
    private static volatile DeferredHolder<?, ?> mageJobRegistryObject;

    private JobRegistryBridge() {}

    public static void setMageJobRegistryObject(DeferredHolder<?, ?> registryObject) {
        mageJobRegistryObject = registryObject;
    }

    /**
     * Returned as Object and may be null; callers cast it back to DeferredHolder.
     */
    public static Object getMageJobRegistryObject() {
        return mageJobRegistryObject;
    }
}
