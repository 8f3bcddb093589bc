/*
 * Drives the mod's client screens through the console host, with the op Ann as the local client
 * player. The screens covered are the join GUI (mode tabs, search, favourites, quick join), the
 * Village Defense shop and boss editors reached from the admin menu, the custom title menu with
 * its settings screen, and the disabled-keybinds screen. The helpers read the text the open screen
 * draws, click at screen coordinates, or press a widget found by its message. The tests then check
 * the mod's shared data, its config files, the current screen or Ann's arena. Tests that lower
 * Ann's permission level set it back to 2 before asserting.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.*;

import com.zenvavex.combatzone.client.*;
import com.zenvavex.combatzone.client.keybinds.DisabledKeybindsManager;
import com.zenvavex.combatzone.client.keybinds.DisabledKeybindsScreen;
import com.zenvavex.combatzone.game.GameData;
import com.zenvavex.combatzone.game.GameManager;
import com.zenvavex.combatzone.network.OpenAdminMenuPacket;
import java.nio.file.*;
import java.util.List;
import net.minecraft.client.*;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.*;
import net.minecraft.client.gui.screens.controls.KeyBindsScreen;
import org.junit.jupiter.api.*;

/** Job 27 (join GUI, admin VD editors, menu/settings and disabled-keybinds screens). */
class ClientScreensTest {
    /**
     * The single client instance all helpers act on; its f_91080_ field is read throughout as the
     * currently open screen, which the tests compare against null or a screen class.
     */
    static final Minecraft MC = Minecraft.m_91087_();

    /** Ann (op) is the local client player. */
    @BeforeAll
    static void login() {
        // Bob is logged in without op so the admin tests have a non-op to refuse. Ann is moved and
        // sent to the lobby before any screen test runs.
        Host.run("login Ann op", "login Bob", "tp Ann 0 64 0", "Ann /cz lobby");
    }

    /**
     * Renders the open screen once and returns every string it drew, in draw order, so tests can
     * compare positions such as favourites before the rest.
     */
    static List<String> drawn() { return MC.renderScreen().drawnText; }

    /**
     * Sends a press with button 0 straight to the open screen's mouse handler at the given screen
     * coordinates, bypassing the host's mouse line.
     */
    static void click(double x, double y) { MC.f_91080_.m_6375_(x, y, 0); }

    /** Presses the widget with this message, else the first whose message contains it. */
    static void press(String part) {
        // Collects the message text of only the screen's AbstractWidget children, so the index
        // computed below counts positions within this filtered list.
        List<String> w = MC.f_91080_.m_6702_().stream().filter(c -> c instanceof AbstractWidget).map(c -> ((AbstractWidget) c).m_6035_().getString()).toList();
        // An exact match wins over a partial one: with messages ["x.save_exit", "x.save"],
        // press("x.save") picks index 1, not 0. If no message contains the part, orElseThrow fails
        // the test.
        Host.run("press " + (w.contains(part) ? w.indexOf(part) : w.indexOf(w.stream().filter(m -> m.contains(part)).findFirst().orElseThrow())));
    }

    /**
     * Looks Ann's arena up by her UUID; it is compared to "mill_DM" after joining by card and to
     * an "_DM" suffix after quick join.
     */
    static String arena() { return GameManager.getPlayerArena(Host.player("Ann").m_20148_()); }

