// Stand-in for Minecraft 1.20.1 (not part of the mod): the built-in registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Block> f_256975_ = new Registry<>(Registries.f_256747_);

    private BuiltInRegistries() {
    }
}
