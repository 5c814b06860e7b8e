// Stand-in for Minecraft 1.21.1: data fixer types; the stand-in runs no data fixers.
package net.minecraft.util.datafix;

public enum DataFixTypes
{
}
