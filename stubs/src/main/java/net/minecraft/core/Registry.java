// Stand-in for Minecraft 1.20.1 (not part of the mod): a registry of values by id.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements HolderLookup.RegistryLookup<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Host helper: adds a value under an id. */
    public T register(ResourceLocation id, T value) {
        // Overwrites an id already present without complaint, whereas adding a duplicate key to a
        // Minecraft registry throws.
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public ResourceLocation m_7981_(T value) { return byValue.get(value); }

    @Override
    public Stream<Holder.Reference<T>> m_214062_() {
        return byId.entrySet().stream().map(e -> new Holder.Reference<>(ResourceKey.m_135785_(key, e.getKey())));
    }
}
