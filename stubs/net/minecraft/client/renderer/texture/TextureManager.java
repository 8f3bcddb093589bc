// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/** Keeps the registered textures by location. */
public class TextureManager {
    public final Map<ResourceLocation, AbstractTexture> textures = new ConcurrentHashMap<>();
    private final Map<String, Integer> dynamicIds = new HashMap<>();

    public synchronized ResourceLocation m_118490_(String prefix, DynamicTexture tex) {
        int n = dynamicIds.merge(prefix, 1, Integer::sum);
        ResourceLocation loc = new ResourceLocation("minecraft", "dynamic/" + prefix + "_" + n);
        m_118495_(loc, tex);
        return loc;
    }

    public void m_118495_(ResourceLocation loc, AbstractTexture tex) {
        AbstractTexture old = textures.put(loc, tex);
        if (old != null && old != tex) old.close();
    }

    public AbstractTexture m_174786_(ResourceLocation loc, AbstractTexture fallback) {
        return textures.getOrDefault(loc, fallback);
    }
}
