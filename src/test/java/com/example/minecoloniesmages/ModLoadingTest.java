/*
 * Starts the example host twice. The first start runs normally: the log must contain each
 * detection and registration line, and no client-only model type may appear. The second runs
 * inside a class loader that hides Iron's classes: the log must report the missing dependency, and
 * the spell gate and combat handler must not register.
 */
package com.example.minecoloniesmages;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.minecoloniesmages.example.ExampleHost;
import com.example.minecoloniesmages.registration.MageModelTypes;
import com.minecolonies.api.client.render.modeltype.registry.IModelTypeRegistry;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** J1 (loading the mod) and the server side of J11/J12, through the example host's start. */
class ModLoadingTest
{
    @Test
    void loadingLogsTheIntegrationAndRegistersTheHandlers()
    {
        // A fresh host in server mode. Its start output is the whole log that gets checked.
        final String log = new TestHost(false).startOutput;
        for (final String line : new String[] {
            "Minecolonies Mages v2.3 initializing...",
            "MineColonies detected: true",
            "Iron's Spellbooks detected: true",
            "Configured mage progression anchor building id: minecolonies:barracks",
            "Effective native mage building id: minecolonies:barracks",
            "Native building registration present: true",
            "Native HUD support available: true",
            "Native mage command parity available: true",
            "Spell progression gate registered",
            "Mage guard combat casting handler registered",
            "[MAGES-MIXIN] Registered ModJobs.mage with JobMage producer"})
        {
            // Passing the line as the failure message shows which line was missing.
            assertTrue(log.contains(line), line);
        }
        assertFalse(log.contains("Mage recruitment module registered on client"), "client set-up ran on a server");
        assertNull(IModelTypeRegistry.getInstance().getModelType(MageModelTypes.MAGE_ID), "client model type registered on a server");
    }

    /** The host runs in a class loader that cannot see Iron's Spells 'n Spellbooks, as if it were not installed. */
    @Test
    void withoutIronsSpellbooksSetupStopsWithAnError() throws Exception
    {
        // Turns the test class path into URLs for an isolated loader.
        final String[] classPath = System.getProperty("java.class.path").split(File.pathSeparator);
        final URL[] urls = new URL[classPath.length];
        for (int i = 0; i < classPath.length; i++)
        {
            urls[i] = Path.of(classPath[i]).toUri().toURL();
        }
        // The parent is the platform loader, not the application one. Every class of the mod and
        // its libraries is therefore loaded again here and goes through the filter below.
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())
        {
            @Override
            protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException
            {
                // Any class under io.redspace. fails to load, as if Iron's jar were absent.
                if (name.startsWith("io.redspace."))
                {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        })
        {
            // The host is loaded by name through the isolated loader. That class differs from the
            // imported ExampleHost, so it can only be reached reflectively.
            final Object host = loader.loadClass(ExampleHost.class.getName()).getConstructor(boolean.class).newInstance(false);
            final String log = TestHost.capture(() -> {
                try
                {
                    // Reflective failures are rethrown unchecked so they can leave the capture
                    // lambda.
                    host.getClass().getMethod("start").invoke(host);
                }
                catch (ReflectiveOperationException e)
                {
                    throw new IllegalStateException(e);
                }
            });
            // Start must report the dependency as missing and stop before the gate and the combat
            // handler are registered.
            assertTrue(log.contains("Iron's Spellbooks detected: false"), log);
            assertTrue(log.contains("Required dependencies are missing or incompatible. minecolonies=true irons_spellbooks=false"), log);
            assertFalse(log.contains("Spell progression gate registered"), log);
            assertFalse(log.contains("Mage guard combat casting handler registered"), log);
        }
    }
}
