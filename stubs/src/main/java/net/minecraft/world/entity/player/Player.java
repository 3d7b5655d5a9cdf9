// Stand-in for Minecraft 1.20.1 (not part of the mod): a player.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    protected Player(Level level, UUID uuid, String name) {
        super(level, uuid, name);
    }
}
