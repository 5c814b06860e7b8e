// Stand-in for Mojang's Brigadier (the game's command library): a literal node of the command tree.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;

public final class LiteralArgumentBuilder<S>
{
    private final String literal;
    private final List<LiteralArgumentBuilder<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    private LiteralArgumentBuilder(final String literal)
    {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(final String name)
    {
        return new LiteralArgumentBuilder<>(name);
    }

    public LiteralArgumentBuilder<S> requires(final Predicate<S> requirement)
    {
        this.requirement = requirement;
        return this;
    }

    /**
     * Children are appended even when one has the same name, whereas Brigadier merges a child into
     * the existing node of that name.
     */
    public LiteralArgumentBuilder<S> then(final LiteralArgumentBuilder<S> child)
    {
        children.add(child);
        return this;
    }

    public LiteralArgumentBuilder<S> executes(final Command<S> command)
    {
        this.command = command;
        return this;
    }

    public String getLiteral()
    {
        return literal;
    }

    public List<LiteralArgumentBuilder<S>> getChildren()
    {
        return children;
    }

    public boolean canUse(final S source)
    {
        return requirement.test(source);
    }

    public Command<S> getCommand()
    {
        return command;
    }
}
