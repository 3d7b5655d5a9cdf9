// Stand-in for Minecraft 1.20.1 (not part of the mod): the result of a ray trace.
package net.minecraft.world.phys;

public abstract class HitResult {
    public abstract Type m_6662_();

    public enum Type { MISS, BLOCK, ENTITY }
}
