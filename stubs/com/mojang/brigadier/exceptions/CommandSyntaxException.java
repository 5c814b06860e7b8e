// Stand-in for Mojang's Brigadier (the game's command library): a command that cannot be parsed or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception
{
    /**
     * Brigadier builds this from an exception type and message, not a string.
     */
    public CommandSyntaxException(final String message)
    {
        super(message);
    }
}
