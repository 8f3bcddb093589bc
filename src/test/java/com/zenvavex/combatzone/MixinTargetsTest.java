package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.*;

import com.zenvavex.combatzone.client.SoundtrackHandler;
import com.zenvavex.combatzone.client.VoiceWheelScreen;
import com.zenvavex.combatzone.client.audio.VoiceAudioManager;
import com.zenvavex.combatzone.client.keybinds.DisabledKeybindsManager;
import com.zenvavex.combatzone.game.SkinManager;
import java.nio.file.*;
import java.util.*;
import net.minecraft.client.KeyMapping;
import org.junit.jupiter.api.*;

/** Job 29: the mod code the mixins call (skins, keybind disabling, sound sliders). */
class MixinTargetsTest {
    /** Ann (op) is the local client player. */
    @BeforeAll
    static void login() {
        Host.run("login Ann op", "login Bob");
    }

    /** AbstractClientPlayerMixin and PlayerInfoMixin (tab list) ask SkinManager for the skin and model by UUID. */
    @Test
    void clientSkinLookupFollowsTheEquippedSkin() {
        UUID ann = Host.player("Ann").m_20148_(), bob = Host.player("Bob").m_20148_();
        Host.run("Ann /cz skin add neon Neon 0 slim", "Ann /cz operator");
        Host.click("Neon");
        Host.click("operator.btn_equip"); // free: equipped on the operator screen
        assertEquals(SkinManager.getSkin("neon").getTextureLocation(), SkinManager.getClientSkin(ann));
        assertEquals("slim", SkinManager.getClientModel(ann));
        assertNull(SkinManager.getClientSkin(bob), "no skin: the vanilla one stays");
        assertNull(SkinManager.getClientModel(bob));
        Host.click("Default Minecraft");
        Host.click("operator.btn_default_skin");
        assertNull(SkinManager.getClientSkin(ann));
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

    /** SoundOptionsScreenMixin appends these two sliders; moving them writes the UI settings file. */
    @Test
    void soundSlidersWriteTheUiFile() throws Exception {
        SoundtrackHandler.getSoundOptionInstance().m_231514_(0.25);
        VoiceAudioManager.getVoiceVolumeOptionInstance().m_231514_(150);
        assertTrue(Files.readAllLines(Host.CONFIG.resolve("combatzone_ui.txt")).containsAll(List.of("soundtrackVolume=0.25", "voiceWheelVolume=1.5")));
    }
}
