// Stand-in for Minecraft 1.20.1 (not part of the mod): the loaded chunks of a level.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;

public class ChunkSource {
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();

    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return chunks.get(new ChunkPos(chunkX, chunkZ));
    }

    /** Host helper: loads (creates) a chunk. */
    public LevelChunk load(ChunkPos pos) {
        return chunks.computeIfAbsent(pos, p -> new LevelChunk());
    }
}
