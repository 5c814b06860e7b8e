// Stand-in for Iron's Spells 'n Spellbooks 1.21.1: how a spell is cast: at once, after a charge, or channelled.
package io.redspace.ironsspellbooks.api.spells;

public enum CastType
{
    INSTANT,
    LONG,
    CONTINUOUS
}
