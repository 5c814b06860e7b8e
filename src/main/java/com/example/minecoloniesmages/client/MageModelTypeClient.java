/*
 * Registers, on the client only, a mage citizen model type that reuses MineColonies' male and
 * female druid models. The subscriber listens on the mod bus for the add-layers event. There it
 * bakes both druid layers, wraps them in a `SimpleModelType` under `MAGE_ID` and registers it in
 * the MineColonies model registry. A static flag limits this to the first event.
 */
package com.example.minecoloniesmages.client;

import com.example.minecoloniesmages.MinecoloniesMagesMod;
import com.example.minecoloniesmages.registration.MageModelTypes;
import com.minecolonies.api.client.render.modeltype.IModelType;
import com.minecolonies.api.client.render.modeltype.SimpleModelType;
import com.minecolonies.api.client.render.modeltype.registry.IModelTypeRegistry;
import com.minecolonies.core.client.model.FemaleDruidModel;
import com.minecolonies.core.client.model.MaleDruidModel;
import com.minecolonies.core.event.ClientRegistryHandler;

import net.minecraft.client.model.geom.ModelPart;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@EventBusSubscriber(modid = MinecoloniesMagesMod.MOD_ID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MageModelTypeClient
{
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * If `AddLayers` fires more than once, this flag makes later calls return without registering
     * `MAGE_ID` again.
     */
    private static boolean registered = false;

    private MageModelTypeClient()
    {
    }

    @SubscribeEvent
    public static void onAddLayers(final EntityRenderersEvent.AddLayers event)
    {
        if (registered)
        {
            return;
        }

        // Bake the druid layer parts reused for the mage model
        ModelPart malePart = event.getEntityModels().bakeLayer(ClientRegistryHandler.MALE_DRUID);
        ModelPart femalePart = event.getEntityModels().bakeLayer(ClientRegistryHandler.FEMALE_DRUID);

        // The male model is passed before the female one, matching the order of the two baked
        // parts.
        IModelType mageType = new SimpleModelType(MageModelTypes.MAGE_ID, 1, new MaleDruidModel(malePart), new FemaleDruidModel(femalePart));
        IModelTypeRegistry.getInstance().register(mageType);
        // The flag is set only after `register` returns, so if baking or registering throws, the
        // next event tries again.
        registered = true;

        LOGGER.info("Registered mage citizen model type {}", MageModelTypes.MAGE_ID);
    }
}
