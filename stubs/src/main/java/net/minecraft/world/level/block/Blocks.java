// Stand-in for Minecraft 1.20.1 (not part of the mod): the few blocks the mod and the host use.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    public static final Block f_50016_ = register("air");
    public static final Block f_50069_ = register("stone");
    public static final Block f_50440_ = register("grass_block");
    public static final Block f_50705_ = register("oak_planks");

    private Blocks() {
    }

    private static Block register(String name) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation(name), new Block());
    }
}
