// Stand-in for MineColonies 1.21.1: the guard task setting; only its presence is checked by the mod.
package com.minecolonies.core.colony.buildings.modules.settings;

public class GuardTaskSetting
{
}
