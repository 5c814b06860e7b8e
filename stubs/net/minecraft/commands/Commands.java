// Stand-in for Minecraft 1.21.1: builders of command literals.
package net.minecraft.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public final class Commands
{
    private Commands()
    {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(final String name)
    {
        return LiteralArgumentBuilder.literal(name);
    }
}
