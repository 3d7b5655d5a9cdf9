// Stand-in for Minecraft 1.20.1 (not part of the mod): a world of placed blocks and structure chunks.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));
    private static final int MIN_Y = -64;

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> topBlockY = new HashMap<>();
    private final ChunkSource chunkSource = new ChunkSource();

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
    }

    public ResourceKey<Level> m_46472_() { return dimension; }
    public RegistryAccess m_9598_() { return registryAccess; }
    public abstract MinecraftServer m_7654_();
    public ChunkSource m_7726_() { return chunkSource; }

    public BlockState m_8055_(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_());
    }

    /**
     * The heightmap type is ignored. Every type gives one above the highest block ever set in that
     * column, or -64 when none is set. The game keeps a separate map for each type and uses the
     * dimension's own minimum height.
     */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        Integer top = topBlockY.get(ChunkPos.m_45589_(x, z));
        return top == null ? MIN_Y : top + 1;
    }

    /** Walks the ray block by block and stops at the first placed block. */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        Vec3 delta = to.m_82546_(from);
        int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
        int endX = (int) Math.floor(to.f_82479_), endY = (int) Math.floor(to.f_82480_), endZ = (int) Math.floor(to.f_82481_);
        int stepX = (int) Math.signum(delta.f_82479_), stepY = (int) Math.signum(delta.f_82480_), stepZ = (int) Math.signum(delta.f_82481_);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.f_82479_);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.f_82480_);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.f_82481_);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
        double t = 0.0;
        while (true) {
            BlockPos pos = new BlockPos(x, y, z);
            // Any stored position counts as a full-cube hit, even one set to air. The context's
            // block and fluid modes are ignored, and the result has no hit point or face. The game
            // tests each block's shape and fluid.
            if (blocks.containsKey(pos)) {
                return new BlockHitResult(HitResult.Type.BLOCK, pos);
            }
            if ((x == endX && y == endY && z == endZ) || t > 1.0) {
                return new BlockHitResult(HitResult.Type.MISS, BlockPos.m_274561_(to.f_82479_, to.f_82480_, to.f_82481_));
            }
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                t = tMaxX; x += stepX; tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                t = tMaxY; y += stepY; tMaxY += tDeltaY;
            } else {
                t = tMaxZ; z += stepZ; tMaxZ += tDeltaZ;
            }
        }
    }

    /** Host helper: places a block, loading its chunk. */
    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
        topBlockY.merge(ChunkPos.m_45589_(pos.m_123341_(), pos.m_123343_()), pos.m_123342_(), Math::max);
        loadChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    private LevelChunk loadChunk(int chunkX, int chunkZ) {
        return chunkSource.load(new ChunkPos(chunkX, chunkZ));
    }

    /** Host helper: stores a structure's start in its chunk and a reference to it in every chunk its box covers. */
    public void addStructure(Structure structure, StructureStart start) {
        ChunkPos startChunk = start.m_163625_();
        loadChunk(startChunk.f_45578_, startChunk.f_45579_).setStartForStructure(structure, start);
        BoundingBox box = start.m_73601_();
        for (int cx = box.m_162395_() >> 4; cx <= box.m_162399_() >> 4; cx++) {
            for (int cz = box.m_162398_() >> 4; cz <= box.m_162401_() >> 4; cz++) {
                loadChunk(cx, cz).addReferenceForStructure(structure, startChunk.m_45588_());
            }
        }
    }
}
