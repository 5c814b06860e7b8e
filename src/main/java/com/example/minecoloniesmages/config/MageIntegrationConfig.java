/*
 * Declares the common config spec as one section: three feature flags, two string ids and three
 * bounded integers. The static initializer defines every entry in order and then builds
 * `COMMON_SPEC`. Callers read the public value holders through `get()` once the spec is registered
 * and loaded.
 */
package com.example.minecoloniesmages.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public class MageIntegrationConfig {
    /**
     * Entries added to `BUILDER` after `build()` would not be part of `COMMON_SPEC`.
     */
    public static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec COMMON_SPEC;

    public static ModConfigSpec.BooleanValue ENABLE_NATIVE_MINECOLONIES_FLOW;
    public static ModConfigSpec.BooleanValue REQUIRE_COMBAT_RESEARCH_FOR_MAGE_TROOPS;
    public static ModConfigSpec.BooleanValue REQUIRE_MAGE_PROGRESSION_ANCHOR_FOR_SPELL_TEACHING;
    public static ModConfigSpec.ConfigValue<String> MAGE_PROGRESSION_ANCHOR_BUILDING_ID;
    public static ModConfigSpec.ConfigValue<String> COMBAT_RESEARCH_ID;

    public static ModConfigSpec.IntValue DEFAULT_MAX_TIER_WITHOUT_UPGRADES;
    public static ModConfigSpec.IntValue HOUSE_LEVEL_FOR_TIER_2;
    public static ModConfigSpec.IntValue HOUSE_LEVEL_FOR_TIER_3;

    static {
        // `push` and `pop` nest every entry under this section name in the config file.
        BUILDER.push("Mage Native Integration");

        ENABLE_NATIVE_MINECOLONIES_FLOW = BUILDER
                .comment("Use MineColonies native progression/building/command flows whenever possible")
                .define("enableNativeMinecoloniesFlow", true);

        REQUIRE_COMBAT_RESEARCH_FOR_MAGE_TROOPS = BUILDER
                .comment("Mage recruit unlock depends on completing the Mage Troops combat research")
                .define("requireCombatResearchForMageTroops", true);

        REQUIRE_MAGE_PROGRESSION_ANCHOR_FOR_SPELL_TEACHING = BUILDER
                .comment("Spells can only be taught when the colony has the mage recruit progression requirements met")
                .define("requireMageProgressionAnchorForSpellTeaching", true);

        // The default is the Barracks id. The mod class and the status command both pass this
        // string to the adapter to resolve an effective building id.
        MAGE_PROGRESSION_ANCHOR_BUILDING_ID = BUILDER
                .comment("Native military building id used as mage progression anchor (defaults to MineColonies Barracks)")
                .define("mageProgressionAnchorBuildingId", "minecolonies:barracks");

        COMBAT_RESEARCH_ID = BUILDER
                .comment("Research id used as native unlock gate for mage flow")
                .define("combatResearchId", "minecolonies:combat/magetroops");

        // The default is 1 and the allowed range is 1 to 10, so a stored 0 or 11 is outside the
        // spec's range.
        DEFAULT_MAX_TIER_WITHOUT_UPGRADES = BUILDER
                .comment("Fallback max spell tier before mage progression is applied")
                .defineInRange("defaultMaxTierWithoutUpgrades", 1, 1, 10);

        // With the defaults, tier 2 needs level 2 and tier 3 needs level 4. Each is bounded
        // independently to the range 1 to 20.
        HOUSE_LEVEL_FOR_TIER_2 = BUILDER
                .comment("Required mage progression level to allow tier 2 spells")
                .defineInRange("houseLevelForTier2", 2, 1, 20);

        HOUSE_LEVEL_FOR_TIER_3 = BUILDER
                .comment("Required mage progression level to allow tier 3 spells")
                .defineInRange("houseLevelForTier3", 4, 1, 20);

        BUILDER.pop();
        // `build()` has to come after `pop()` closes the section. `COMMON_SPEC` is final, so this
        // is its only assignment.
        COMMON_SPEC = BUILDER.build();
    }
}
