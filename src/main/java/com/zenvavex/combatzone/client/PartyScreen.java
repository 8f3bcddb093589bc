/*
 * Draws a fixed 380×240 party menu from an OpenPartyMenuPacket snapshot and turns left clicks into
 * PartyActionPacket requests sent to the server. The render override draws the header, the close
 * button, a squad column and an invite column, and it collects at most one hover tooltip per
 * frame. The click override hit-tests the same rectangles with its own copies of the layout
 * numbers. Those numbers must therefore stay equal to the ones in the render methods, or clicks
 * will miss the drawn buttons. Skins come from getSkin, which falls back to a default derived from
 * the player's UUID.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.network.OpenPartyMenuPacket;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.PartyActionPacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class PartyScreen extends Screen {

    private static final ResourceLocation PARTY_LOGO = new ResourceLocation("combat_zone", "textures/gui/party/party_logo.png");
    private static final ResourceLocation ICON_CROWN = new ResourceLocation("combat_zone", "textures/gui/party/icon_crown.png");
    private static final ResourceLocation ICON_KICK = new ResourceLocation("combat_zone", "textures/gui/party/icon_kick.png");
    private static final ResourceLocation ICON_INVITE = new ResourceLocation("combat_zone", "textures/gui/party/icon_invite.png");
    private static final ResourceLocation ICON_LEAVE = new ResourceLocation("combat_zone", "textures/gui/party/icon_leave.png");
    private static final ResourceLocation ICON_DISBAND = new ResourceLocation("combat_zone", "textures/gui/party/icon_disband.png");

    /**
     * This class only reads the snapshot. It decides every label, button and click outcome, so the
     * screen shows the state as it was received.
     */
    private final OpenPartyMenuPacket packet;

    /**
     * Fixed panel size. Every offset below (columns at +12 and +193, both 175 wide, close button
     * at width − 24) assumes 380×240.
     */
    private final int guiWidth = 380;
    private final int guiHeight = 240;
    private int left;
    private int top;

    /**
     * Per-frame slot that the last hovered element to be drawn overwrites. It is cleared at the
     * start of each render pass.
     */
    private Component hoverTooltip = null;

    public PartyScreen(OpenPartyMenuPacket packet) {
        super(Component.m_237115_("item.combat_zone.party_item"));
        this.packet = packet;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Splits the leftover space evenly. For example, with f_96543_ = 480, left = (480 − 380) /
        // 2 = 50.
        this.left = (this.f_96543_ - this.guiWidth) / 2;
        this.top = (this.f_96544_ - this.guiHeight) / 2;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // This must be reset before drawing. Otherwise a tooltip from an earlier frame would stay
        // after the mouse leaves its element.
        this.hoverTooltip = null;
        this.m_280273_(graphics);

        // Moldura + botão de fechar
        graphics.m_280509_(this.left, this.top, this.left + this.guiWidth, this.top + this.guiHeight, 0xF010141E); // Deep glass dark
        graphics.m_280637_(this.left, this.top, this.guiWidth, this.guiHeight, 0xFF00ADB5); // Aqua core highlight
        graphics.m_280637_(this.left + 1, this.top + 1, this.guiWidth - 2, this.guiHeight - 2, 0x5500ADB5); // Inner reflexion

        // Painel Superior
        graphics.m_280509_(this.left + 1, this.top + 1, this.left + this.guiWidth - 1, this.top + 38, 0xCC182030);
        graphics.m_280163_(PARTY_LOGO, this.left + 8, this.top + 5, 0, 0, 28, 28, 28, 28);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("combat_zone.ui.party.header"), this.left + 42, this.top + 8, 0xFFFFFFFF, false);

        // The status line picks one of three keys: leader_you or leader_other (both filled with
        // leaderName) when in a party, or not_in_party otherwise.
        if (packet.inParty) {
            Component status = packet.isLeader ? 
                    Component.m_237110_("combat_zone.ui.party.leader_you", new Object[]{packet.leaderName}) : 
                    Component.m_237110_("combat_zone.ui.party.leader_other", new Object[]{packet.leaderName});
            graphics.m_280614_(this.f_96547_, status, this.left + 42, this.top + 22, 0xFFE2E8F0, false);
        } else {
            graphics.m_280614_(this.f_96547_, Component.m_237115_("combat_zone.ui.party.not_in_party"), this.left + 42, this.top + 22, 0xFFA0AEC0, false);
        }

        // ── Botão de fechar (X) ────────────────────────
        int closeX = this.left + this.guiWidth - 24;
        int closeY = this.top + 8;
        // The edges are inclusive, so the hit area is 17×17 pixels for a 16×16 box. The same test
        // is repeated in the click handler.
        boolean hCl = mouseX >= closeX && mouseX <= closeX + 16 && mouseY >= closeY && mouseY <= closeY + 16;
        graphics.m_280509_(closeX, closeY, closeX + 16, closeY + 16, hCl ? 0xFFE53E3E : 0xAA2D3748);
        graphics.m_280637_(closeX, closeY, 16, 16, hCl ? 0xFFFF6B6B : 0xFF4A5568);
        graphics.m_280137_(this.f_96547_, "\u2715", closeX + 8, closeY + 4, 0xFFFFFFFF); // Centered clean X
        if (hCl) {
            hoverTooltip = Component.m_237115_("combat_zone.ui.common.close");
        }

        // Divisória fina
        graphics.m_280509_(this.left + 4, this.top + 39, this.left + this.guiWidth - 4, this.top + 40, 0x4400ADB5);

        // Coluna Esquerda (Squad)
        renderPartyColumn(graphics, mouseX, mouseY);

        // Coluna Direita (Invite)
        renderInviteColumn(graphics, mouseX, mouseY);

        // Drawn after both columns so the tooltip sits above every other element of the frame.
        if (this.hoverTooltip != null) {
            graphics.m_280557_(this.f_96547_, this.hoverTooltip, mouseX, mouseY);
        }
    }

    /**
     * Lists up to five party members as 24-pixel cards. Each card gets a crown, promote/kick
     * buttons, or a member tag, depending on who is leader. The column ends with one action button
     * whose meaning depends on inParty and isLeader.
     */
    private void renderPartyColumn(GuiGraphics graphics, int mouseX, int mouseY) {
        int colX = this.left + 12;
        int colY = this.top + 46;
        int colW = 175;

        int memCount = packet.members.size();
        graphics.m_280614_(this.f_96547_, 
                Component.m_237110_("combat_zone.ui.party.squad_members", new Object[]{memCount}), 
                colX, colY, 0xFF00ADB5, false);

        // A height of 142 fits the five-card cap: 4 + 5 × 27 = 139.
        int boxY = colY + 12;
        int boxH = 142;
        graphics.m_280509_(colX, boxY, colX + colW, boxY + boxH, 0x880B0F19); // Glass background
        graphics.m_280637_(colX, boxY, colW, boxH, 0x442D3748); // Glass outline

        // When not in a party, or when the member list is empty, the box shows hint text instead
        // of cards.
        if (packet.inParty && !packet.members.isEmpty()) {
            int cardY = boxY + 4;
            // Anything past the fifth member is neither drawn nor clickable, because the click
            // loop uses the same cap.
            for (int i = 0; i < packet.members.size() && i < 5; i++) {
                OpenPartyMenuPacket.PartyMemberInfo mem = packet.members.get(i);
                int cardH = 24;

                boolean cardHover = mouseX >= colX + 2 && mouseX <= colX + colW - 2 && mouseY >= cardY && mouseY <= cardY + cardH;
                
                // Card do membro (contorno dourado para o líder)
                graphics.m_280509_(colX + 2, cardY, colX + colW - 2, cardY + cardH, cardHover ? 0xCC1A2333 : 0x99141B28);
                // The leader's card gets a gold outline, and other cards a grey one.
                graphics.m_280637_(colX + 2, cardY, colW - 4, cardH, mem.isLeader ? 0x88FFD700 : 0x444A5568);

                // Renderiza o rosto do jogador
                ResourceLocation skinLoc = getSkin(mem.uuid);
                PlayerFaceRenderer.m_280354_(graphics, skinLoc, colX + 5, cardY + 2, 20);

                String nameStr = mem.name;
                // A name over 78 is cut to 74 and gets an ellipsis, which leaves room for the
                // added character.
                if (this.f_96547_.m_92895_(nameStr) > 78) {
                    nameStr = this.f_96547_.m_92834_(nameStr, 74) + "\u2026";
                }
                graphics.m_280056_(this.f_96547_, nameStr, colX + 28, cardY + 4, mem.isLeader ? 0xFFFFD700 : 0xFFE2E8F0, false);

                // There are three cases. The leader's card shows a crown with a tooltip. If the
                // viewer is leader, every other card gets promote and kick buttons. Otherwise only
                // a member tag is drawn.
                if (mem.isLeader) {
                    // Coroa do líder
                    graphics.m_280163_(ICON_CROWN, colX + colW - 20, cardY + 4, 0, 0, 16, 16, 16, 16);
                    if (mouseX >= colX + colW - 20 && mouseX <= colX + colW - 4 && mouseY >= cardY + 4 && mouseY <= cardY + 20) {
                        hoverTooltip = Component.m_237115_("combat_zone.ui.party.tooltip.leader");
                    }
                } else if (packet.isLeader) {
                    // Botão Promover
                    int btnPromoteX = colX + colW - 38;
                    int btnKickX = colX + colW - 18;
                    int btnY = cardY + 4;

                    boolean hoverPromote = mouseX >= btnPromoteX && mouseX <= btnPromoteX + 16 && mouseY >= btnY && mouseY <= btnY + 16;
                    graphics.m_280509_(btnPromoteX, btnY, btnPromoteX + 16, btnY + 16, hoverPromote ? 0xDD684F12 : 0xAA2B230E);
                    graphics.m_280637_(btnPromoteX, btnY, 16, 16, hoverPromote ? 0xFFFFD700 : 0x88D4AF37);
                    graphics.m_280163_(ICON_CROWN, btnPromoteX, btnY, 0, 0, 16, 16, 16, 16);
                    if (hoverPromote) {
                        hoverTooltip = Component.m_237115_("combat_zone.ui.party.tooltip.promote");
                    }

                    // Botão Expulsar
                    boolean hoverKick = mouseX >= btnKickX && mouseX <= btnKickX + 16 && mouseY >= btnY && mouseY <= btnY + 16;
                    graphics.m_280509_(btnKickX, btnY, btnKickX + 16, btnY + 16, hoverKick ? 0xDD741818 : 0xAA3B1010);
                    graphics.m_280637_(btnKickX, btnY, 16, 16, hoverKick ? 0xFFFF4444 : 0x88B22222);
                    graphics.m_280163_(ICON_KICK, btnKickX, btnY, 0, 0, 16, 16, 16, 16);
                    if (hoverKick) {
                        hoverTooltip = Component.m_237115_("combat_zone.ui.party.tooltip.kick");
                    }
                } else {
                    graphics.m_280614_(this.f_96547_, Component.m_237115_("combat_zone.ui.party.member_tag"), colX + 28, cardY + 13, 0xFFA0AEC0, false);
                }

                // Each card advances 27 pixels: 24 of height plus a 3-pixel gap.
                cardY += cardH + 3;
            }
        } else {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.ui.party.no_squad"), colX + colW / 2, boxY + 45, 0xFF718096);
            graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.ui.party.create_hint"), colX + colW / 2, boxY + 60, 0xFF4A5568);
        }

        // Botão de ação da Squad
        int btnY = boxY + boxH + 8;
        int btnH = 22;
        // The choice of create, disband or leave here must match the branch order in the click
        // handler, so that the label shown is the action sent.
        if (!packet.inParty) {
            boolean hover = mouseX >= colX && mouseX <= colX + colW && mouseY >= btnY && mouseY <= btnY + btnH;
            graphics.m_280509_(colX, btnY, colX + colW, btnY + btnH, hover ? 0xFF00ADB5 : 0xFF0E7490);
            graphics.m_280637_(colX, btnY, colW, btnH, 0xFF38BDF8);
            graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.ui.party.btn.create"), colX + colW / 2, btnY + 7, 0xFFFFFFFF);
        } else if (packet.isLeader) {
            boolean hover = mouseX >= colX && mouseX <= colX + colW && mouseY >= btnY && mouseY <= btnY + btnH;
            graphics.m_280509_(colX, btnY, colX + colW, btnY + btnH, hover ? 0xFFDC2626 : 0xFF991B1B);
            graphics.m_280637_(colX, btnY, colW, btnH, 0xFFEF4444);
            graphics.m_280163_(ICON_DISBAND, colX + 8, btnY + 3, 0, 0, 16, 16, 16, 16);
            graphics.m_280614_(this.f_96547_, Component.m_237115_("combat_zone.ui.party.btn.disband"), colX + 32, btnY + 7, 0xFFFFFFFF, false);
        } else {
            boolean hover = mouseX >= colX && mouseX <= colX + colW && mouseY >= btnY && mouseY <= btnY + btnH;
            graphics.m_280509_(colX, btnY, colX + colW, btnY + btnH, hover ? 0xFFEA580C : 0xFFC2410C);
            graphics.m_280637_(colX, btnY, colW, btnH, 0xFFFB923C);
            graphics.m_280163_(ICON_LEAVE, colX + 8, btnY + 3, 0, 0, 16, 16, 16, 16);
            graphics.m_280614_(this.f_96547_, Component.m_237115_("combat_zone.ui.party.btn.leave"), colX + 36, btnY + 7, 0xFFFFFFFF, false);
        }
    }

    /**
     * Lists up to six players who can be invited. Cards on cooldown are drawn muted, with a
     * countdown and no invite icon. When the list is empty, three lines of scope hints are shown.
     */
    private void renderInviteColumn(GuiGraphics graphics, int mouseX, int mouseY) {
        // The column starts at 12 + 175 + 6 and ends at 368, which leaves the same 12-pixel margin
        // on the right as the left column has.
        int colX = this.left + 193;
        int colY = this.top + 46;
        int colW = 175;

        int invCount = packet.inviteables.size();
        graphics.m_280614_(this.f_96547_, 
                Component.m_237110_("combat_zone.ui.party.invite_players", new Object[]{invCount}), 
                colX, colY, 0xFFFFD700, false);

        int boxY = colY + 12;
        // This box is taller than the squad box because it holds six cards: 4 + 6 × 27 = 166 ≤
        // 172.
        int boxH = 172;
        graphics.m_280509_(colX, boxY, colX + colW, boxY + boxH, 0x880B0F19);
        graphics.m_280637_(colX, boxY, colW, boxH, 0x442D3748);

        if (packet.inviteables.isEmpty()) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.ui.party.no_players"), colX + colW / 2, boxY + 65, 0xFF718096);
            graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.ui.party.invite_scope1"), colX + colW / 2, boxY + 80, 0xFF4A5568);
            graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.ui.party.invite_scope2"), colX + colW / 2, boxY + 92, 0xFF4A5568);
        } else {
            int cardY = boxY + 4;
            // The cap of six is repeated in the click loop, so players past the sixth are neither
            // shown nor invitable.
            for (int i = 0; i < packet.inviteables.size() && i < 6; i++) {
                OpenPartyMenuPacket.InviteablePlayerInfo inv = packet.inviteables.get(i);
                int cardH = 24;

                boolean isOnCooldown = inv.cooldownSec > 0;
                boolean cardHover = mouseX >= colX + 2 && mouseX <= colX + colW - 2 && mouseY >= cardY && mouseY <= cardY + cardH;

                // Colors
                int bgColor = isOnCooldown ? 0x99202028 : (cardHover ? 0xCC172A3A : 0x99131C26);
                int outlineColor = isOnCooldown ? 0x446B7280 : (cardHover ? 0xFF00ADB5 : 0x44374151);

                graphics.m_280509_(colX + 2, cardY, colX + colW - 2, cardY + cardH, bgColor);
                graphics.m_280637_(colX + 2, cardY, colW - 4, cardH, outlineColor);

                ResourceLocation skinLoc = getSkin(inv.uuid);
                PlayerFaceRenderer.m_280354_(graphics, skinLoc, colX + 5, cardY + 2, 20);

                String nameStr = inv.name;
                // Uses looser limits than the squad column (85, trimmed to 80), because only one
                // icon occupies the right side.
                if (this.f_96547_.m_92895_(nameStr) > 85) {
                    nameStr = this.f_96547_.m_92834_(nameStr, 80) + "\u2026";
                }
                graphics.m_280056_(this.f_96547_, nameStr, colX + 28, cardY + 3, isOnCooldown ? 0xFF9CA3AF : (cardHover ? 0xFF00FFFF : 0xFFE2E8F0), false);

                // The comparison ignores case. Any other tag, including null, falls back to the
                // lobby label.
                boolean isRange = "SHOOTING RANGE".equalsIgnoreCase(inv.locationTag);
                Component locStr;
                if (isOnCooldown) {
                    // A literal, untranslated countdown. For example, cooldownSec = 12 shows the
                    // hourglass followed by "12s".
                    locStr = Component.m_237113_("\u00a7e\u23f3 " + inv.cooldownSec + "s");
                } else {
                    locStr = Component.m_237115_(isRange ? "combat_zone.ui.party.loc_range" : "combat_zone.ui.party.loc_lobby");
                }
                graphics.m_280614_(this.f_96547_, locStr, colX + 28, cardY + 13, 0xFFCBD5E1, false);

                // Leaving out the icon signals that clicking won't invite.
                if (!isOnCooldown) {
                    graphics.m_280163_(ICON_INVITE, colX + colW - 20, cardY + 4, 0, 0, 16, 16, 16, 16);
                }

                // Hovering anywhere on the card sets the tooltip, not just on the icon.
                if (cardHover) {
                    if (isOnCooldown) {
                        hoverTooltip = Component.m_237110_("combat_zone.ui.party.tooltip.cooldown", new Object[]{inv.cooldownSec});
                    } else {
                        hoverTooltip = Component.m_237110_("combat_zone.ui.party.tooltip.invite", new Object[]{inv.name});
                    }
                }

                cardY += cardH + 3;
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here. Every other button goes straight to the superclass.
        if (button != 0) return super.m_6375_(mouseX, mouseY, button);

        // Clique no Botão "X"
        int closeX = this.left + this.guiWidth - 24;
        int closeY = this.top + 8;
        if (mouseX >= closeX && mouseX <= closeX + 16 && mouseY >= closeY && mouseY <= closeY + 16) {
            this.m_7379_();
            return true;
        }

        // Clique na coluna de Esquerda (Party Actions / Kick)
        int colX = this.left + 12;
        int colY = this.top + 46;
        int colW = 175;
        int boxY = colY + 12;
        int boxH = 142;

        int btnY = boxY + boxH + 8;
        int btnH = 22;

        // Botão de ação da Squad (criar / desfazer / sair)
        if (mouseX >= colX && mouseX <= colX + colW && mouseY >= btnY && mouseY <= btnY + btnH) {
            if (!packet.inParty) {
                PacketHandler.INSTANCE.sendToServer(new PartyActionPacket(PartyActionPacket.Action.CREATE, null, ""));
                return true;
            } else if (packet.isLeader) {
                PacketHandler.INSTANCE.sendToServer(new PartyActionPacket(PartyActionPacket.Action.DISBAND, null, ""));
                return true;
            } else {
                PacketHandler.INSTANCE.sendToServer(new PartyActionPacket(PartyActionPacket.Action.LEAVE, null, ""));
                return true;
            }
        }

        // Tratar cliques Promover / Kick dentro da lista se for Líder
        if (packet.inParty && packet.isLeader) {
            int cardY = boxY + 4;
            for (int i = 0; i < packet.members.size() && i < 5; i++) {
                OpenPartyMenuPacket.PartyMemberInfo mem = packet.members.get(i);
                int cardH = 24;

                // The leader's own card has no buttons, but cardY still advances below so that
                // later cards keep their drawn positions.
                if (!mem.isLeader) {
                    int btnPromoteX = colX + colW - 38;
                    int btnKickX = colX + colW - 18;
                    int actionY = cardY + 4;

                    // Promover
                    if (mouseX >= btnPromoteX && mouseX <= btnPromoteX + 16 && mouseY >= actionY && mouseY <= actionY + 16) {
                        PacketHandler.INSTANCE.sendToServer(new PartyActionPacket(PartyActionPacket.Action.PROMOTE, mem.uuid, mem.name));
                        return true;
                    }

                    // Kick
                    if (mouseX >= btnKickX && mouseX <= btnKickX + 16 && mouseY >= actionY && mouseY <= actionY + 16) {
                        PacketHandler.INSTANCE.sendToServer(new PartyActionPacket(PartyActionPacket.Action.KICK, mem.uuid, mem.name));
                        return true;
                    }
                }
                cardY += cardH + 3;
            }
        }

        // Clique na coluna de Direita (Lista de Jogadores para Convidar)
        int invColX = this.left + 193;
        int invColY = this.top + 46;
        int invColW = 175;
        int invBoxY = invColY + 12;
        int invCardY = invBoxY + 4;

        for (int i = 0; i < packet.inviteables.size() && i < 6; i++) {
            OpenPartyMenuPacket.InviteablePlayerInfo inv = packet.inviteables.get(i);
            int cardH = 24;
            // The hit area is the whole card, not just the invite icon.
            if (mouseX >= invColX + 2 && mouseX <= invColX + invColW - 2 && mouseY >= invCardY && mouseY <= invCardY + cardH) {
                // A click on a card that is on cooldown sends nothing, but it still returns true,
                // so the click is consumed and not passed on.
                if (inv.cooldownSec <= 0) {
                    PacketHandler.INSTANCE.sendToServer(new PartyActionPacket(PartyActionPacket.Action.INVITE, inv.uuid, inv.name));
                }
                return true;
            }
            invCardY += cardH + 3;
        }

        // Reached only when no button or card was hit.
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Looks up the UUID through m_91403_ and returns that entry's skin. If the first call returns
     * null or has no entry, it falls back to DefaultPlayerSkin for the UUID, so players without an
     * entry still get a face.
     */
    private ResourceLocation getSkin(UUID uuid) {
        if (Minecraft.m_91087_().m_91403_() != null) {
            PlayerInfo info = Minecraft.m_91087_().m_91403_().m_104949_(uuid);
            if (info != null) {
                return info.m_105337_();
            }
        }
        return DefaultPlayerSkin.m_118627_(uuid);
    }
}
