/*
 * Holds the minecoloniesmages:mage resource location as a shared constant; the class is never
 * instantiated.
 */
package com.example.minecoloniesmages.registration;

import net.minecraft.resources.ResourceLocation;

public final class MageModelTypes {
    public static final ResourceLocation MAGE_ID = ResourceLocation.fromNamespaceAndPath("minecoloniesmages", "mage");
    private MageModelTypes() {}
}
