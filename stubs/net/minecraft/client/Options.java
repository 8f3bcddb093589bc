// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.sounds.SoundSource;
import org.lwjgl.glfw.GLFW;

/** Key mappings (vanilla ones plus those registered later), sound volumes and camera type; nothing is written to disk. */
public class Options {
    public final KeyMapping f_92092_ = key("key.inventory", GLFW.GLFW_KEY_E, "inventory"); // keyInventory
    public final KeyMapping f_92099_ = key("key.playerlist", GLFW.GLFW_KEY_TAB, "multiplayer"); // keyPlayerList
    public KeyMapping[] f_92059_; // keyMappings
    private final Map<SoundSource, Float> volumes = new HashMap<>();
    /** Stand-in: the camera type, set by the host. */
    public CameraType cameraType = CameraType.FIRST_PERSON;

    public Options() {
        List<KeyMapping> all = new ArrayList<>(List.of(
                mouse("key.attack", GLFW.GLFW_MOUSE_BUTTON_LEFT), mouse("key.use", GLFW.GLFW_MOUSE_BUTTON_RIGHT),
                key("key.forward", GLFW.GLFW_KEY_W, "movement"), key("key.left", GLFW.GLFW_KEY_A, "movement"),
                key("key.back", GLFW.GLFW_KEY_S, "movement"), key("key.right", GLFW.GLFW_KEY_D, "movement"),
                key("key.jump", GLFW.GLFW_KEY_SPACE, "movement"), key("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, "movement"),
                key("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, "movement"), key("key.drop", GLFW.GLFW_KEY_Q, "inventory"),
                key("key.swapOffhand", GLFW.GLFW_KEY_F, "inventory"), f_92092_, key("key.chat", GLFW.GLFW_KEY_T, "multiplayer"),
                f_92099_, key("key.command", GLFW.GLFW_KEY_SLASH, "multiplayer"),
                key("key.togglePerspective", GLFW.GLFW_KEY_F5, "misc"), key("key.advancements", GLFW.GLFW_KEY_L, "misc")));
        for (int i = 1; i <= 9; i++) all.add(key("key.hotbar." + i, GLFW.GLFW_KEY_0 + i, "inventory"));
        f_92059_ = all.toArray(new KeyMapping[0]);
    }

    private static KeyMapping key(String name, int code, String category) {
        return new KeyMapping(name, InputConstants.Type.KEYSYM, code, "key.categories." + category);
    }

    private static KeyMapping mouse(String name, int button) {
        return new KeyMapping(name, InputConstants.Type.MOUSE, button, "key.categories.gameplay");
    }

    public float m_92147_(SoundSource src) { return volumes.getOrDefault(src, 1.0F); }

    /** Stand-in setter for the host. */
    public void setSoundSourceVolume(SoundSource src, float volume) { volumes.put(src, volume); }

    public void m_92159_(KeyMapping km, InputConstants.Key key) { km.m_90848_(key); m_92169_(); }

    /** The stand-in keeps options in memory only. */
    public void m_92169_() {}

    public CameraType m_92176_() { return cameraType; }
}