    @Test
    void joinGuiListsModesSearchesFavouritesAndJoins() throws Exception {
        // The thumbnails folder under the emptied config is created before a bundled texture is
        // copied in as mill.png, so only MILL gets a thumbnail.
        Path thumbs = Files.createDirectories(Host.CONFIG.resolve("combat_zone/thumbnails"));
        Files.copy(getClass().getResourceAsStream("/assets/combat_zone/textures/gui/voting/kills.png"), thumbs.resolve("mill.png"));
        Host.run("Ann /cz create dm mill 1 8", "Ann /cz create dm alpha 1 8", "Ann /cz create tdm dust 1 8", "Ann /cz map thumbnail mill mill.png", "Ann /cz gui");
        List<String> t = drawn();
        // The DM tab opens first, so DUST, the only TDM map, must not be drawn until the TDM tab
        // is clicked.
        assertTrue(t.containsAll(List.of("combat_zone.mode_dm", "combat_zone.mode_tdm", "ALPHA", "MILL")) && !t.contains("DUST"), t::toString);
        // Of the two DM cards only ALPHA lacks a thumbnail, so exactly one no_thumbnail
        // placeholder is drawn.
        assertEquals(1, t.stream().filter("combat_zone.ui.join.no_thumbnail"::equals).count(), "mill has its thumbnail");
        Host.click("combat_zone.mode_tdm");
        assertTrue(drawn().contains("DUST"));
        Host.click("combat_zone.mode_dm");
        // Types "mil" into text box 0, which filters ALPHA out; typing an empty string afterwards
        // clears the filter before the favourite click.
        Host.run("type 0 mil");
        assertFalse(drawn().contains("ALPHA"), "search");
        Host.run("type 0 ");

        // The click lands at x = 423, y = 185.
        click(160 + 258 + 5, 185); // the star of the second card, MILL
        // The favourite is stored under the arena name "mill_DM", map name plus mode suffix, in
        // its own JSON file.
        assertTrue(Files.readString(Host.CONFIG.resolve("combat_zone_favorites.json")).contains("mill_DM"));
        t = drawn();
        assertTrue(t.indexOf("MILL") < t.indexOf("ALPHA"), "favourites first");
        // After the favourite reorders the list, the first card is MILL. The click at 281, 248
        // joins it and closes the screen.
        click(160 + 121, 180 + 68); // the first card
        assertNull(MC.f_91080_);
        assertEquals("mill_DM", arena());
        Host.run("Ann /cz leave", "Ann /cz gui");
        Host.click("combat_zone.ui.join.quick_join");
        assertTrue(arena().endsWith("_DM"));
        Host.run("Ann /cz leave");
    }

    @Test
    void adminVdShopAndBossEditorsSaveOnCloseForOpsOnly() throws Exception {
        // Sets this inventory field to 1 before the sword is held, so the sword is in hotbar slot
        // 1, where the first editor click picks it up.
        Host.player("Ann").m_150109_().f_35977_ = 1;
        Host.run("hold Ann minecraft:diamond_sword", "Ann /cz admin");
        press("combat_zone.admin_menu.village_defense");
        press("combat_zone.admin_menu.vd_shop_editor");
        click(399 + 18, 358); // hotbar slot 1
        // 399 + 4 * 18 = 471 addresses shop slot 4, which is the key the saved stack is read back
        // from below.
        click(399 + 4 * 18, 175); // shop slot 4: price dialog
        Host.run("type 1 250");
        press("combat_zone.admin_vd_shop.save");
        // Clears Ann's received objects so that only the save-and-exit message is left for the
        // messages check.
        Host.take("Ann");
        press("combat_zone.admin_vd_shop.save_exit");
        String nbt = CombatZoneMod.data.globalVDShop.get(4);
        assertTrue(nbt.contains("diamond_sword"), nbt);
        // Prices are keyed by the stack's NBT string, not by slot, so the string read from slot 4
        // is the lookup key.
        assertEquals(250, CombatZoneMod.data.globalShopPrices.get(nbt));
        assertEquals(List.of("combat_zone.save_vd_shop.saved"), Host.messages("Ann"));
        assertTrue(Files.readString(Host.CONFIG.resolve("combatzone_v2.json")).contains("diamond_sword"));

        Host.run("Ann /cz admin");
        press("combat_zone.admin_menu.village_defense");
        press("combat_zone.admin_menu.vd_boss_editor");
        Host.run("press 2"); // + 5 waves
        press("combat_zone.admin_vd_boss.save_exit");
        // After the +5 step and save-and-exit, the stored interval is 20. The non-op check at the
        // end of this test expects it to stay at 20.
        assertEquals(20, CombatZoneMod.data.vdBossWaveInterval);

        // Opens the boss editor directly with one zombie boss whose min wave is 15 and an interval
        // of 20, without going through the admin menu.
        MC.m_91152_(new AdminVDBossScreen(List.of(new GameData.VDBossData("minecraft:zombie", 15, "", "")), 20));
        click(399, 191); // boss slot 0: its dialog, the wave box focused
        click(480, 288); // the name box
        Host.run("chars Brute");
        press("combat_zone.admin_vd_boss.save");
        press("combat_zone.admin_vd_boss.save_exit");
        // Clicking the name box must move focus away from the wave box that the slot dialog
        // focused first; otherwise "Brute" would land in the wave field.
        assertEquals("Brute", CombatZoneMod.data.globalVDBosses.get(0).customName, "typed into the clicked name box");
        assertEquals(15, CombatZoneMod.data.globalVDBosses.get(0).minWave);

        Host.run("Bob /cz admin");
        // A non-op's /cz admin must not send the packet that opens the admin menu.
        assertTrue(Host.packets("Bob", OpenAdminMenuPacket.class).isEmpty());
        MC.m_91152_(new AdminVDBossScreen(List.of(), 20));
        Host.player("Ann").setPermissionLevel(0);
        // Ann's level is 0 when the editor saves and closes, and 2 again before the assert. An
        // unchanged interval shows that the save was refused.
        Host.run("press 2", "key escape");
        Host.player("Ann").setPermissionLevel(2);
        assertEquals(20, CombatZoneMod.data.vdBossWaveInterval, "a non-op's editor saves nothing");
    }

