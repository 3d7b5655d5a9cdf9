// Stand-in for Minecraft 1.20.1 (not part of the mod): a saved world's data.
package net.minecraft.world.level.storage;

public interface WorldData {
    String m_5462_();
}
