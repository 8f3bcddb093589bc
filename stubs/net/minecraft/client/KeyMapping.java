// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.KeyModifier;

/** A named binding: key, down state and pending clicks. All mappings are kept by name (ALL). */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> f_90809_ = new HashMap<>(); // ALL
    private final String f_90813_; // name
    private final InputConstants.Key defaultKey;
    private final String category;
    private InputConstants.Key f_90816_; // key
    boolean f_90817_; // isDown
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.f_90813_ = name;
        this.defaultKey = this.f_90816_ = InputConstants.getKey(type, keyCode);
        this.category = category;
        f_90809_.put(name, this);
    }

    /** Stand-in for the host: a mapping by name (null if none). */
    public static KeyMapping byName(String name) { return f_90809_.get(name); }

    /** Stand-in for the keyboard handler: a press of the key clicks every mapping bound to it (an unbound key is no key). */
    public static void click(InputConstants.Key key) {
        for (KeyMapping k : f_90809_.values()) if (k.f_90816_.equals(key) && !k.m_90862_()) k.clickCount++;
    }

    /** Stand-in for the keyboard handler: sets the down state of every mapping bound to the key. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping k : f_90809_.values()) if (k.f_90816_.equals(key) && !k.m_90862_()) k.m_7249_(down);
    }

    /** Mappings are looked up live by key, so there is no key table to rebuild. */
    public static void m_90854_() {}

    public void m_7249_(boolean down) { f_90817_ = down; }
    public boolean m_90857_() { return f_90817_; }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean m_90830_(int mouseButton) {
        return f_90816_.m_84868_() == InputConstants.Type.MOUSE && f_90816_.m_84873_() == mouseButton;
    }

    public boolean m_90832_(int keysym, int scancode) {
        return keysym == InputConstants.f_84822_.m_84873_()
                ? f_90816_.m_84868_() == InputConstants.Type.SCANCODE && f_90816_.m_84873_() == scancode
                : f_90816_.m_84868_() == InputConstants.Type.KEYSYM && f_90816_.m_84873_() == keysym;
    }

    private KeyModifier keyModifier = KeyModifier.NONE;

    public void m_90848_(InputConstants.Key key) { f_90816_ = key; }
    public InputConstants.Key getKey() { return f_90816_; }
    public InputConstants.Key m_90861_() { return defaultKey; }
    public String m_90860_() { return f_90813_; }
    public boolean m_90862_() { return f_90816_.equals(InputConstants.f_84822_); }
    public Component m_90863_() { return Component.m_237115_(f_90816_.getName()); }

    /** The modifier is kept beside the key; every mapping's default modifier is NONE. */
    public void setKeyModifierAndCode(KeyModifier keyModifier, InputConstants.Key keyCode) { this.keyModifier = keyModifier; f_90816_ = keyCode; }
    public KeyModifier getKeyModifier() { return keyModifier; }
    public KeyModifier getDefaultKeyModifier() { return KeyModifier.NONE; }

    @Override
    public int compareTo(KeyMapping o) {
        int c = category.compareTo(o.category);
        return c != 0 ? c : f_90813_.compareTo(o.f_90813_);
    }
}
