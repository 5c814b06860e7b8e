// Stand-in for Minecraft 1.21.1 (client): a baked model part; there is no renderer, so it only keeps its layer.
package net.minecraft.client.model.geom;

public record ModelPart(ModelLayerLocation layer)
{
}
