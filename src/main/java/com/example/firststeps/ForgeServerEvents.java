/*
 * Relays server-side Forge events to the FirstStepsServerMod singleton, namely end-of-tick updates
 * and player login and logout, once register has subscribed an instance.
 */
package com.example.firststeps;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;

public class ForgeServerEvents {
    public static void register() { MinecraftForge.EVENT_BUS.register(new ForgeServerEvents()); }
    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent e) { if (e.phase == TickEvent.Phase.END && e.side == LogicalSide.SERVER) FirstStepsServerMod.getInstance().onServerTick(e.getServer()); }
    @SubscribeEvent
    public void onJoin(PlayerEvent.PlayerLoggedInEvent e) { if (e.getEntity() instanceof ServerPlayer p) FirstStepsServerMod.getInstance().onPlayerJoin(p); }
    @SubscribeEvent
    public void onLeave(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) FirstStepsServerMod.getInstance().onPlayerLeave(p); }
}
