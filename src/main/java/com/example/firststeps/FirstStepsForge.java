/*
 * Forge entry point: the constructor subscribes two setup handlers on the mod event bus and loads
 * the configuration, then common setup starts networking and the server side while client setup
 * starts the client side.
 */
package com.example.firststeps;

import com.example.firststeps.config.ModConfig;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("firststeps")
public class FirstStepsForge {

    public FirstStepsForge() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        bus.addListener(this::commonSetup);
        bus.addListener(this::clientSetup);
        // Configuration loads here, during construction, so it is in place before either setup
        // handler initializes the server or client mod.
        ModConfig.load();
    }

    private void commonSetup(FMLCommonSetupEvent e) {
        // Packets are registered first so the channel knows its messages before the server mod or
        // its event handlers can send any.
        ForgeNetwork.register();
        new FirstStepsServerMod().onInitialize();
        ForgeServerEvents.register();
    }

    private void clientSetup(FMLClientSetupEvent e) {
        new FirstStepsClientMod().onInitialize();
        ForgeClientEvents.register();
        ForgeClientEvents.registerConfigScreen();
    }
}
