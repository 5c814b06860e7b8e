/*
 * Checks the client path through a TestHost started in client mode. The start log must report the
 * recruitment module. The mage model type must be built from MineColonies' druid models and must
 * survive a repeated AddLayers event unchanged.
 */
package com.example.minecoloniesmages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.minecoloniesmages.client.MageModelTypeClient;
import com.example.minecoloniesmages.registration.MageModelTypes;
import com.minecolonies.api.client.render.modeltype.IModelType;
import com.minecolonies.api.client.render.modeltype.SimpleModelType;
import com.minecolonies.api.client.render.modeltype.registry.IModelTypeRegistry;
import com.minecolonies.core.client.model.FemaleDruidModel;
import com.minecolonies.core.client.model.MaleDruidModel;
import com.minecolonies.core.event.ClientRegistryHandler;

import net.minecraft.client.model.geom.EntityModelSet;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.junit.jupiter.api.Test;

/** J11 (the mage citizen model) and J12 (client set-up), through the host started with "client". */
class ClientSetupTest
{
    /**
     * true starts the host in client mode. Every test here reads the state left by that single
     * start.
     */
    private static final TestHost HOST = new TestHost(true);

    @Test
    void clientSetupRegistersTheMageModules()
    {
        assertTrue(HOST.startOutput.contains("Mage recruitment module registered on client"), HOST.startOutput);
    }

    @Test
    void addLayersRegistersTheMageModelTypeOnceFromTheDruidModels()
    {
        final IModelType registered = IModelTypeRegistry.getInstance().getModelType(MageModelTypes.MAGE_ID);
        final SimpleModelType mage = assertInstanceOf(SimpleModelType.class, registered);
        assertEquals(ClientRegistryHandler.MALE_DRUID, assertInstanceOf(MaleDruidModel.class, mage.getMaleModel()).getRoot().layer());
        assertEquals(ClientRegistryHandler.FEMALE_DRUID, assertInstanceOf(FemaleDruidModel.class, mage.getFemaleModel()).getRoot().layer());

        // Fires the layer event a second time to show that registration happens only once. capture
        // returns whatever console output the call produced.
        final String reload = TestHost.capture(() -> MageModelTypeClient.onAddLayers(new EntityRenderersEvent.AddLayers(new EntityModelSet())));
        assertSame(registered, IModelTypeRegistry.getInstance().getModelType(MageModelTypes.MAGE_ID));
        // The empty output shows the repeat printed nothing. The assertSame above shows the
        // registry still holds the first instance.
        assertEquals("", reload);
    }
}
