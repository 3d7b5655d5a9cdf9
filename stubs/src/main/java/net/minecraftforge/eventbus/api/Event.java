// Stand-in for Forge 1.20.1 (not part of the mod): the base of all events.
package net.minecraftforge.eventbus.api;

/**
 * This stub carries no cancel or result state, unlike Forge's Event.
 */
public class Event {
}
