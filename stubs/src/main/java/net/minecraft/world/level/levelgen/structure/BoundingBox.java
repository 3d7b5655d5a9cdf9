// Stand-in for Minecraft 1.20.1 (not part of the mod): an inclusive block box.
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;

public class BoundingBox {
    private final int minX, minY, minZ, maxX, maxY, maxZ;

    /**
     * Inverted bounds are swapped silently here, whereas Minecraft reports them as an error before
     * swapping.
     */
    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
    }

    public static Optional<BoundingBox> m_162378_(Iterable<BoundingBox> boxes) {
        BoundingBox result = null;
        for (BoundingBox b : boxes) {
            result = result == null ? b : new BoundingBox(Math.min(result.minX, b.minX), Math.min(result.minY, b.minY), Math.min(result.minZ, b.minZ),
                    Math.max(result.maxX, b.maxX), Math.max(result.maxY, b.maxY), Math.max(result.maxZ, b.maxZ));
        }
        return Optional.ofNullable(result);
    }

    public int m_162395_() { return minX; }
    public int m_162396_() { return minY; }
    public int m_162398_() { return minZ; }
    public int m_162399_() { return maxX; }
    public int m_162400_() { return maxY; }
    public int m_162401_() { return maxZ; }

    @Override public boolean equals(Object o) {
        return o instanceof BoundingBox b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }
    @Override public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
    /**
     * Minecraft prints named fields like minX instead of this bracketed arrow form.
     */
    @Override public String toString() { return "[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
