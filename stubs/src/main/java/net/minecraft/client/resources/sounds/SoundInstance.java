// Stand-in for Minecraft 1.20.1 (not part of the mod): one playing of a sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation m_7904_();
    float m_7769_();
    float m_7783_();
}
