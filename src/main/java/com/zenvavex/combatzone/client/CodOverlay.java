/*
 * Draws a combat-arena HUD on the client from one overlay lambda. The lambda first decides whether
 * anything should draw, based on the open screen and the intro overlay. It then draws a compact
 * slot, health and armor panel when the config flag is set. While the client is in an arena it
 * also draws the match header, a scoreboard table, the kill feed, the wasted screen, the new-enemy
 * card and the kill and killstreak pop-ups. The public show and add methods only store a message
 * plus an expiry time in System.currentTimeMillis() terms, and each render compares the clock with
 * those times to pick visibility, fade and scale. Player lists from GameManager are re-sorted into
 * static caches only when their reference changes or a time window passes, and resetCache empties
 * those caches.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.config.CombatZoneConfig;
import com.zenvavex.combatzone.game.GameManager;
import com.zenvavex.combatzone.game.SkinManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;

public class CodOverlay {

    /**
     * Holds at most four entries, because addKill drops the oldest past four, and renderKillFeed
     * removes entries older than 5000 ms. Both methods lock on this list itself, so adding and
     * iterating never overlap.
     */
    private static final List<KillEntry> killFeed = new ArrayList<>();
    /**
     * Killer name shown on the wasted screen; camEnd is set 3000 ms ahead by showKillcam, and the
     * screen draws while the clock is below it.
     */
    private static String camKiller = "";
    private static long camEnd = 0;

    private static String lastKilledName = "";
    /**
     * Expiry time for the eliminated pop-up, 2000 ms after showKillNotification;
     * renderKillNotification derives its elapsed time from this value.
     */
    private static long killNotifyEnd = 0;

    private static String lastKillstreakName = "";
    private static int lastKillstreakKills = 0;
    /**
     * Expiry time for the killstreak pop-up, 3000 ms after showKillstreakNotification.
     */
    private static long killstreakNotifyEnd = 0;

    /**
     * Largest absorption seen since absorption last fell to zero. Keeping it lets the health bar
     * keep a fixed scale while absorption drains, instead of rescaling each time the value drops.
     */
    private static float peakAbsorption = 0;

    private static final ResourceLocation HUD_ICONS = new ResourceLocation("combat_zone", "textures/gui/hud/hud_icons.png");
    private static final ResourceLocation DEAD_SKULL = new ResourceLocation("combat_zone", "textures/gui/dead_skull.png");

    /**
     * Draw order matters: later calls paint over earlier ones, so the pop-ups sit above the feed,
     * the tab table and the match header.
     */
    public static final IGuiOverlay HUD_OVERLAY = (gui, graphics, partialTicks, width, height) -> {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        if (mc.f_91080_ != null) {
            // With a screen open, only the chat and death screens let the HUD through; any other
            // screen hides it entirely.
            if (!(mc.f_91080_ instanceof ChatScreen) &&
                !(mc.f_91080_ instanceof DeathScreen)) {
                return;
            }
        }

        if (VariatorIntroOverlay.isIntroActive()) return;

        if (CombatZoneConfig.useModernHud) {
            renderModernHud(graphics, width, height);
        }

        if (GameManager.isClientInArena()) {
            renderMatchHud(graphics, width, height);
            
            // The scoreboard table is drawn only while this condition holds, right after the
            // header, so the kill feed and the pop-ups still appear over it.
            if (mc.f_91066_.f_92099_.m_90857_()) {
                renderArenaTabList(graphics, width, height);
            }
            
            renderKillFeed(graphics, width);

            // The wasted screen stays up for the 3000 ms window that showKillcam sets.
            if (System.currentTimeMillis() < camEnd) {
                renderWastedScreen(graphics, width, height);
            }

            renderNewEnemyNotification(graphics, width, height);
            renderKillNotification(graphics, width, height);
            renderKillstreakNotification(graphics, width, height);
        }
    };

    /**
     * Six slot boxes are placed along the bottom left, and two thin bars for health and armor
     * along the bottom right, with their icons to the left of each bar.
     */
    private static void renderModernHud(GuiGraphics graphics, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        int slotSize = 20;
        int startX = 10;
        int startY = height - 35;
        
        for (int i = 0; i < 6; i++) {
            // Slots are 20 px wide with a 4 px gap, so slot i starts at 10 + 24*i; for example,
            // slot 2 starts at x 58.
            int slotX = startX + i * (slotSize + 4);
            int slotY = startY;
            
            boolean isSelected = mc.f_91074_.m_150109_().f_35977_ == i;
            
            // The selected slot gets a translucent white fill plus a white outline; the other
            // slots get a faint dark fill.
            graphics.m_280509_(slotX, slotY, slotX + slotSize, slotY + slotSize, isSelected ? 0xAAFFFFFF : 0x44000000); 
            if (isSelected) {
                graphics.m_280637_(slotX, slotY, slotSize, slotSize, 0xFFFFFFFF);
            }
            
            ItemStack stack = mc.f_91074_.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) {
                // The icon is inset 2 px inside the 20 px box.
                renderHudIcon(graphics, stack, slotX + 2, slotY + 2, slotSize - 4);
            }
        }
        
        int barW = 120;
        int barH = 4;
        int barY = height - 10;
        
        ItemStack mainHand = mc.f_91074_.m_21205_();
        if (!mainHand.m_41619_()) {
            // The bar layout depends on the registry namespace of the held item: "pointblank"
            // shrinks the bars to 55 px, and "tacz" uses 100 px and moves them 4 px lower. Any
            // other item keeps 120 px.
            String modId = ForgeRegistries.ITEMS.getKey(mainHand.m_41720_()).m_135827_();
            if (modId.equals("pointblank")) {
                barW = 55;
            } else if (modId.equals("tacz")) {
                barW = 100;
                barY = height - 6;
            }
        }
        
        // Bars are right-aligned with a 10 px margin; for example, on an 854 px wide GUI a 120 px
        // bar starts at x 724.
        int barX = width - barW - 10;
        
        int hpY = barY - 10;
        float health = mc.f_91074_.m_21223_();
        // The floor of 1 keeps the later divisions from dividing by zero.
        float maxHealth = Math.max(1f, mc.f_91074_.m_21233_());
        float absorption = mc.f_91074_.m_6103_();
        float totalHealth = health + absorption;
        
        // The peak only rises with absorption. It resets once absorption reaches zero or
        // mc.f_91074_.m_21224_() is true. For example, absorption 8 then 4 leaves the peak at 8.
        if (absorption > peakAbsorption) {
            peakAbsorption = absorption;
        } else if (absorption <= 0 || mc.f_91074_.m_21224_()) {
            peakAbsorption = 0;
        }
        
        // Worked example: health 20, max 20, absorption 4 and peak 8 give effectiveMax = max(28,
        // 24) = 28. healthPct is then 0.714, so 85 px of a 120 px bar, and totalPct is 0.857, so
        // 102 px. The gold segment therefore spans pixels 85 to 102.
        float effectiveMax = Math.max(maxHealth + peakAbsorption, totalHealth);
        
        float healthPct = Math.min(1f, health / effectiveMax);
        float totalPct = Math.min(1f, totalHealth / effectiveMax);
        
        // Rounds up, so 17.5 total health shows as 18.
        int totalHp = (int) Math.ceil(totalHealth);
        String hpText = totalHp + " ❤";
        int hpTextColor = 0xFFFF5555;
        // Absorption gold takes priority over both effect colors; the two effect checks are only
        // reached when absorption is zero or less.
        if (absorption > 0) hpTextColor = 0xFFFFD700;
        else if (mc.f_91074_.m_21023_(MobEffects.f_19614_)) hpTextColor = 0xFF88AA00;
        else if (mc.f_91074_.m_21023_(MobEffects.f_19615_)) hpTextColor = 0xFF888888;
        
        graphics.m_280488_(mc.f_91062_, hpText, barX - mc.f_91062_.m_92895_(hpText) - 5, hpY - 2, hpTextColor);
        
        graphics.m_280509_(barX, hpY, barX + barW, hpY + barH, 0x44000000);
        
        int hpColor = 0xAAFF0000;
        if (mc.f_91074_.m_21023_(MobEffects.f_19614_)) hpColor = 0xAA88AA00;
        else if (mc.f_91074_.m_21023_(MobEffects.f_19615_)) hpColor = 0xAA333333;
        int hpPixel = (int)(barW * healthPct);
        // Skips the fill when health rounds down to zero pixels.
        if (hpPixel > 0) graphics.m_280509_(barX, hpY, barX + hpPixel, hpY + barH, hpColor);
        
        // Absorption is drawn after the regular health part of the bar
        int totalPixel = (int)(barW * totalPct);
        if (totalPixel > hpPixel) graphics.m_280509_(barX + hpPixel, hpY, barX + totalPixel, hpY + barH, 0xAAFFD700);
        
        int armorY = barY;
        float armor = mc.f_91074_.m_21230_();
        // Armor is scaled against 20 and capped at a full bar; for example, 10 armor fills half
        // the bar.
        float armorPct = Math.min(1f, armor / 20f);
        
        String shieldText = "⛨";
        graphics.m_280488_(mc.f_91062_, shieldText, barX - mc.f_91062_.m_92895_(shieldText) - 5, armorY - 2, 0xFF55FFFF);
        
        graphics.m_280509_(barX, armorY, barX + barW, armorY + barH, 0x44000000); 
        graphics.m_280509_(barX, armorY, barX + (int)(barW * armorPct), armorY + barH, 0xAA55FFFF); 
    }
    
    /**
     * The stack is drawn at x, y with two calls on graphics: the item, then its overlay text from
     * the font.
     */
    private static void renderHudIcon(GuiGraphics graphics, ItemStack stack, int x, int y, int size) {
        graphics.m_280480_(stack, x, y);
        graphics.m_280370_(Minecraft.m_91087_().f_91062_, stack, x, y);
    }

    /**
     * Always returns a zero-padded count followed by " | ---", except "000 | 000" for an empty
     * stack. The first source that matches wins, in this order: the "GunCurrentAmmoCount" tag, the
     * "AmmoCount" tag, m_41776_() minus m_41773_() when m_41763_() holds, and finally m_41613_().
     * For example, a tag value of 7 gives "007 | ---", and 1200 prints all four digits.
     */
    private static String getAmmoString(ItemStack stack) {
        if (stack.m_41619_()) return "000 | 000";

        if (stack.m_41782_() && stack.m_41783_().m_128441_("GunCurrentAmmoCount")) {
            int current = stack.m_41783_().m_128451_("GunCurrentAmmoCount");
            return String.format("%03d | ---", current);
        } else if (stack.m_41782_() && stack.m_41783_().m_128441_("AmmoCount")) {
            return String.format("%03d | ---", stack.m_41783_().m_128451_("AmmoCount"));
        } else if (stack.m_41763_()) {
            return String.format("%03d | ---", stack.m_41776_() - stack.m_41773_());
        }
        return String.format("%03d | ---", stack.m_41613_());
    }

    /**
     * Compared by reference, not by content, with the list GameManager returns, so a newly
     * supplied list forces an immediate rebuild of the header caches.
     */
    private static List<GameManager.ArenaPlayerEntry> lastRawPlayers = new ArrayList<>();
    private static List<GameManager.ArenaPlayerEntry> cachedTdmRed = new ArrayList<>();
    private static List<GameManager.ArenaPlayerEntry> cachedTdmBlue = new ArrayList<>();
    private static List<GameManager.ArenaPlayerEntry> cachedDmList = new ArrayList<>();
    private static int cachedRedScore = 0;
    private static int cachedBlueScore = 0;
    private static long lastHudCacheUpdate = 0;

    /**
     * The sorted scoreboard rows, rebuilt by renderArenaTabList on its own 500 ms schedule, which
     * is separate from the header's 100 ms cache.
     */
    private static List<GameManager.ArenaPlayerEntry> cachedTabList = new ArrayList<>();
    private static List<GameManager.ArenaPlayerEntry> lastRawTabPlayers = new ArrayList<>();
    private static long lastTabSortTime = 0;

    /**
     * Replacing the remembered raw lists with fresh empty ones makes the next reference comparison
     * fail, so both caches rebuild on the next render. The timestamps are left as they are.
     */
    public static void resetCache() {
        cachedTdmRed.clear();
        cachedTdmBlue.clear();
        cachedDmList.clear();
        cachedTabList.clear();
        lastRawPlayers = new ArrayList<>();
        lastRawTabPlayers = new ArrayList<>();
        cachedRedScore = 0;
        cachedBlueScore = 0;
    }

    private static void renderMatchHud(GuiGraphics graphics, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        String state = GameManager.getCurrentStatus();
        String mode = GameManager.getClientMode();
        List<GameManager.ArenaPlayerEntry> rawPlayers = GameManager.getClientArenaPlayers();
        
        long now = System.currentTimeMillis();
        // Rebuilds when GameManager hands back a different list object or when more than 100 ms
        // have passed, which limits filtering and sorting to about ten times a second.
        if (rawPlayers != lastRawPlayers || now - lastHudCacheUpdate > 100) {
            lastHudCacheUpdate = now;
            lastRawPlayers = rawPlayers;
            List<GameManager.ArenaPlayerEntry> players = new ArrayList<>(rawPlayers);
            // Team header rows carry the team score and are not real players
            players.removeIf(p -> p.name.startsWith("§") && p.name.contains("TEAM"));
            
            if ("TDM".equals(mode) || "KC".equals(mode)) {
                cachedTdmRed = players.stream().filter(p -> "RED".equalsIgnoreCase(p.team)).sorted((a,b) -> Integer.compare(b.kills, a.kills)).collect(Collectors.toList());
                cachedTdmBlue = players.stream().filter(p -> "BLUE".equalsIgnoreCase(p.team)).sorted((a,b) -> Integer.compare(b.kills, a.kills)).collect(Collectors.toList());
                // The team scores come from the header rows' kill values in the unfiltered list; a
                // missing header counts as 0.
                cachedRedScore = rawPlayers.stream().filter(p -> p.name.contains("TEAM RED")).mapToInt(p -> p.kills).findFirst().orElse(0);
                cachedBlueScore = rawPlayers.stream().filter(p -> p.name.contains("TEAM BLUE")).mapToInt(p -> p.kills).findFirst().orElse(0);
            } else {
                // Outside team modes, all players are ranked by kills in descending order.
                // List.sort is stable, so tied players keep their server order.
                players.sort((a,b) -> Integer.compare(b.kills, a.kills));
                cachedDmList = players;
            }
        }

        int centerX = width / 2;
        int y = 5;
        
        String timeStr = "00:00";
        // During MATCH, a time of 125 shows as "02:05" and a negative time shows "∞". During
        // STARTING the join timer is shown as a bare number. Every other state shows "00:00".
        if (state.equals("MATCH")) {
            int time = GameManager.getClientMatchTime();
            if (time < 0) timeStr = "∞";
            else timeStr = String.format("%02d:%02d", time / 60, time % 60);
        } else if (state.equals("STARTING")) {
            timeStr = String.valueOf(GameManager.getClientJoinTimer());
        }
        
        if (!"VILLAGE_DEFENSE".equals(mode)) {
            graphics.m_280137_(mc.f_91062_, "§l" + timeStr, centerX, y + 5, 0xFFFFFFFF);
        }
        
        int iconSize = 16;
        int gap = 4;
        
        if ("TDM".equals(mode) || "KC".equals(mode)) {
            // Red icons end just left of centre. For example, three red players give redX =
            // centerX - 136, and the last icon spans centerX - 96 to centerX - 80. Blue icons
            // start at centerX + 80, and the scores sit 50 px either side of centre.
            int redX = centerX - 80 + 4 - (cachedTdmRed.size() * (iconSize + gap));
            for (int i = 0; i < cachedTdmRed.size(); i++) drawPlayerIcon(graphics, cachedTdmRed.get(i), redX + i * (iconSize + gap), y, iconSize, false, 0, false);
            int blueX = centerX + 80;
            for (int i = 0; i < cachedTdmBlue.size(); i++) drawPlayerIcon(graphics, cachedTdmBlue.get(i), blueX + i * (iconSize + gap), y, iconSize, false, 0, false);
            
            String rStr = String.valueOf(cachedRedScore);
            String bStr = String.valueOf(cachedBlueScore);
            
            graphics.m_280056_(mc.f_91062_, "§c§l" + rStr, centerX - 50 - mc.f_91062_.m_92895_(rStr), y + 5, 0xFFFFFFFF, true);
            graphics.m_280056_(mc.f_91062_, "§b§l" + bStr, centerX + 50, y + 5, 0xFFFFFFFF, true);
        } else {
            boolean isVD = "VILLAGE_DEFENSE".equals(mode);
            if (isVD) {
                // Village defence centres a single row. For example, five icons take 5*16 + 4*4 =
                // 96 px, so the row starts at centerX - 48.
                int totalWidth = cachedDmList.size() * iconSize + Math.max(0, cachedDmList.size() - 1) * gap;
                int startX = centerX - totalWidth / 2;
                for (int i = 0; i < cachedDmList.size(); i++) {
                    drawPlayerIcon(graphics, cachedDmList.get(i), startX + i * (iconSize + gap), y, iconSize, false, i + 1, true);
                }
            } else {
                // An odd count puts the extra player on the left. For example, five players split
                // as three left and two right, and the right side's ranks continue from split,
                // giving 4 and 5.
                int split = (cachedDmList.size() + 1) / 2;
                List<GameManager.ArenaPlayerEntry> leftGroup = cachedDmList.subList(0, split);
                List<GameManager.ArenaPlayerEntry> rightGroup = cachedDmList.subList(split, cachedDmList.size());
                
                int lx = centerX - 50 - (leftGroup.size() * (iconSize + gap));
                for (int i = 0; i < leftGroup.size(); i++) drawPlayerIcon(graphics, leftGroup.get(i), lx + i * (iconSize + gap), y, iconSize, true, i + 1, false);
                
                int rx = centerX + 50;
                for (int i = 0; i < rightGroup.size(); i++) drawPlayerIcon(graphics, rightGroup.get(i), rx + i * (iconSize + gap), y, iconSize, true, split + i + 1, false);
            }
        }
    }
    
    /**
     * The face source is chosen in this order: a SkinManager skin by UUID, then player info looked
     * up by UUID, then player info looked up by the name with formatting codes stripped, and
     * failing all of these a grey square.
     */
    private static void drawPlayerIcon(GuiGraphics graphics, GameManager.ArenaPlayerEntry entry, int x, int y, int size, boolean showRank, int rank, boolean showKills) {
        Minecraft mc = Minecraft.m_91087_();
        ResourceLocation customSkin = SkinManager.getClientSkin(entry.uuid);
        if (customSkin != null) {
            PlayerFaceRenderer.m_280354_(graphics, customSkin, x, y, size);
        } else {
            PlayerInfo info = mc.m_91403_() != null ? mc.m_91403_().m_104949_(entry.uuid) : null;
            if (info == null && mc.m_91403_() != null) {
                // Removes each § together with the single color or style character after it, so
                // the lookup uses the plain name.
                String cleanedName = entry.name.replaceAll("§[0-9a-fk-orA-FK-OR]", "");
                info = mc.m_91403_().m_104938_(cleanedName);
            }
            
            if (info != null) {
                PlayerFaceRenderer.m_280354_(graphics, info.m_105337_(), x, y, size);
            } else {
                // No player info available: plain grey square instead of a face
                graphics.m_280509_(x, y, x + size, y + size, 0xFF888888);
            }
        }

        // A player is marked dead only during MATCH. The entry's own isDead flag counts first;
        // otherwise the matching local player or world player is checked with m_21224_() or
        // m_5833_().
        boolean isMatchActive = "MATCH".equals(GameManager.getCurrentStatus());
        boolean isDead = isMatchActive && entry.isDead;
        if (isMatchActive && !isDead && entry.uuid != null) {
            if (mc.f_91074_ != null && entry.uuid.equals(mc.f_91074_.m_20148_())) {
                if (mc.f_91074_.m_21224_() || mc.f_91074_.m_5833_()) isDead = true;
            } else if (mc.f_91073_ != null) {
                Player p = mc.f_91073_.m_46003_(entry.uuid);
                if (p != null && (p.m_21224_() || p.m_5833_())) isDead = true;
            }
        }
        if (isDead) {
            graphics.m_280509_(x, y, x + size, y + size, 0x88B30000);
            graphics.m_280411_(DEAD_SKULL, x, y, size, size, 0.0F, 0.0F, 16, 16, 16, 16);
        }
        
        // The rank label wins over the kill or score label; with both flags false, nothing is
        // drawn under the face.
        if (showRank || showKills) {
            String text;
            int color = 0xFFFFFFFF;
            if (showRank) {
                text = "#" + rank;
            } else {
                if ("VILLAGE_DEFENSE".equals(GameManager.getClientMode())) {
                    text = entry.score + "©"; 
                    color = 0xFFFFD700; 
                } else {
                    text = String.valueOf(entry.kills);
                    if (showKills) color = 0xFFAAFF00;
                }
            }
            
            int textW = mc.f_91062_.m_92895_(text);
            // Text is drawn at half scale, so the position is doubled into scaled space.
            // Subtracting half the measured width centres the text under the icon, one pixel below
            // it.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_85841_(0.5f, 0.5f, 1f);
            graphics.m_280056_(mc.f_91062_, text, (x + size/2) * 2 - textW/2, (y + size + 1) * 2, color, true);
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * Adds a new line to the feed and, if that makes five entries, removes the oldest, so at most
     * four remain.
     */
    public static void addKill(String msg) {
        synchronized (killFeed) {
            killFeed.add(new KillEntry(msg)); if (killFeed.size() > 4) killFeed.remove(0);
        }
    }

    /**
     * Shows the wasted screen naming the killer for 3000 ms from now.
     */
    public static void showKillcam(String killer) { camKiller = killer; camEnd = System.currentTimeMillis() + 3000; }

    public static void showKillNotification(String name) {
        lastKilledName = name;
        killNotifyEnd = System.currentTimeMillis() + 2000;
    }

    private static void renderKillNotification(GuiGraphics g, int w, int h) {
        long now = System.currentTimeMillis();
        // Elapsed time runs from 0 to 2000 ms. For the last 500 ms, alpha falls linearly; for
        // example, an elapsed time of 1750 gives alpha 0.5.
        if (now > killNotifyEnd) return;

        long elapsed = 2000 - (killNotifyEnd - now);
        float alpha = 1.0f;
        if (elapsed > 1500) {
            alpha = (2000 - elapsed) / 500f;
        }

        Minecraft mc = Minecraft.m_91087_();
        int midX = w / 2;
        int y = h - 90;

        g.m_280168_().m_85836_();
        // Translating before scaling makes the pop scale around the anchor point, so the text
        // offsets below are measured relative to the centre.
        g.m_280168_().m_252880_(midX, y, 0);

        // Pop effect: scale from 0.5 to 1.2 then 1.0
        float scale = 1.0f;
        if (elapsed < 200) {
            // Scale rises from 0.5 to 1.2 over the first 200 ms, then eases back to 1.0 by 400 ms.
            // For example, 100 ms gives 0.85 and 300 ms gives 1.1.
            scale = 0.5f + (elapsed / 200f) * 0.7f;
        } else if (elapsed < 400) {
            scale = 1.2f - ((elapsed - 200) / 200f) * 0.2f;
        }
        g.m_280168_().m_85841_(scale, scale, 1.0f);

        String skull = "☠";
        String mainText = I18n.m_118938_("combat_zone.hud.eliminated") + " ";
        String victim = lastKilledName;

        int skullW = mc.f_91062_.m_92895_(skull);
        int mainW = mc.f_91062_.m_92895_(mainText);
        int victimW = mc.f_91062_.m_92895_(victim);
        // The width counts a skull at each end, the two words, and 20 px for the two 10 px gaps;
        // the row is then centred on the anchor.
        int totalW = skullW * 2 + mainW + victimW + 20;

        // The faded alpha goes into the top byte. For example, alpha 0.5 gives 127 << 24 combined
        // with the RGB value.
        int color = ((int)(alpha * 255) << 24) | 0xFFFFFF;
        int redColor = ((int)(alpha * 255) << 24) | 0xFF5555;
        int goldColor = ((int)(alpha * 255) << 24) | 0xFFAA00;

        g.m_280056_(mc.f_91062_, skull, -totalW / 2, 0, redColor, true);
        g.m_280056_(mc.f_91062_, mainText, -totalW / 2 + skullW + 10, 0, color, true);
        g.m_280056_(mc.f_91062_, victim, -totalW / 2 + skullW + 10 + mainW, 0, goldColor, true);
        g.m_280056_(mc.f_91062_, skull, totalW / 2 - skullW, 0, redColor, true);

        g.m_280168_().m_85849_();
    }

    public static void showKillstreakNotification(String name, int kills) {
        lastKillstreakName = name;
        lastKillstreakKills = kills;
        killstreakNotifyEnd = System.currentTimeMillis() + 3000;
    }

    private static void renderKillstreakNotification(GuiGraphics g, int w, int h) {
        long now = System.currentTimeMillis();
        if (now > killstreakNotifyEnd) return;

        // Same timing scheme as the kill pop-up, but over 3000 ms, with the fade starting after
        // 2500 ms.
        long elapsed = 3000 - (killstreakNotifyEnd - now);
        float alpha = 1.0f;
        if (elapsed > 2500) {
            alpha = (3000 - elapsed) / 500f;
        }

        Minecraft mc = Minecraft.m_91087_();
        int midX = w / 2;
        int y = h - 120; // Above kill notification

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(midX, y, 0);

        // Pop effect
        float scale = 1.0f;
        if (elapsed < 200) {
            scale = 0.5f + (elapsed / 200f) * 0.7f;
        } else if (elapsed < 400) {
            scale = 1.2f - ((elapsed - 200) / 200f) * 0.2f;
        }
        g.m_280168_().m_85841_(scale, scale, 1.0f);

        String title = I18n.m_118938_("combat_zone.hud.killstreak") + " ";
        // The detail line is filled in from the translation key, using the stored name and kill
        // count as arguments.
        String detail = I18n.m_118938_("combat_zone.hud.killstreak_detail", lastKillstreakName, lastKillstreakKills);

        int titleW = mc.f_91062_.m_92895_(title);
        int detailW = mc.f_91062_.m_92895_(detail);
        int totalW = titleW + detailW;

        int greenColor = ((int)(alpha * 255) << 24) | 0x55FF55;
        int yellowColor = ((int)(alpha * 255) << 24) | 0xFFFF55;

        g.m_280056_(mc.f_91062_, title, -totalW / 2, 0, greenColor, true);
        g.m_280056_(mc.f_91062_, detail, -totalW / 2 + titleW, 0, yellowColor, true);

        g.m_280168_().m_85849_();
    }

    /**
     * Lines stack downward from y 35 at the right edge, 12 px apart. Expired entries are removed
     * through the iterator during the same pass, and lines fade over their last second; for
     * example, an age of 4500 ms gives alpha 127.
     */
    private static void renderKillFeed(GuiGraphics g, int w) {
        Minecraft mc = Minecraft.m_91087_();
        long now = System.currentTimeMillis();
        int y = 35;
        synchronized (killFeed) {
            Iterator<KillEntry> it = killFeed.iterator();
            while (it.hasNext()) {
                KillEntry e = it.next(); long age = now - e.timestamp;
                if (age > 5000) { it.remove(); continue; }
                int alpha = age > 4000 ? (int)(255*(5000-age)/1000) : 255; int color = (alpha << 24) | 0xFFFFFF;
                String text = "§e" + e.msg; g.m_280056_(mc.f_91062_, text, w - mc.f_91062_.m_92895_(text) - 10, y, color, true); y += 12;
            }
        }
    }

    /**
     * The whole screen is tinted red, and the title is drawn at triple scale. Dividing the
     * coordinates by 3 places it at midX and 50 px above the middle of the real screen.
     */
    private static void renderWastedScreen(GuiGraphics g, int w, int h) {
        Minecraft mc = Minecraft.m_91087_(); int midX = w/2; int midY = h/2;
        g.m_280509_(0, 0, w, h, 0x55CC0000);
        g.m_280168_().m_85836_(); g.m_280168_().m_85841_(3f,3f,3f);
        String text = Component.m_237115_("combat_zone.wasted").getString();
        g.m_280137_(mc.f_91062_, text, midX/3, (midY-50)/3, 0xFF0000);
        g.m_280168_().m_85849_();
        g.m_280137_(mc.f_91062_, Component.m_237110_("combat_zone.killed_by", camKiller).getString(), midX, midY+10, 0xFFFFFF);
    }

    /**
     * Draws a centred table with columns for name, kills, deaths, assists, score and ping, then a
     * goal line at the bottom.
     */
    private static void renderArenaTabList(GuiGraphics g, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91403_() == null) return;

        long now = System.currentTimeMillis();
        List<GameManager.ArenaPlayerEntry> rawPlayers = GameManager.getClientArenaPlayers();
        
        // Re-sorts when the list object changes, every 500 ms, or whenever the cache is empty.
        if (rawPlayers != lastRawTabPlayers || now - lastTabSortTime > 500 || cachedTabList.isEmpty()) {
            lastRawTabPlayers = rawPlayers;
            List<GameManager.ArenaPlayerEntry> entries = new ArrayList<>(rawPlayers);
            String mode = GameManager.getClientMode();
            boolean isTDM = "TDM".equals(mode) || "KC".equals(mode);
            
            // In team modes the order is BLUE, then RED, then everything else. Within a team the
            // header row comes first, then players by kills in descending order, then by name
            // ignoring case. In other modes plain names come first, ranked by kills; names
            // starting with § follow, separator rows before the rest, then alphabetically.
            entries.sort((e1, e2) -> {
                if (isTDM) {
                    int team1 = "BLUE".equalsIgnoreCase(e1.team) ? 1 : "RED".equalsIgnoreCase(e1.team) ? 2 : 3;
                    int team2 = "BLUE".equalsIgnoreCase(e2.team) ? 1 : "RED".equalsIgnoreCase(e2.team) ? 2 : 3;
                    if (team1 != team2) return Integer.compare(team1, team2);
                    
                    boolean header1 = e1.name.contains("TEAM");
                    boolean header2 = e2.name.contains("TEAM");
                    if (header1 && !header2) return -1;
                    if (!header1 && header2) return 1;
                    int cmp = Integer.compare(e2.kills, e1.kills);
                    return cmp != 0 ? cmp : e1.name.compareToIgnoreCase(e2.name);
                } else {
                    boolean s1 = e1.name.startsWith("§");
                    boolean s2 = e2.name.startsWith("§");
                    if (s1 && !s2) return 1;
                    if (!s1 && s2) return -1;
                    if (s1 && s2) {
                        boolean line1 = e1.name.startsWith("§8§m");
                        boolean line2 = e2.name.startsWith("§8§m");
                        if (line1 && !line2) return -1;
                        if (!line1 && line2) return 1;
                        return e1.name.compareToIgnoreCase(e2.name);
                    }
                    int cmp = Integer.compare(e2.kills, e1.kills);
                    return cmp != 0 ? cmp : e1.name.compareToIgnoreCase(e2.name);
                }
            });
            cachedTabList = entries;
            lastTabSortTime = now;
        }
        List<GameManager.ArenaPlayerEntry> entries = cachedTabList;
        String mode = GameManager.getClientMode();
        boolean isTDM = "TDM".equals(mode) || "KC".equals(mode);
        boolean isVD = "VILLAGE_DEFENSE".equals(mode);
        boolean isArmsRace = "ARMS_RACE".equalsIgnoreCase(mode);

        int padding = 10;
        int headSize = 10;
        int headGap = 5;
        int nameW = 100; // Widened to fit the longest plain player name
        // The name column starts at 100 px and grows to fit the widest name that has no leading
        // formatting code.
        for (var entry : entries) if (!entry.name.startsWith("§")) nameW = Math.max(nameW, mc.f_91062_.m_92895_(entry.name));

        int killsW = 45;
        int deathsW = 50;
        int assistsW = 50;
        int scoreW = 55;
        int pingW = 40;
        // With the minimum name width, the table is 20 + 10 + 5 + 100 + 45 + 50 + 50 + 55 + 40 =
        // 375 px wide.
        int totalWidth = padding * 2 + headSize + headGap + nameW + killsW + deathsW + assistsW + scoreW + pingW;
        
        int lineHeight = 13;
        int headerHeight = 15;
        // For example, six rows in a team mode give 15 + 20 + 78 + 10 + 15 = 138 px. An empty list
        // still reserves one row, for the no-data text.
        int listHeight = headerHeight + padding * 2 + (lineHeight * Math.max(1, entries.size())) + (isTDM ? 10 : 0) + 15;
        
        int x = (w - totalWidth) / 2;
        int y = h / 6; 

        g.m_280509_(x, y, x + totalWidth, y + listHeight, 0xBB000000);
        g.m_280637_(x, y, totalWidth, listHeight, 0xFF444444);

        int headerColor = 0xFF3E537F;
        g.m_280509_(x, y, x + totalWidth, y + headerHeight, headerColor);
        
        int startName = x + padding + headSize + headGap;
        int startKills = startName + nameW;
        int startDeaths = startKills + killsW;
        int startAssists = startDeaths + deathsW;
        int startScore = startAssists + assistsW;
        int startPing = startScore + scoreW;

        g.m_280056_(mc.f_91062_, I18n.m_118938_("combat_zone.tab.name"), startName, y + 4, 0xFFFFFFFF, false);
        g.m_280137_(mc.f_91062_, I18n.m_118938_("combat_zone.tab.kills"), startKills + killsW / 2, y + 4, 0xFFFFFFFF);
        g.m_280137_(mc.f_91062_, I18n.m_118938_("combat_zone.tab.deaths"), startDeaths + deathsW / 2, y + 4, 0xFFFFFFFF);
        g.m_280137_(mc.f_91062_, I18n.m_118938_("combat_zone.tab.assist"), startAssists + assistsW / 2, y + 4, 0xFFFFFFFF);
        g.m_280137_(mc.f_91062_, I18n.m_118938_("combat_zone.tab.score"), startScore + scoreW / 2, y + 4, 0xFFFFFFFF);
        g.m_280137_(mc.f_91062_, I18n.m_118938_("combat_zone.tab.ping"), startPing + pingW / 2, y + 4, 0xFFFFFFFF);

        int textY = y + headerHeight + 5;
        if (entries.isEmpty()) {
            g.m_280137_(mc.f_91062_, I18n.m_118938_("combat_zone.tab.no_data"), x + totalWidth / 2, textY, 0xFFAAAAAA);
        } else {
            for (var entry : entries) {
                boolean isSpecial = entry.name.startsWith("§");
                if (isSpecial) {
                    if (entry.name.contains("TEAM")) {
                        // Adds 5 px of spacing before a team header, except when it is the first
                        // row.
                        if (textY > y + headerHeight + 10) textY += 5;
                        g.m_280509_(x + 2, textY - 1, x + totalWidth - 2, textY + lineHeight - 1, 0x66000000);
                        g.m_280056_(mc.f_91062_, entry.name, x + padding, textY + 2, 0xFFFFFFFF, true);
                        // A header row shows its kills value in the score column, as the team
                        // score.
                        g.m_280137_(mc.f_91062_, String.valueOf(entry.kills), startScore + scoreW / 2, textY + 2, 0xFFFFFFFF);
                        textY += lineHeight + 1;
                        continue;
                    } else if (entry.name.startsWith("§8§m")) {
                        // Separator rows are skipped without advancing textY, so they take no
                        // space.
                        continue;
                    }
                }

                int rowBg = 0x33000000;
                if (isTDM) {
                    if ("RED".equalsIgnoreCase(entry.team)) rowBg = 0x55BF4B4B;
                    else if ("BLUE".equalsIgnoreCase(entry.team)) rowBg = 0x554B6EBF;
                }
                g.m_280509_(x + 2, textY - 1, x + totalWidth - 2, textY + lineHeight - 1, rowBg);

                // Uses the same two-step UUID and then plain-name lookup as drawPlayerIcon; the
                // result also supplies the ping.
                PlayerInfo info = mc.m_91403_() != null ? mc.m_91403_().m_104949_(entry.uuid) : null;
                if (info == null && mc.m_91403_() != null) {
                    String cleanedName = entry.name.replaceAll("§[0-9a-fk-orA-FK-OR]", "");
                    info = mc.m_91403_().m_104938_(cleanedName);
                }
                
                // With no custom skin and no player info, the head cell is left empty here, with
                // no grey square.
                ResourceLocation rowSkin = SkinManager.getClientSkin(entry.uuid);
                if (rowSkin != null) {
                    PlayerFaceRenderer.m_280354_(g, rowSkin, x + padding, textY + 1, headSize);
                } else if (info != null) {
                    PlayerFaceRenderer.m_280354_(g, info.m_105337_(), x + padding, textY + 1, headSize);
                }

                boolean isMatchActive = "MATCH".equals(GameManager.getCurrentStatus());
                boolean isDead = isMatchActive && entry.isDead;
                if (isMatchActive && !isDead && entry.uuid != null) {
                    if (mc.f_91074_ != null && entry.uuid.equals(mc.f_91074_.m_20148_())) {
                        if (mc.f_91074_.m_21224_() || mc.f_91074_.m_5833_()) isDead = true;
                    } else if (mc.f_91073_ != null) {
                        Player p = mc.f_91073_.m_46003_(entry.uuid);
                        if (p != null && (p.m_21224_() || p.m_5833_())) isDead = true;
                    }
                }
                if (isDead) {
                    g.m_280509_(x + padding, textY + 1, x + padding + headSize, textY + 1 + headSize, 0x88B30000);
                    g.m_280411_(DEAD_SKULL, x + padding, textY + 1, headSize, headSize, 0.0F, 0.0F, 16, 16, 16, 16);
                }

                int nameColor = 0xFFFFFFFF;
                if (isDead) nameColor = 0xFFAAAAAA;
                else if (isTDM) {
                    if ("RED".equalsIgnoreCase(entry.team)) nameColor = 0xFFFF5555;
                    else if ("BLUE".equalsIgnoreCase(entry.team)) nameColor = 0xFF5555FF;
                }

                // Dead rows lose their own formatting codes and are drawn in grey.
                String displayName = isDead ? "§7" + entry.name.replaceAll("§[0-9a-fk-orA-FK-OR]", "") : entry.name;
                int statColor = isDead ? 0xFFAAAAAA : 0xFFFFFFFF;

                g.m_280056_(mc.f_91062_, displayName, startName, textY + 2, nameColor, true);
                g.m_280137_(mc.f_91062_, String.valueOf(entry.kills), startKills + killsW / 2, textY + 2, statColor);
                g.m_280137_(mc.f_91062_, String.valueOf(entry.deaths), startDeaths + deathsW / 2, textY + 2, statColor);
                g.m_280137_(mc.f_91062_, String.valueOf(entry.assists), startAssists + assistsW / 2, textY + 2, statColor);
                g.m_280137_(mc.f_91062_, String.valueOf(entry.score), startScore + scoreW / 2, textY + 2, statColor);
                int ping = info != null ? info.m_105330_() : 0;
                // Ping below 100 is green, below 200 is yellow, and anything else is red; for
                // example, 150 is yellow. When no info is found, the ping shows as 0 in green.
                int pingColor = ping < 100 ? 0xFF55FF55 : ping < 200 ? 0xFFFFFF55 : 0xFFFF5555;
                g.m_280137_(mc.f_91062_, String.valueOf(ping), startPing + pingW / 2, textY + 2, pingColor);
                textY += lineHeight;
            }
        }

        int killLimit = GameManager.getClientKillLimit();
        String goal;
        // Village defence shows a wave goal, or the endless text when the limit is 0 or less. Arms
        // race and the other modes show nothing when the limit is 0 or less.
        if (isVD) goal = killLimit > 0 ? I18n.m_118938_("combat_zone.tab.goal_wave", killLimit) : I18n.m_118938_("combat_zone.tab.goal_endless");
        else if (isArmsRace) goal = killLimit > 0 ? I18n.m_118938_("combat_zone.tab.goal_weapon_level", killLimit) : "";
        else goal = killLimit > 0 ? I18n.m_118938_("combat_zone.tab.goal_kills", killLimit) : "";

        if (!goal.isEmpty()) {
            g.m_280137_(mc.f_91062_, goal, x + totalWidth / 2, y + listHeight - 10, 0xFFFFFFFF);
        }
    }

    /**
     * A single entity built from lastRenderedTypeId is reused across renders and rebuilt only when
     * the enemy type id changes.
     */
    private static LivingEntity dummyEnemy = null;
    private static String lastRenderedTypeId = "";

    private static void renderNewEnemyNotification(GuiGraphics g, int w, int h) {
        long time = GameManager.getLastNewEnemyTime();
        long now = System.currentTimeMillis();
        long elapsed = now - time;

        // The card is visible for 12 seconds after GameManager records a new enemy.
        if (elapsed > 12000) return;

        String typeId = GameManager.getLastNewEnemyTypeId();
        if (typeId == null || typeId.isEmpty()) return;

        // Slide in during the first half second, slide out during the last
        int slideX = 0;
        if (elapsed < 500) {
            // The card slides in from 170 px off-screen over the first 500 ms and out over the
            // last 500 ms. For example, 250 ms and 11750 ms both give -85.
            slideX = (int)(-170 * (1.0 - (double)elapsed / 500));
        } else if (elapsed > 11500) {
            slideX = (int)(-170 * ((double)(elapsed - 11500) / 500));
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // When the id matches no registered type, or the created entity is not a LivingEntity,
        // nothing is replaced. The card then keeps any previously created entity, and the lookup
        // is retried on the next render.
        if (!typeId.equals(lastRenderedTypeId) || dummyEnemy == null) {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(typeId));
            if (type != null) {
                net.minecraft.world.entity.Entity ent = type.m_20615_(mc.f_91073_);
                if (ent instanceof LivingEntity le) {
                    dummyEnemy = le;
                    lastRenderedTypeId = typeId;
                }
            }
        }
        if (dummyEnemy == null) return;

        int x = 10 + slideX;
        int y = h / 2 - 60;
        
        int w_card = 155;
        int h_card = 105;
        
        g.m_280509_(x, y, x + w_card, y + h_card, 0x99101010);
        g.m_280509_(x, y, x + w_card, y + 1, 0x33FFFFFF);
        g.m_280509_(x, y + h_card - 1, x + w_card, y + h_card, 0x33000000);
        g.m_280637_(x, y, w_card, h_card, 0xFF333333);
        g.m_280024_(x, y, x + 3, y + h_card, 0xFFFFCC00, 0xFFFF6600);

        g.m_280509_(x + 5, y + 5, x + 72, y + 15, 0xCCFF0000);
        g.m_280056_(mc.f_91062_, I18n.m_118938_("combat_zone.hud.new_enemy"), x + 8, y + 6, 0xFFFFFFFF, false);

        String name = GameManager.getLastNewEnemyName();
        g.m_280056_(mc.f_91062_, "§6§l" + name.toUpperCase(), x + 10, y + 18, 0xFFFFFFFF, true);

        float scale = 25;
        // The model is drawn at scale 25, or 15 when dummyEnemy.m_20206_() exceeds 2.
        if (dummyEnemy.m_20206_() > 2.0f) {
            scale = 15;
        }
        
        // The raw mouse position is rescaled by the ratio of the GUI size to the mc.m_91268_()
        // dimensions, so it can be compared with card coordinates.
        double screenMouseX = mc.f_91067_.m_91589_() * w / mc.m_91268_().m_85441_();
        double screenMouseY = mc.f_91067_.m_91594_() * h / mc.m_91268_().m_85442_();
        
        float targetDiffX = (float)(x + 35) - (float)screenMouseX;
        float targetDiffY = (float)(y + 90 - 45) - (float)screenMouseY;

        // Each mouse offset is divided by 40 and passed through atan. For example, a 40 px offset
        // gives 0.785, so the body yaw becomes about 195.7 and the head yaw about 211.4.
        float yawAngle = (float)Math.atan(targetDiffX / 40.0f);
        float pitchAngle = (float)Math.atan(targetDiffY / 40.0f);
        Quaternionf pose = new Quaternionf().rotateZ((float)Math.PI);
        // pitchAngle * 20 is treated as degrees and converted to radians for the tilt.
        Quaternionf cameraOrientation = new Quaternionf().rotateX(pitchAngle * 20.0F * ((float)Math.PI / 180F));
        pose.mul(cameraOrientation);
        
        // The entity's rotation fields are saved here and restored after drawing, so the
        // mouse-facing pose affects only this draw call.
        float savedBodyYaw = dummyEnemy.f_20883_;
        float savedYaw = dummyEnemy.m_146908_();
        float savedPitch = dummyEnemy.m_146909_();
        float savedHeadYawO = dummyEnemy.f_20886_;
        float savedHeadYaw = dummyEnemy.f_20885_;

        // Turn the preview entity toward the mouse while it is drawn
        dummyEnemy.f_20883_ = 180.0F + yawAngle * 20.0F;
        dummyEnemy.m_146922_(180.0F + yawAngle * 40.0F);
        dummyEnemy.m_146926_(-pitchAngle * 20.0F);
        dummyEnemy.f_20885_ = dummyEnemy.m_146908_();
        dummyEnemy.f_20886_ = dummyEnemy.m_146908_();

        InventoryScreen.m_280432_(g, x + 35, y + 90, (int)scale, pose, cameraOrientation, dummyEnemy);
        
        dummyEnemy.f_20883_ = savedBodyYaw;
        dummyEnemy.m_146922_(savedYaw);
        dummyEnemy.m_146926_(savedPitch);
        dummyEnemy.f_20886_ = savedHeadYawO;
        dummyEnemy.f_20885_ = savedHeadYaw;

        int statX = x + 72;
        int statY = y + 35;
        
        // Health is shown as half-heart units rounded up; for example, 25 becomes 13.
        int hearts = (int) Math.ceil(GameManager.getLastNewEnemyHealth() / 2.0f);
        drawStat(g, mc, "§c❤", I18n.m_118938_("combat_zone.hud.enemy_hearts", hearts), statX, statY);
        drawStat(g, mc, "§6⚔", I18n.m_118938_("combat_zone.hud.enemy_dmg", String.format("%.1f", GameManager.getLastNewEnemyDamage())), statX, statY + 15);
        drawStat(g, mc, "§b🛡", I18n.m_118938_("combat_zone.hud.enemy_armor", String.format("%.0f", GameManager.getLastNewEnemyArmor())), statX, statY + 30);
        // Speed is multiplied by 1000 and printed without decimals; for example, 0.23 shows as
        // 230.
        drawStat(g, mc, "§a👟", I18n.m_118938_("combat_zone.hud.enemy_speed", String.format("%.0f", GameManager.getLastNewEnemySpeed() * 1000.0f)), statX, statY + 45);
    }

    /**
     * Draws the icon with a shadow, then the grey text 14 px to its right.
     */
    private static void drawStat(GuiGraphics g, Minecraft mc, String icon, String text, int x, int y) {
        g.m_280056_(mc.f_91062_, icon, x, y, 0xFFFFFFFF, true);
        g.m_280056_(mc.f_91062_, "§7" + text, x + 14, y, 0xFFFFFFFF, false);
    }

    private static final ResourceLocation WIDGETS_LOC = new ResourceLocation("minecraft", "textures/gui/widgets.png");

    /**
     * Draws the 182 by 22 strip centred at w/2 - 91. The selection frame moves 20 px per slot and
     * starts 1 px up and to the left; for example, slot 4 puts it at x - 1 + 80. Item icons are
     * inset 3 px in each slot.
     */
    private static void renderManualHotbar(GuiGraphics g, Minecraft mc, int w, int h) {
        int x = w / 2 - 91;
        int y = h - 22;

        g.m_280218_(WIDGETS_LOC, x, y, 0, 0, 182, 22);
        int selected = mc.f_91074_.m_150109_().f_35977_;
        g.m_280218_(WIDGETS_LOC, x - 1 + selected * 20, y - 1, 0, 22, 24, 22);

        for (int i = 0; i < 9; i++) {
            ItemStack stack = mc.f_91074_.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) {
                int slotX = x + i * 20 + 3;
                int slotY = y + 3;
                g.m_280480_(stack, slotX, slotY);
                g.m_280370_(mc.f_91062_, stack, slotX, slotY);
            }
        }
    }

    /**
     * Records its creation time, which renderKillFeed uses to age and expire the line.
     */
    private static class KillEntry { String msg; long timestamp; public KillEntry(String m) { msg=m; timestamp=System.currentTimeMillis(); } }
}
