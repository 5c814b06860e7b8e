/*
 * Adds the `/minecoloniesmages` command with `status` and `howto` subcommands, gated at permission
 * level 2. `status` queries the same adapter values that the mod logs at common setup and sends
 * each one as a chat line. When a player runs it, `status` adds the colony mage level and combat
 * research state for that player's position. `howto` prints fixed instructions, and both handlers
 * return 1.
 */
package com.example.minecoloniesmages.command;

import com.example.minecoloniesmages.config.MageIntegrationConfig;
import com.example.minecoloniesmages.integration.MinecoloniesNativeAdapter;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class MageIntegrationCommand {

    private MageIntegrationCommand() {
    }

    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        // The `requires` check on the root literal covers both subcommands. The root has no
        // `executes` of its own, so Brigadier rejects a bare `/minecoloniesmages` as incomplete.
        dispatcher.register(Commands.literal("minecoloniesmages")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("status")
                        .executes(ctx -> showStatus(ctx.getSource())))
                .then(Commands.literal("howto")
                        .executes(ctx -> showHowTo(ctx.getSource())))
        );
    }

    /**
     * Every value is read into a final local before sending, because the message lambdas capture
     * them. The false flag keeps the lines from being broadcast to other operators.
     */
    private static int showStatus(final CommandSourceStack source)
    {
        final boolean minecoloniesPresent = MinecoloniesNativeAdapter.isMinecoloniesPresent();
        final String configuredBuildingId = MageIntegrationConfig.MAGE_PROGRESSION_ANCHOR_BUILDING_ID.get();
        final String effectiveBuildingId = MinecoloniesNativeAdapter.resolveEffectiveProgressionAnchorBuildingId(configuredBuildingId);
        final boolean buildingRegistered = MinecoloniesNativeAdapter.isBuildingTypeRegistered(configuredBuildingId);
        final boolean nativeHudSupport = MinecoloniesNativeAdapter.hasNativeHudSupport(configuredBuildingId);
        final boolean nativeCommandParity = MinecoloniesNativeAdapter.hasNativeMageCommandParity();

        source.sendSuccess(() -> Component.literal("[Minecolonies Mages] Native integration status:"), false);
        source.sendSuccess(() -> Component.literal("- MineColonies present: " + minecoloniesPresent), false);
        source.sendSuccess(() -> Component.literal("- Mage progression anchor building id: " + configuredBuildingId), false);
        source.sendSuccess(() -> Component.literal("- Effective native mage building id: " + (effectiveBuildingId == null ? "none" : effectiveBuildingId)), false);
        source.sendSuccess(() -> Component.literal("- Building registered: " + buildingRegistered), false);
        source.sendSuccess(() -> Component.literal("- Native HUD support: " + nativeHudSupport), false);
        source.sendSuccess(() -> Component.literal("- Mage command parity: " + nativeCommandParity), false);

        // `getPlayer()` is null for non-player sources such as the server console, and then the
        // two colony lines are skipped.
        final ServerPlayer player = source.getPlayer();
        if (player != null) {
            // The colony lookups use the player's current block position, so the result depends on
            // where the command is run.
            final int mageLevel = MinecoloniesNativeAdapter.getMageTroopsLevel(player.level(), player.blockPosition());
            final boolean combatUnlocked = MinecoloniesNativeAdapter.isCombatResearchUnlocked(player.level(), player.blockPosition(), null);
            source.sendSuccess(() -> Component.literal("- Nearby colony mage progression level: " + mageLevel), false);
            source.sendSuccess(() -> Component.literal("- Combat research unlocked: " + combatUnlocked), false);
        }

        // Returns 1 as a single success to Brigadier whatever the reported values are.
        return 1;
    }

    /**
     * Reads no state. Step 5 names the status subcommand, so renaming that literal means updating
     * this text too.
     */
    private static int showHowTo(final CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("[Minecolonies Mages] How to get mages (military recruit flow):"), false);
        source.sendSuccess(() -> Component.literal("1) Unlock the Mage recruit research in the Combat tree."), false);
        source.sendSuccess(() -> Component.literal("2) Open a military building like Barracks, Barracks Tower, or Guard Tower."), false);
        source.sendSuccess(() -> Component.literal("3) Choose the new Mage option alongside Soldier and Archer where the building supports it."), false);
        source.sendSuccess(() -> Component.literal("4) Recruit the mage as you would any other guard type."), false);
        source.sendSuccess(() -> Component.literal("5) Use /minecoloniesmages status to verify the effective building and research state."), false);
        source.sendSuccess(() -> Component.literal("Note: Mage is injected as a third guard type, not a separate hut."), false);
        return 1;
    }
}
