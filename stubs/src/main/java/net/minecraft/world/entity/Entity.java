// Stand-in for Minecraft 1.20.1 (not part of the mod): an entity's id, name, position, rotation and motion.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final UUID uuid;
    private final String name;
    private final Level level;
    private Vec3 position = new Vec3(0, 0, 0);
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private float yRot;
    private float xRot;

    protected Entity(Level level, UUID uuid, String name) {
        this.level = level;
        this.uuid = uuid;
        this.name = name;
    }

    public UUID m_20148_() { return uuid; }
    public Component m_7755_() { return Component.m_237113_(name); }
    public Level m_9236_() { return level; }
    public BlockPos m_20183_() { return BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_); }
    /**
     * Eye height is fixed at a standing player's 1.62 here, while the game varies it with entity
     * type and pose, such as crouching or swimming.
     */
    public Vec3 m_146892_() { return position.m_82549_(new Vec3(0, 1.62, 0)); }
    public Vec3 m_20184_() { return deltaMovement; }
    public boolean m_5833_() { return false; }

    public Vec3 m_20154_() {
        double pitch = xRot * Math.PI / 180.0;
        double yaw = -yRot * Math.PI / 180.0;
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public void m_6034_(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void m_20256_(Vec3 motion) { deltaMovement = motion; }
    public void m_146922_(float yaw) { yRot = yaw; }
    public void m_146926_(float pitch) { xRot = pitch; }
}
