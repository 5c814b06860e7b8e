// Stand-in for Mojang's Brigadier (the game's command library): parses space-separated literals down the tree and runs the last one.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S>
{
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(final LiteralArgumentBuilder<S> command)
    {
        // Unlike Brigadier, which merges a node into an existing one with the same name, this stub
        // appends it, so find never reaches a second root that has the same literal.
        roots.add(command);
    }

    /** A node whose requirement the source fails is invisible to it, as in Brigadier. */
    public int execute(final String input, final S source) throws CommandSyntaxException
    {
        List<LiteralArgumentBuilder<S>> candidates = roots;
        LiteralArgumentBuilder<S> node = null;
        for (final String word : input.trim().split("\\s+"))
        {
            node = find(candidates, word, source);
            if (node == null)
            {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            candidates = node.getChildren();
        }
        if (node == null || node.getCommand() == null)
        {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }

    private LiteralArgumentBuilder<S> find(final List<LiteralArgumentBuilder<S>> candidates, final String word, final S source)
    {
        for (final LiteralArgumentBuilder<S> candidate : candidates)
        {
            if (candidate.getLiteral().equals(word) && candidate.canUse(source))
            {
                return candidate;
            }
        }
        return null;
    }
}
