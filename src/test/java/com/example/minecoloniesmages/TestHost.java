/*
 * Wraps ExampleHost for tests. The constructor starts the host and keeps what it printed, run
 * feeds it command lines and returns their printed output, and tick advances the server while
 * discarding its output. Static helpers build colonies, buildings, mages and items directly
 * through the MineColonies API and the game registries, without going through commands. All
 * printed text is captured by swapping System.out for a buffer while an action runs.
 */
package com.example.minecoloniesmages;

import com.example.minecoloniesmages.example.ExampleHost;
import com.example.minecoloniesmages.registration.ModGuardTypes;
import com.minecolonies.api.IMinecoloniesAPI;
import com.minecolonies.core.colony.CitizenData;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.GuardBuildingModule;
import com.minecolonies.core.entity.citizen.EntityCitizen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * The example host, started once per test class (each class runs in its own JVM), and what it prints.
 * Colonies made here stand far from the player's colony at 0 64 0 so that tests do not meet.
 */
final class TestHost
{
    /**
     * Used both in the research command of the tests and in colony(), which finishes it directly.
     */
    static final String MAGE_RESEARCH = "minecolonies:combat/magetroops";

    final ExampleHost host;
    final String startOutput;

    TestHost(final boolean client)
    {
        host = new ExampleHost(client);
        // The start is captured so its printout lands in startOutput instead of the console.
        startOutput = capture(host::start);
    }

    String run(final String... lines)
    {
        // One capture spans all lines, so the returned text holds the output of every command in
        // order.
        return capture(() -> {
            for (final String line : lines)
            {
                host.run(line);
            }
        });
    }

    static String capture(final Runnable action)
    {
        // The current System.out is saved so it can be put back. Nested captures also work: the
        // inner one restores the outer one's buffer stream.
        final PrintStream out = System.out;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Auto-flush and UTF-8 match the decoding below, so no printed text is left unflushed or
        // mis-decoded.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try
        {
            action.run();
        }
        finally
        {
            // Restored in finally, so output after a failing action reaches the console again; the
            // exception then propagates and the captured text is lost.
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    ServerLevel level()
    {
        // All helpers here work in the overworld.
        return host.getServer().overworld();
    }

    /** A colony centred at x 64 0, with the mage research done unless told otherwise. */
    Colony colony(final int x, final boolean research)
    {
        // Only x varies; y is 64 and z is 0, so colony(1000, true) is centred at 1000 64 0.
        final Colony colony = IMinecoloniesAPI.getInstance().getColonyManager().createColony(level(), new BlockPos(x, 64, 0));
        if (research)
        {
            colony.getResearchManager().getResearchTree().finishResearch(ResourceLocation.tryParse(MAGE_RESEARCH));
        }
        return colony;
    }

    /**
     * Places the building dx blocks along x from the colony centre, at y 64 and z 0; for example,
     * a centre of 1000 64 0 with dx 10 gives 1010 64 0.
     */
    static AbstractBuilding build(final Colony colony, final String type, final int level, final int dx)
    {
        final BlockPos center = colony.getCenter();
        return colony.getCommonBuildingManager().placeBuilding(
            IMinecoloniesAPI.getInstance().getBuildingRegistry().getValue(ResourceLocation.tryParse(type)), new BlockPos(center.getX() + dx, 64, 0), level);
    }

    static List<GuardBuildingModule> mageModules(final AbstractBuilding building)
    {
        // A barracks may hold several guard modules, one per guard type; only those whose type id
        // equals the mod's MAGE id are kept, in getModules order.
        return building.getModules().stream().filter(module -> module instanceof GuardBuildingModule guard
            && ModGuardTypes.MAGE.getId().equals(guard.getGuardType().getRegistryName())).map(GuardBuildingModule.class::cast).toList();
    }

    static GuardBuildingModule mageModule(final AbstractBuilding building)
    {
        // Throws IndexOutOfBoundsException if the building has no mage module.
        return mageModules(building).get(0);
    }

    /** A new citizen of the colony hired through the mage module of a level-1 barracks built for it. */
    static EntityCitizen hireMage(final Colony colony, final String name)
    {
        final CitizenData citizen = colony.getCitizenManager().createAndRegisterCivilianData(name);
        // Each call builds a new level-1 barracks 10 blocks east of the centre. A failed
        // assignment throws, so tests fail at the hire instead of later.
        if (!mageModule(build(colony, "minecolonies:barracks", 1, 10)).assignCitizen(citizen))
        {
            throw new IllegalStateException("hiring " + name + " failed");
        }
        // Throws NoSuchElementException if the hired citizen has no entity in the world.
        return citizen.getEntity().orElseThrow();
    }

    static ItemStack item(final String id)
    {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(ResourceLocation.tryParse(id)));
    }

    /** A copper spell book holding the spells, each given as id:level. */
    static ItemStack book(final String... spells)
    {
        // With no spells given, this yields an empty book, as used by the empty-book request test.
        return ExampleHost.writeSpells(item("irons_spellbooks:copper_spell_book"), List.of(spells));
    }

    <T extends Entity> T spawn(final T entity, final Entity near, final double dx)
    {
        // Offsets the entity along x only, keeping the y and z of the entity it is placed near,
        // and adds it to the overworld.
        entity.setPos(near.getX() + dx, near.getY(), near.getZ());
        level().addFreshEntity(entity);
        return entity;
    }

    void tick(final int ticks)
    {
        // Runs tickServer the given number of times with all printout discarded; zero or a
        // negative count runs none.
        capture(() -> {
            for (int i = 0; i < ticks; i++)
            {
                host.getServer().tickServer();
            }
        });
    }
}