    @Test
    void customMenuLeadsToSettingsScreenWhichWritesUiFile() throws Exception {
        MC.m_91152_(new TitleScreen());
        // With the custom menu setting on, setting a TitleScreen is replaced by
        // CustomMainMenuScreen.
        assertInstanceOf(CustomMainMenuScreen.class, MC.f_91080_);
        press("menu.singleplayer");
        // Host.out resets the captured output and returns what the host printed for "screen". The
        // replacement button must report the same inactive state as the screen's own select
        // button.
        assertTrue(Host.out("screen").contains("ModernButton selectWorld.select (inactive)"), "the replaced button follows the screen's");
        press("gui.cancel");
        press("menu.options");
        Screen options = MC.f_91080_;
        assertInstanceOf(OptionsScreen.class, options);
        // The settings entry is found by containment, since "⚙" is only part of that button's
        // message.
        press("⚙");
        assertInstanceOf(CombatZoneSettingsScreen.class, MC.f_91080_);
        press("combat_zone.ui.settings.modern_hud");
        press("combat_zone.ui.settings.custom_menu");
        // Each press toggles one setting, and both are written at once as key=value lines to
        // combatzone_ui.txt.
        assertTrue(Files.readAllLines(Host.CONFIG.resolve("combatzone_ui.txt")).containsAll(List.of("useModernHud=false", "useCustomMenu=false")));
        press("gui.done");
        // Done returns to the very OptionsScreen instance that opened the settings, not a new one.
        assertSame(options, MC.f_91080_);
        MC.m_91152_(new TitleScreen());
        // With the custom menu now off, a TitleScreen stays as it is.
        assertEquals(TitleScreen.class, MC.f_91080_.getClass(), "custom menu off");
        MC.m_91152_(null);
    }

    @Test
    void disabledKeybindRestoredFromTheScreen() throws Exception {
        Path file = Host.CONFIG.resolve("combatzone_disabled_keybinds.json");
        KeyMapping wheel = KeyMapping.byName("key.combat_zone.voice_wheel");
        // The key is disabled through the manager directly, so the screen has one entry to list.
        DisabledKeybindsManager.disableKey(wheel); // as the key list row's button does (KeyBindsListKeyEntryMixin)
        // Kept as the parent screen, both as the return target and for the identity check at the
        // end.
        Screen keys = new KeyBindsScreen(null, MC.f_91066_);
        MC.m_91152_(new DisabledKeybindsScreen(keys));
        assertTrue(drawn().contains("key.combat_zone.voice_wheel"));
        Host.click("combatzone.keybinds.restore");
        assertEquals(86, wheel.getKey().m_84873_());
        assertTrue(drawn().contains("combatzone.keybinds.no_disabled"));
        // Whitespace is stripped so the check does not depend on how the JSON is indented.
        assertTrue(Files.readString(file).replaceAll("\\s", "").contains("\"disabled_keys\":[]"));

        Host.player("Ann").setPermissionLevel(0);
        MC.m_91152_(new DisabledKeybindsScreen(keys));
        Host.player("Ann").setPermissionLevel(2);
        // Opening the screen with Ann at level 0 hands control straight back to the parent
        // KeyBindsScreen.
        assertSame(keys, MC.f_91080_, "non-admins are sent back");
        MC.m_91152_(null);
    }
}
