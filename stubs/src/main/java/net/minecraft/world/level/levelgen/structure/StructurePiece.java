// Stand-in for Minecraft 1.20.1 (not part of the mod): one piece of a placed structure.
package net.minecraft.world.level.levelgen.structure;

public class StructurePiece {
    protected final BoundingBox f_73383_;

    public StructurePiece(BoundingBox boundingBox) {
        this.f_73383_ = boundingBox;
    }

    public BoundingBox m_73547_() { return f_73383_; }
}
