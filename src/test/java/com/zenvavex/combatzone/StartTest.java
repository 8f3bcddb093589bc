package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvavex.combatzone.item.ModItems;
import com.zenvavex.combatzone.network.SyncDisabledKeybindsPacket;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Jobs 1 and 2: the mod loads, and a login runs its whole handler. */
class StartTest {
    @Test
    void loadRegistersItemsDataAndDefaultVoiceFiles() {
        assertNotNull(CombatZoneMod.data);
        assertNotNull(ModItems.ADMIN_WIKI.get());
        assertTrue(Files.exists(Host.CONFIG.resolve("combat_zone/music")));
        assertTrue(Files.exists(Host.CONFIG.resolve("combat_zone/voices/Default/Yes.wav")),
                "default voice pack copied");
    }

    @Test
    void loginSyncsKeybindsAndGivesItems() {
        Host.run("login Opal op", "login Pia");
        List<SyncDisabledKeybindsPacket> keys = Host.packets("Pia", SyncDisabledKeybindsPacket.class);
        assertEquals(1, keys.size());
        assertTrue(Host.player("Opal").m_150109_().m_36063_(new net.minecraft.world.item.ItemStack(ModItems.ADMIN_WIKI.get())));
        assertFalse(Host.player("Pia").m_150109_().m_36063_(new net.minecraft.world.item.ItemStack(ModItems.ADMIN_WIKI.get())));
    }
}
