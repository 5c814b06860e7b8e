// Stand-in for MineColonies 1.21.1: citizen skills (the two the guard types here use).
package com.minecolonies.api.entity.citizen;

public enum Skill
{
    Mana,
    Focus
}
