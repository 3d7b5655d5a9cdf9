// Stand-in for Minecraft 1.20.1 (not part of the mod): text colours.
package net.minecraft;

public enum ChatFormatting { GRAY, GREEN, RED, YELLOW }
