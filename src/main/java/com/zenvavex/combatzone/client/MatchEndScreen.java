/*
 * Shows the results of a finished match. A header holds the translated mode, the map name, the
 * winner line and the player count. Below it, a centred grid of compact cards shows the player
 * summaries in list order, and the card under the mouse gets a detailed stat tooltip. The first
 * three list entries get gold, silver and bronze styling by position. Timing is measured from
 * construction: the close hint and the overridden closing check unlock after 2000 ms, and a left
 * click closes the screen after 2500 ms.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.game.SkinManager;
import com.zenvavex.combatzone.network.MatchEndPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class MatchEndScreen extends Screen {
    private final String arena;
    private final String map;
    private final String mode;
    private final String winner;
    private final List<MatchEndPacket.PlayerSummary> players;
    /**
     * Creation time in milliseconds; every time gate on closing and on the hint is measured from
     * it.
     */
    private final long startTime;

    public MatchEndScreen(String arena, String map, String mode, String winner, List<MatchEndPacket.PlayerSummary> players) {
        super(Component.m_237115_("combat_zone.ui.match_end.title"));
        this.arena = arena;
        this.map = map;
        this.mode = mode;
        this.winner = winner;
        // A null list becomes empty, so drawing shows the no-stats line instead of failing on
        // size().
        this.players = players != null ? players : new ArrayList<>();
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        // Prevent instant accidental closing.
        return System.currentTimeMillis() - startTime > 2000;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 closes, and only after 2.5 s, half a second after the close hint first
        // appears.
        if (System.currentTimeMillis() - startTime > 2500 && button == 0) {
            this.m_7379_();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        // Backdrop tint.
        graphics.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0xD0080B12, 0xEE0A0E18);

        int midX = this.f_96543_ / 2;

        // Header strip (mode, map, winner and summary)
        int headerHeight = 44;
        graphics.m_280509_(0, 0, this.f_96543_, headerHeight, 0xCC111827);
        graphics.m_280509_(0, headerHeight - 1, this.f_96543_, headerHeight, 0x44FFFFFF);

        // Translated mode
        String vdKey = "DEATHMATCH".equalsIgnoreCase(mode) ? "dm" : mode.toLowerCase(Locale.ROOT);
        Component modeTrans = Component.m_237115_("combat_zone.mode_" + vdKey);
        String modeDisplay = modeTrans.getString().toUpperCase();
        // map is upper-cased directly, so it must also be non-null.
        graphics.m_280137_(this.f_96547_, "§e§l" + modeDisplay + " §7• §f" + map.toUpperCase(), midX, 6, 0xFFFFFFFF);

        Component winnerText;
        // In village defense only "LOST", in any case, counts as a loss; any other winner value,
        // null included, reads as defended.
        if ("VILLAGE_DEFENSE".equalsIgnoreCase(mode)) {
            if ("LOST".equalsIgnoreCase(winner)) {
                winnerText = Component.m_237115_("combat_zone.ui.match_end.village_overrun");
            } else {
                winnerText = Component.m_237115_("combat_zone.ui.match_end.village_defended");
            }
        } else {
            // The DRAW check ignores case, but the team prefixes are case-sensitive. Any other
            // value is shown as the winner's name, with "?" standing in for null.
            if ("DRAW".equalsIgnoreCase(winner)) {
                winnerText = Component.m_237115_("combat_zone.ui.match_end.draw");
            } else if (winner != null && winner.startsWith("Team RED")) {
                winnerText = Component.m_237115_("combat_zone.ui.match_end.team_red_wins");
            } else if (winner != null && winner.startsWith("Team BLUE")) {
                winnerText = Component.m_237115_("combat_zone.ui.match_end.team_blue_wins");
            } else {
                winnerText = Component.m_237110_("combat_zone.ui.match_end.winner", winner != null ? winner : "?");
            }
        }
        graphics.m_280653_(this.f_96547_, winnerText, midX, 19, 0xFFFFFFFF);
        graphics.m_280653_(this.f_96547_, Component.m_237110_("combat_zone.ui.match_end.summary", players.size()), midX, 31, 0xFFAAAAAA);

        int totalPlayers = players.size();
        // This records the card under the mouse so its tooltip can be drawn after super, on top of
        // all cards.
        MatchEndPacket.PlayerSummary hoveredPlayer = null;
        int hoverTipX = 0;
        int hoverTipY = 0;

        if (totalPlayers > 0) {
            // Compact player cards
            int cardWidth = 40;
            int cardHeight = 46;
            int spacingX = 4;
            int spacingY = 4;

            int cols;
            // All three branches amount to min(total, 10), since total is positive here. For
            // example, 13 players give 10 columns and 2 rows.
            if (totalPlayers <= 6) {
                cols = Math.max(1, totalPlayers);
            } else if (totalPlayers <= 10) {
                cols = totalPlayers;
            } else {
                cols = 10;
            }

            int rows = (totalPlayers + cols - 1) / cols;

            int startY = 48;
            Minecraft mc = Minecraft.m_91087_();

            for (int i = 0; i < totalPlayers; i++) {
                MatchEndPacket.PlayerSummary p = players.get(i);

                int row = i / cols;
                int col = i % cols;

                // With 13 players the last row holds 3 cards: its width is 3*44-4 = 128 and it
                // starts at midX-64. A full row is 436 wide and starts at midX-218.
                int itemsInThisRow = (row == rows - 1 && totalPlayers % cols != 0)
                        ? (totalPlayers % cols)
                        : cols;

                int rowWidth = itemsInThisRow * (cardWidth + spacingX) - spacingX;
                int rowStartX = midX - rowWidth / 2;

                int cardX = rowStartX + col * (cardWidth + spacingX);
                // Rows are 50 px apart, starting at y 48, just below the 44 px header.
                int cardY = startY + row * (cardHeight + spacingY);

                // The edges are inclusive, and cards are 4 px apart, so at most one card matches
                // the mouse.
                boolean isHovered = mouseX >= cardX && mouseX <= cardX + cardWidth &&
                        mouseY >= cardY && mouseY <= cardY + cardHeight;

                if (isHovered) {
                    hoveredPlayer = p;
                    hoverTipX = mouseX;
                    hoverTipY = mouseY;
                }

                // The badge number and medal colours come from the list index, not from p.rank.
                String rankLabel = "#" + (i + 1);

                int borderColor;
                int rankColor;
                if (i == 0) {
                    borderColor = isHovered ? 0xFFFFE066 : 0xFFF59E0B; // Gold
                    rankColor = 0xFFFFD700;
                } else if (i == 1) {
                    borderColor = isHovered ? 0xFFFFFFFF : 0xFFD1D5DB; // Silver
                    rankColor = 0xFFE5E7EB;
                } else if (i == 2) {
                    borderColor = isHovered ? 0xFFFFB380 : 0xFFCD7F32; // Bronze
                    rankColor = 0xFFFFA07A;
                } else {
                    borderColor = isHovered ? 0xFF94A3B8 : 0xFF334155;
                    rankColor = 0xFF94A3B8;
                }

                int bgFill = isHovered ? 0xEE1E293B : 0xAA0F172A;
                graphics.m_280509_(cardX, cardY, cardX + cardWidth, cardY + cardHeight, bgFill);
                graphics.m_280637_(cardX, cardY, cardWidth, cardHeight, borderColor);

                // This draws a 1 px accent line in the border colour just inside the card's top
                // edge.
                graphics.m_280509_(cardX + 1, cardY + 1, cardX + cardWidth - 1, cardY + 2, borderColor);

                int headSize = 20;
                int headX = cardX + (cardWidth - headSize) / 2;
                int headY = cardY + 4;

                // The skin comes from the first source that yields one: SkinManager by uuid, then
                // player info by uuid, then player info by name, and finally a default skin.
                ResourceLocation skinLocation = p.uuid != null ? SkinManager.getClientSkin(p.uuid) : null;
                if (skinLocation == null && mc.m_91403_() != null) {
                    PlayerInfo info = mc.m_91403_().m_104949_(p.uuid);
                    if (info == null && p.name != null) {
                        // Colour and format codes are stripped so that a styled display name can
                        // still match the plain player name.
                        String clean = p.name.replaceAll("§[0-9a-fk-orA-FK-OR]", "");
                        info = mc.m_91403_().m_104938_(clean);
                    }
                    if (info != null) {
                        skinLocation = info.m_105337_();
                    }
                }
                if (skinLocation == null) {
                    // The fallback is derived from the uuid, so it is the default skin whenever no
                    // other source resolves.
                    skinLocation = DefaultPlayerSkin.m_118627_(p.uuid);
                }

                graphics.m_280509_(headX - 1, headY - 1, headX + headSize + 1, headY + headSize + 1, 0xFF000000);
                PlayerFaceRenderer.m_280354_(graphics, skinLocation, headX, headY, headSize);

                // Rank badge (small, top-left on the face)
                int badgeW = this.f_96547_.m_92895_(rankLabel) + 2;
                int badgeH = 8;
                int badgeX = headX - 2;
                int badgeY = headY - 2;
                graphics.m_280509_(badgeX, badgeY, badgeX + badgeW, badgeY + badgeH, 0xEE000000);
                graphics.m_280637_(badgeX, badgeY, badgeW, badgeH, borderColor);
                graphics.m_280056_(this.f_96547_, rankLabel, badgeX + 1, badgeY, rankColor, false);

                String displayName = p.name != null ? p.name : "Player";
                // Names wider than 36 px are cut to 32 px and given an ellipsis, leaving room for
                // it inside the 40 px card.
                if (this.f_96547_.m_92895_(displayName) > cardWidth - 4) {
                    displayName = this.f_96547_.m_92834_(displayName, cardWidth - 8) + "…";
                }
                int nameColor = (i == 0) ? 0xFFFFE066 : (isHovered ? 0xFFFFFFFF : 0xFFE2E8F0);
                graphics.m_280137_(this.f_96547_, displayName, cardX + cardWidth / 2, headY + headSize + 2, nameColor);

                String statText;
                // All modes show p.kills and change only the colour and suffix: Z in village
                // defense, W in arms race, K otherwise.
                if ("VILLAGE_DEFENSE".equalsIgnoreCase(mode)) {
                    statText = "§a" + p.kills + "Z";
                } else if ("ARMS_RACE".equalsIgnoreCase(mode)) {
                    statText = "§e" + p.kills + "W";
                } else {
                    statText = "§a" + p.kills + "K";
                }
                graphics.m_280137_(this.f_96547_, statText, cardX + cardWidth / 2, headY + headSize + 12, 0xFFFFFFFF);
            }
        } else {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.ui.match_end.no_stats"), midX, 100, 0xFFAAAAAA);
        }

        // The hint uses the same 2000 ms threshold as the overridden closing check.
        if (System.currentTimeMillis() - startTime > 2000) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.ui.match_end.close_hint"), midX, this.f_96544_ - 12, 0xFF888888);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Render player details on top of everything else
        if (hoveredPlayer != null) {
            renderPlayerTooltip(graphics, hoveredPlayer, hoverTipX, hoverTipY);
        }
    }

    private void renderPlayerTooltip(GuiGraphics graphics, MatchEndPacket.PlayerSummary p, int x, int y) {
        List<Component> tooltip = new ArrayList<>();
        // Unlike the card, a null name is not replaced here; string concatenation turns it into
        // the text "null".
        tooltip.add(Component.m_237113_("§6§l" + p.name));
        tooltip.add(Component.m_237115_(p.won ? "combat_zone.ui.match_end.victory" : "combat_zone.ui.match_end.defeat"));
        tooltip.add(Component.m_237113_("§8§m--------------------"));
        tooltip.add(Component.m_237110_("combat_zone.ui.match_end.placement", p.rank));
        
        boolean isVD = "VILLAGE_DEFENSE".equalsIgnoreCase(mode);
        
        if (isVD) {
            tooltip.add(Component.m_237110_("combat_zone.ui.match_end.zombie_kills", p.kills));
            tooltip.add(Component.m_237110_("combat_zone.ui.match_end.deaths", p.deaths));
            // In village defense the assists field is shown as points earned.
            tooltip.add(Component.m_237110_("combat_zone.ui.match_end.points_earned", p.assists));
        } else {
            tooltip.add(Component.m_237110_("combat_zone.ui.match_end.kills", p.kills));
            tooltip.add(Component.m_237110_("combat_zone.ui.match_end.deaths", p.deaths));
            // With no deaths the ratio equals the kill count, e.g. 5 kills give 5.00; 7 kills and
            // 2 deaths give 3.50.
            double kd = p.deaths == 0 ? p.kills : (double) p.kills / p.deaths;
            // Locale.US keeps a dot as the decimal separator whatever the client's locale is.
            tooltip.add(Component.m_237110_("combat_zone.ui.match_end.kd_ratio", String.format(Locale.US, "%.2f", kd)));
            tooltip.add(Component.m_237110_("combat_zone.ui.match_end.assists", p.assists));
            tooltip.add(Component.m_237110_("combat_zone.ui.match_end.highest_streak", p.highestStreak));
            // The nemesis line is left out when the value is null, empty or the placeholder "-".
            if (p.mostKilledBy != null && !p.mostKilledBy.isEmpty() && !"-".equals(p.mostKilledBy)) {
                tooltip.add(Component.m_237110_("combat_zone.ui.match_end.nemesis", p.mostKilledBy));
            }
        }
        
        // The separator and rating lines are added only when a non-empty performance string is
        // present.
        if (p.performance != null && !p.performance.isEmpty()) {
            tooltip.add(Component.m_237113_("§8§m--------------------"));
            tooltip.add(Component.m_237110_("combat_zone.ui.match_end.rating", p.performance));
        }
        
        graphics.m_280666_(this.f_96547_, tooltip, x, y);
    }
}
