// Stand-in for Minecraft 1.20.1 (not part of the mod): a chunk's structure starts and references.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess {
    private final Map<Structure, StructureStart> starts = new HashMap<>();
    private final Map<Structure, LongSet> references = new HashMap<>();

    /**
     * Both getters return the live mutable maps, while the game hands out unmodifiable views.
     */
    public Map<Structure, StructureStart> m_6633_() { return starts; }
    public Map<Structure, LongSet> m_62769_() { return references; }

    public void setStartForStructure(Structure structure, StructureStart start) {
        starts.put(structure, start);
    }

    public void addReferenceForStructure(Structure structure, long startChunkKey) {
        references.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(startChunkKey);
    }
}
