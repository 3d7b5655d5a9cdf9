// Stand-in for Minecraft 1.20.1 (not part of the mod): a kind of structure, named by the structure registry.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
