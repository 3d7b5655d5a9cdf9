// Stand-in for Forge 1.20.1 (not part of the mod): client or server logic.
package net.minecraftforge.fml;

public enum LogicalSide { CLIENT, SERVER }
