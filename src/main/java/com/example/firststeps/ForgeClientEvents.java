/*
 * Relays client-side Forge events to the FirstStepsClientMod singleton and offers the mod's
 * configuration screen to Forge. register subscribes one instance, and each handler only passes
 * the event's data on.
 */
package com.example.firststeps;

import com.example.firststeps.modmenu.ModMenuIntegration;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public class ForgeClientEvents {

    public static void register() {
        MinecraftForge.EVENT_BUS.register(new ForgeClientEvents());
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        // Client ticks fire in both START and END phases, so filtering to END makes onClientTick
        // run once per tick, after that tick's update.
        if (e.phase == TickEvent.Phase.END) FirstStepsClientMod.getInstance().onClientTick(Minecraft.m_91087_());
    }

    @SubscribeEvent
    public void onRender(RenderGuiEvent.Post e) {
        // Post fires after the HUD has been drawn, so whatever onRenderGui draws lands on top of
        // it.
        FirstStepsClientMod.getInstance().onRenderGui(e.getGuiGraphics(), e.getPartialTick());
    }

    @SubscribeEvent
    public void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        FirstStepsClientMod.getInstance().onDisconnect();
    }

    public static void registerConfigScreen() {
        try {
            // Makes ModMenuIntegration.ConfigScreen the screen Forge opens for this mod, built
            // with the screen the player came from as its parent; any exception is swallowed so
            // loading goes on without it.
            net.minecraftforge.fml.ModLoadingContext.get().registerExtensionPoint(
                    ConfigScreenHandler.ConfigScreenFactory.class,
                    () -> new ConfigScreenHandler.ConfigScreenFactory(
                            (mc, parent) -> new ModMenuIntegration.ConfigScreen(parent)
                    )
            );
        } catch (Exception e) {
            // Config screen registration is optional; failures are ignored
        }
    }
}
