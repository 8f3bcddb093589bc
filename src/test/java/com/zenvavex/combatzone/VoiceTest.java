/*
 * Tests voice packs: buying and equipping one from the voice tab of the operator screen, playing
 * its callout through the voice wheel, and the shop's refusals. newPack registers a one-line pack
 * by copying an existing wav under a new callout name and sending ADMIN_RELOAD, and shop sends
 * VoiceShopActionPacket straight to the server. Loc is the op and client player, while Near at 5
 * blocks and Far at 100 show who hears a callout.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.zenvavex.combatzone.client.VoiceWheelScreen;
import com.zenvavex.combatzone.game.VoicePackManager;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.PlayVoiceSoundPacket;
import com.zenvavex.combatzone.network.SpawnCalloutMarkerPacket;
import com.zenvavex.combatzone.network.TriggerVoiceCalloutPacket;
import com.zenvavex.combatzone.network.VoiceShopActionPacket;
import com.zenvavex.combatzone.network.VoiceShopActionPacket.Action;
import com.zenvavex.combatzone.network.VoiceSyncPacket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 24: voice packs (buy, equip, admin) and callouts from the voice wheel. */
class VoiceTest {
    /**
     * Pack folders live here, one per pack, and each wav is named after its callout.
     */
    static final Path VOICES = Host.CONFIG.resolve("combat_zone/voices");

    @BeforeAll
    static void local() {
        // Near stands 5 blocks from Loc and Far 100 blocks, for the earshot check.
        Host.run("login Loc op", "login Near", "login Far", "tp Loc 0 64 0", "tp Near 5 64 0", "tp Far 100 64 0");
    }

    static void shop(Action action, String voice, int price) {
        PacketHandler.INSTANCE.sendToServer(new VoiceShopActionPacket(action, voice, price));
    }

    /** The client player on the operator screen's voice tab: the pack's row, then its action button (buy and equip). */
    static void buy(String me, String voice) {
        Host.run(me + " /cz operator");
        Host.click("operator.tab_voices");
        Host.click(voice);
        Host.click("operator.btn_buy");
        // Closes the screen so that later input does not go to it.
        Host.run("key escape");
    }

    /** A new pack folder holding one line, registered by the admin reload. */
    static void newPack(String id) throws Exception {
        Files.createDirectories(VOICES.resolve(id));
        // The file name "Enemy Here" becomes the pack's callout action name.
        Files.copy(VOICES.resolve("Default/Yes.wav"), VOICES.resolve(id + "/Enemy Here.wav"));
        // The reload picks up the new folder at the default price of 300.
        shop(Action.ADMIN_RELOAD, "", 0);
    }

    @Test
    void boughtPackIsHeardNearbyFromTheWheelCallout() throws Exception {
        newPack("Ghost");
        assertEquals(300, VoicePackManager.getVoicePack("Ghost").getPrice());
        // 350 minus the 300 price leaves 50.
        Host.run("Loc /cz coins set Loc 350");
        // Clears Near's packets so the ones checked later come from this test.
        Host.take("Near");
        buy("Loc", "Ghost");
        assertEquals(50, StatsSkinsCoinsTest.stats("Loc").coins);
        assertEquals("Ghost", StatsSkinsCoinsTest.stats("Loc").equippedVoice);
        assertEquals("Ghost", VoicePackManager.getClientEquippedVoice());
        assertTrue(VoicePackManager.isClientVoiceUnlocked("Ghost"), "still owned on the client after the equip");
        assertTrue(Host.packets("Near", VoiceSyncPacket.class).stream().anyMatch(p -> p.equippedVoice.equals("Ghost")));

        // Hold V, point at the "Enemy Here" slice (8 of 11, clockwise from the top), let go.
        InputConstants.PRESSED.add(86);
        Host.run("tick");
        assertInstanceOf(VoiceWheelScreen.class, Minecraft.m_91087_().f_91080_);
        // Slice 8 of 11 lies 8 slice widths clockwise from straight up; the cursor is placed 100
        // units out from (480, 270) along that angle, doubled into raw cursor units.
        double a = -Math.PI / 2 + 8 * 2 * Math.PI / 11;
        Minecraft.m_91087_().f_91067_.xpos = 2 * (480 + 100 * Math.cos(a));
        Minecraft.m_91087_().f_91067_.ypos = 2 * (270 + 100 * Math.sin(a));
        Host.run("screen", "tick");
        InputConstants.PRESSED.remove(86);
        // Clears what Loc received while the wheel was open, so the next take holds only the
        // release's output.
        Host.take("Loc");
        Host.run("tick");
        // Releasing V closes the wheel and sends the callout.
        assertNull(Minecraft.m_91087_().f_91080_);

        List<Object> loc = Host.take("Loc");
        PlayVoiceSoundPacket sound = Host.packets("Near", PlayVoiceSoundPacket.class).get(0);
        assertEquals("Ghost", sound.voicePack);
        assertEquals("Enemy Here", sound.action);
        assertTrue(Host.packets("Far", PlayVoiceSoundPacket.class).isEmpty(), "out of earshot");
        assertTrue(loc.stream().anyMatch(o -> o instanceof PlayVoiceSoundPacket));
        // Loc also gets a ground marker and the chat line carrying his name, §a and the action
        // key.
        assertTrue(loc.stream().anyMatch(o -> o instanceof SpawnCalloutMarkerPacket m && m.type == SpawnCalloutMarkerPacket.TYPE_GROUND));
        assertTrue(loc.stream().anyMatch(o -> o instanceof net.minecraft.network.chat.Component c
                && c.getString().equals("combat_zone.voice.callout_chat[Loc, §a, combat_zone.voice.action.enemy_here]")));

        // A second callout right after the first.
        PacketHandler.INSTANCE.sendToServer(new TriggerVoiceCalloutPacket("Thanks"));
        assertTrue(Host.packets("Near", PlayVoiceSoundPacket.class).isEmpty(), "within the cooldown");
    }

    @Test
    void shopRefusesTooFewCoinsUnownedPacksAndNonOpAdmins() throws Exception {
        newPack("Viper");
        Host.run("Loc /cz coins set Loc 299");
        // 299 is one short of 300, so neither the buy nor its equip happens.
        buy("Loc", "Viper");
        assertEquals(299, StatsSkinsCoinsTest.stats("Loc").coins);
        assertFalse("Viper".equals(StatsSkinsCoinsTest.stats("Loc").equippedVoice));

        // At permission level 0 the admin setprice is ignored and the price stays 300.
        Host.player("Loc").setPermissionLevel(0);
        shop(Action.ADMIN_SETPRICE, "Viper", 1);
        Host.player("Loc").setPermissionLevel(2);
        assertEquals(300, VoicePackManager.getVoicePack("Viper").getPrice());
        // Back at op level the same action sets the price to 5 and writes it to voices.json under
        // the pack's id.
        shop(Action.ADMIN_SETPRICE, "Viper", 5);
        assertEquals(5, JsonParser.parseString(Files.readString(Host.CONFIG.resolve("combat_zone/voices.json")))
                .getAsJsonObject().getAsJsonObject("Viper").get("price").getAsInt());
    }
}
