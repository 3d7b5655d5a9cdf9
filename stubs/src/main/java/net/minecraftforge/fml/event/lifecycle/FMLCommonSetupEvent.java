// Stand-in for Forge 1.20.1 (not part of the mod): posted on the mod bus for common setup.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

/**
 * This stub has no enqueueWork, which Forge's setup events inherit.
 */
public class FMLCommonSetupEvent extends Event {
}
