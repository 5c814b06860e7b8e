// Stand-in for Iron's Spells 'n Spellbooks 1.21.1: what a spell is cast from (a mob here).
package io.redspace.ironsspellbooks.api.spells;

public enum CastSource
{
    /**
     * The mod also has other sources, such as spell books and scrolls.
     */
    MOB
}
