// Stand-in for Minecraft 1.20.1 (not part of the mod): a ray trace that met a block, or missed.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult extends HitResult {
    private final Type type;
    private final BlockPos blockPos;

    public BlockHitResult(Type type, BlockPos blockPos) {
        this.type = type;
        this.blockPos = blockPos;
    }

    public BlockPos m_82425_() { return blockPos; }
    @Override public Type m_6662_() { return type; }
}
