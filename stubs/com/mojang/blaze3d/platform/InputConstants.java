// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.lwjgl.glfw.GLFW;

public class InputConstants {
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    /** Stand-in: GLFW key codes the host holds down; read by m_84830_ (no window is polled). */
    public static final Set<Integer> PRESSED = ConcurrentHashMap.newKeySet();
    public static final Key f_84822_ = getKey(Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN);

    /**
     * The window argument is ignored. The library method asks GLFW for the key's state in that
     * window; here a key is down only while its code is in PRESSED.
     */
    public static boolean m_84830_(long window, int key) { return PRESSED.contains(key); }

    /** Stand-in: the one Key of a type and code (keys are shared, so == compares them). */
    public static Key getKey(Type type, int value) {
        String name = type.prefix + "." + type.name(value);
        return KEYS.computeIfAbsent(name, n -> new Key(n, type, value));
    }

    /** Stand-in: a key by its name, e.g. "key.keyboard.v", "key.mouse.left"; unknown names give f_84822_. */
    public static Key getKey(String name) {
        Key k = KEYS.get(name);
        if (k != null) return k;
        for (Type t : Type.values())
            if (name.startsWith(t.prefix + "."))
                for (int c = -1; c <= GLFW.GLFW_KEY_LAST; c++)
                    if (name.equals(t.prefix + "." + t.name(c))) return getKey(t, c);
        return f_84822_;
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;
        private Key(String name, Type type, int value) { this.name = name; this.type = type; this.value = value; }
        public Type m_84868_() { return type; }
        public int m_84873_() { return value; }
        public String getName() { return name; }
        @Override public String toString() { return name; }
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");
        final String prefix;
        Type(String prefix) { this.prefix = prefix; }

        String name(int c) {
            if (this == SCANCODE) return String.valueOf(c);
            if (this == MOUSE) return c == 0 ? "left" : c == 1 ? "right" : c == 2 ? "middle" : String.valueOf(c + 1);
            if (c >= GLFW.GLFW_KEY_A && c <= GLFW.GLFW_KEY_Z || c >= GLFW.GLFW_KEY_0 && c <= GLFW.GLFW_KEY_9)
                return String.valueOf((char) Character.toLowerCase(c));
            if (c >= GLFW.GLFW_KEY_F1 && c <= GLFW.GLFW_KEY_F25) return "f" + (c - GLFW.GLFW_KEY_F1 + 1);
            if (c >= GLFW.GLFW_KEY_KP_0 && c <= GLFW.GLFW_KEY_KP_9) return "keypad." + (c - GLFW.GLFW_KEY_KP_0);
            return switch (c) {
                case GLFW.GLFW_KEY_SPACE -> "space"; case GLFW.GLFW_KEY_ESCAPE -> "escape";
                case GLFW.GLFW_KEY_ENTER -> "enter"; case GLFW.GLFW_KEY_TAB -> "tab";
                case GLFW.GLFW_KEY_BACKSPACE -> "backspace"; case GLFW.GLFW_KEY_DELETE -> "delete";
                case GLFW.GLFW_KEY_LEFT_SHIFT -> "left.shift"; case GLFW.GLFW_KEY_RIGHT_SHIFT -> "right.shift";
                case GLFW.GLFW_KEY_LEFT_CONTROL -> "left.control"; case GLFW.GLFW_KEY_RIGHT_CONTROL -> "right.control";
                case GLFW.GLFW_KEY_LEFT_ALT -> "left.alt"; case GLFW.GLFW_KEY_RIGHT_ALT -> "right.alt";
                case GLFW.GLFW_KEY_UP -> "up"; case GLFW.GLFW_KEY_DOWN -> "down";
                case GLFW.GLFW_KEY_LEFT -> "left"; case GLFW.GLFW_KEY_RIGHT -> "right";
                case GLFW.GLFW_KEY_GRAVE_ACCENT -> "grave.accent"; case GLFW.GLFW_KEY_CAPS_LOCK -> "caps.lock";
                default -> c == GLFW.GLFW_KEY_UNKNOWN ? "unknown" : String.valueOf(c);
            };
        }
    }
}
