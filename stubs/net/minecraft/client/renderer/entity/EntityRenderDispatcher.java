// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    /** Stand-in: the camera's orientation, set by the host (identity until then). */
    public final Quaternionf cameraOrientation = new Quaternionf();
    public Quaternionf m_253208_() { return cameraOrientation; }
}
