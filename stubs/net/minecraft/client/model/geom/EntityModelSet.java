// Stand-in for Minecraft 1.21.1 (client): bakes model layers; there is no renderer, so a baked part only names its layer.
package net.minecraft.client.model.geom;

public class EntityModelSet
{
    public ModelPart bakeLayer(final ModelLayerLocation layer)
    {
        // Never throws here; the game throws for a layer with no registered definition.
        return new ModelPart(layer);
    }
}
