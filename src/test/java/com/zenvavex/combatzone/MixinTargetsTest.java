package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.*;

import com.zenvavex.combatzone.client.VoiceWheelScreen;
import com.zenvavex.combatzone.client.keybinds.DisabledKeybindsManager;
import java.nio.file.*;
import net.minecraft.client.KeyMapping;
import org.junit.jupiter.api.*;

/** Job 29: the mod code the mixins call (keybind disabling; the skin lookup in StatsSkinsCoinsTest). */
class MixinTargetsTest {
    /** Ann (op) is the local client player. */
    @BeforeAll
    static void login() {
        Host.run("login Ann op");
    }

    /** KeyMappingMixin makes a mapping inert while DisabledKeybindsManager reports it disabled; the list row's button disables it. */
    @Test
    void disabledKeysAreInertOnlyInTheWorldAndSyncedAgainAtLogin() throws Exception {
        String name = "key.combat_zone.achievements";
        KeyMapping key = KeyMapping.byName(name);
        Host.player("Ann").setPermissionLevel(0);
        DisabledKeybindsManager.disableKey(key);
        assertFalse(DisabledKeybindsManager.isDisabled(name), "admins only");
        Host.player("Ann").setPermissionLevel(2);
        DisabledKeybindsManager.disableKey(key);
        assertTrue(DisabledKeybindsManager.isDisabled(name) && key.m_90862_());
        assertFalse(DisabledKeybindsManager.isDisabled("key.combat_zone.voice_wheel"));
        assertTrue(Files.readString(Host.CONFIG.resolve("combatzone_disabled_keybinds.json")).contains(name));

        Host.run("logout Ann");
        assertFalse(DisabledKeybindsManager.isDisabled(name), "outside a world");
        assertEquals(76, key.getKey().m_84873_(), "binding given back");
        Host.run("login Ann op");
        assertTrue(DisabledKeybindsManager.isDisabled(name) && key.m_90862_(), "synced again at login");
        DisabledKeybindsManager.enableKey(name);
        assertFalse(DisabledKeybindsManager.isDisabled(name));

        // the client's own file disables the voice wheel, the server's world file only L: the synced list governs
        Host.run("logout Ann");
        Files.writeString(Host.CONFIG.resolve("combatzone_disabled_keybinds.json"), "[\"key.combat_zone.voice_wheel\"]");
        Path world = Path.of("world", "combatzone_disabled_keybinds.json");
        Files.createDirectories(world.getParent());
        Files.writeString(world, "[\"" + name + "\"]");
        try {
            Host.run("login Ann op", "keydown v", "tick");
            assertInstanceOf(VoiceWheelScreen.class, net.minecraft.client.Minecraft.m_91087_().f_91080_, "V opens the voice wheel");
            Host.run("keyup v");
            assertTrue(key.m_90862_(), "L stays dead");
        } finally {
            Files.delete(world);
        }
    }
}
