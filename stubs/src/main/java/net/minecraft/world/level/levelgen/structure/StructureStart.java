// Stand-in for Minecraft 1.20.1 (not part of the mod): a placed structure: its start chunk and pieces.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class StructureStart {
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;

    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
    }

    public boolean m_73603_() { return !pieces.isEmpty(); }
    public ChunkPos m_163625_() { return chunkPos; }
    public List<StructurePiece> m_73602_() { return pieces; }

    public BoundingBox m_73601_() {
        return BoundingBox.m_162378_(pieces.stream().map(StructurePiece::m_73547_).toList()).orElseThrow();
    }
}
