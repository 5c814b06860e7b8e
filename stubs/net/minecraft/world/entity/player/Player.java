// Stand-in for Minecraft 1.21.1: a player, who reads chat messages on the host's console.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity
{
    private final String name;

    protected Player(final Level level, final String name)
    {
        super(level, 20.0F);
        this.name = name;
    }

    @Override
    public Component getName()
    {
        return Component.literal(name);
    }

    public void sendSystemMessage(final Component message)
    {
        // Printed to standard output here rather than sent to a client.
        System.out.println("[to " + name + "] " + message.getString());
    }
}
