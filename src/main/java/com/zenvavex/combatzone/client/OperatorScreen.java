/*
 * Runs a two-tab shop screen where the player browses operator skins and voice packs, previews
 * them, and sends buy, equip, unequip and admin requests to the server as packets. Setup loads
 * both catalogues from SkinManager and VoicePackManager and builds one price edit box that both
 * tabs share. Each frame, the render method draws the header and then the active tab, moving that
 * edit box into whichever admin panel is showing. The click, scroll and drag handlers recompute
 * the same rectangles the render code draws, so a coordinate changed in one place must be changed
 * in the other. Selection indices, scroll offsets and the model rotation live on the instance and
 * carry over from frame to frame.
 */
package com.zenvavex.combatzone.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.zenvavex.combatzone.client.audio.VoiceAudioManager;
import com.zenvavex.combatzone.game.OperatorSkin;
import com.zenvavex.combatzone.game.SkinManager;
import com.zenvavex.combatzone.game.VoicePackManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class OperatorScreen extends Screen {

    /**
     * Decides which list, preview and right-hand panel are drawn and which click handler receives
     * presses; it changes only through the two header tabs in the click handler.
     */
    public enum Tab {
        SKINS,
        VOICES
    }

    private Tab currentTab = Tab.SKINS;

    // Skins tab data
    private final List<OperatorSkin> skins = new ArrayList<>();
    /**
     * Row in skins that is highlighted. Row 0 is the built-in default entry, and admin delete is
     * never offered for it, so the list keeps at least one row and index 0 stays valid.
     */
    private int selectedIndex = 0;
    /**
     * Extra yaw in degrees added to the 180° base facing of the preview model. Scrolling changes
     * it by 15 per notch and dragging by 1.8 per pixel, with no wraparound or clamp.
     */
    private float modelRotation = 0.0f;
    /**
     * Set by a press inside the preview area in handleSkinsClick and cleared by any release; drag
     * events rotate the model only while this is true.
     */
    private boolean isDragging = false;
    /**
     * Last pointer x seen during a drag, used to work out movement when the drag event reports a
     * dragX of 0.
     */
    private double lastMouseX = 0.0;
    private final long openedTime;
    /**
     * Pixel offset of the skin list. The scroll handler clamps it to the range 0 to maxScroll, and
     * renderSkinsTab clamps the upper bound again each frame.
     */
    private int scrollOffset = 0;
    /**
     * Recomputed on every frame by renderSkinsTab. The scroll handler tests it, so before the
     * first frame it is 0 and the skin list ignores the wheel.
     */
    private int maxScroll = 0;

    private final java.util.Set<String> localUnlocked = new java.util.HashSet<>();
    private String localEquipped = "";

    // Voices tab data
    private final List<VoicePackManager.VoicePack> voicePacks = new ArrayList<>();
    /**
     * Row in voicePacks that is highlighted; loadVoices moves it only when the equipped voice id
     * is found, otherwise it keeps its previous value.
     */
    private int selectedVoiceIndex = 0;
    /**
     * Pixel offset of the voice list, clamped between 0 and maxVoiceScroll by the scroll handler.
     */
    private int voiceScrollOffset = 0;
    /**
     * Recomputed on every frame by renderVoicesTab from the number of packs and the list height.
     */
    private int maxVoiceScroll = 0;

    /**
     * Single edit box shared by both tabs. updateSelection writes the selected item's price into
     * it, the tab render code moves it and toggles its visibility, and the admin Set buttons read
     * it back. Its filter admits only digits, at most six, so parsing never sees a sign and the
     * value stays below 1,000,000.
     */
    private EditBox priceEditBox;
    /**
     * Preview model drawn in the skins tab; created lazily by getOrCreateDummyPlayer and reused
     * afterwards.
     */
    private RemotePlayer dummyPlayer = null;

    /**
     * Builds the preview player only once a level exists and returns null before that. Later calls
     * return the same instance, so the walk animation keeps its state across frames. The profile
     * id is SkinManager.DUMMY_PREVIEW_UUID rather than the local player's id.
     */
    private RemotePlayer getOrCreateDummyPlayer(Minecraft mc) {
        if (dummyPlayer == null && mc.f_91073_ != null) {
            com.mojang.authlib.GameProfile fakeProfile = new com.mojang.authlib.GameProfile(
                    com.zenvavex.combatzone.game.SkinManager.DUMMY_PREVIEW_UUID, "OperatorPreview");
            dummyPlayer = new RemotePlayer(mc.f_91073_, fakeProfile);
            // Starts the limb-swing speed at 0.7 so the model is already walking the first time it
            // is drawn.
            dummyPlayer.f_267362_.m_267771_(0.7F);
        }
        return dummyPlayer;
    }

    /**
     * Per-tick hook: ticks the edit box and advances the preview model's tick counter and walk
     * animation, which keeps its limbs swinging between frames.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        if (priceEditBox != null) priceEditBox.m_94120_();
        if (dummyPlayer != null) {
            dummyPlayer.f_19797_++;
            dummyPlayer.f_267362_.m_267566_(0.7F, 0.4F);
        }
    }

    /**
     * The title is a translation key resolved by the client language.
     */
    public OperatorScreen() {
        super(Component.m_237115_("combat_zone.ui.operator.title"));
        this.openedTime = System.currentTimeMillis();
    }

    /**
     * Admin tools need both permission level 2 or higher and creative mode. If either is missing,
     * the reload button, price editor and delete button stay hidden. The check runs afresh on
     * every frame and every click, so a change of game mode while the screen is open takes effect
     * at once.
     */
    private boolean isCreativeAdmin() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && mc.f_91074_.m_20310_(2) && mc.f_91074_.m_7500_();
    }

    /**
     * Loads both catalogues before building the edit box, because updateSelection at the end reads
     * from the lists.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        loadSkins();
        loadVoices();

        // The panel is at most 460×250 and keeps a 10 px margin. For example, a 854×480 scaled
        // window gives w 460, h 250, x 197 and y 115.
        int w = Math.min(460, this.f_96543_ - 20);
        int h = Math.min(250, this.f_96544_ - 20);
        int x = (this.f_96543_ - w) / 2;
        int y = (this.f_96544_ - h) / 2;

        int rightX = x + w - 125;

        // Only the starting position; the tab render code moves the box every frame it is shown.
        int editY = y + 130;
        this.priceEditBox = new EditBox(this.f_96547_, rightX, editY, 56, 16, Component.m_237115_("combat_zone.ui.operator.price_box"));
        // Rejects any edit that would leave a non-digit character, so the text is always empty or
        // all digits.
        this.priceEditBox.m_94153_(s -> s.matches("\\d*"));
        this.priceEditBox.m_94199_(6);
        // Initial visibility only; each tab render call sets it again from the admin check and the
        // selected item.
        this.priceEditBox.m_94194_(isCreativeAdmin());
        // Registers the box as a child so it can take focus and keyboard input. It is not added as
        // a renderable, so the tab code draws it explicitly.
        this.m_7787_(this.priceEditBox);

        // Pushes the initial selection so the preview skin and the price box match the highlighted
        // skin from the first frame.
        updateSelection();
    }

    /**
     * Rebuilds the skin list with the default entry first and SkinManager's skins after it. It
     * then highlights the row whose texture equals the player's current custom skin. If nothing
     * matches, selectedIndex and localEquipped keep their previous values. The default entry has a
     * null texture, so it is never matched here.
     */
    private void loadSkins() {
        skins.clear();
        // 0. Default Minecraft Skin (free default)
        skins.add(new OperatorSkin("", "Default Minecraft Skin", 0, null, "default", true));
        skins.addAll(SkinManager.getAllSkins());
        
        // Try to locate the player's current skin in our list and highlight it
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            ResourceLocation currentCustom = SkinManager.getClientSkin(mc.f_91074_.m_20148_());
            if (currentCustom != null) {
                for (int i = 0; i < skins.size(); i++) {
                    // The null check skips the default entry, whose texture location is null.
                    if (skins.get(i).getTextureLocation() != null && skins.get(i).getTextureLocation().equals(currentCustom)) {
                        this.selectedIndex = i;
                        this.localEquipped = skins.get(i).getId();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reloads voice packs and highlights the one whose id equals the equipped voice, ignoring
     * case; the first match wins.
     */
    private void loadVoices() {
        voicePacks.clear();
        voicePacks.addAll(VoicePackManager.getAllVoices());
        String myVoice = VoicePackManager.getClientEquippedVoice();
        for (int i = 0; i < voicePacks.size(); i++) {
            if (voicePacks.get(i).getId().equalsIgnoreCase(myVoice)) {
                selectedVoiceIndex = i;
                break;
            }
        }
    }

    /**
     * Syncs side effects with the highlighted row of the active tab. In the skins tab it sets the
     * client preview skin and writes the price into the box. In the voices tab it only writes the
     * price, leaving the preview skin as last set. An out-of-range index does nothing.
     */
    private void updateSelection() {
        if (currentTab == Tab.SKINS) {
            if (selectedIndex >= 0 && selectedIndex < skins.size()) {
                OperatorSkin skin = skins.get(selectedIndex);
                com.zenvavex.combatzone.game.SkinManager.setClientPreviewSkin(skin.getId());
                if (priceEditBox != null) {
                    priceEditBox.m_94144_(String.valueOf(skin.getPrice()));
                }
            }
        } else {
            if (selectedVoiceIndex >= 0 && selectedVoiceIndex < voicePacks.size()) {
                VoicePackManager.VoicePack vp = voicePacks.get(selectedVoiceIndex);
                if (priceEditBox != null) {
                    priceEditBox.m_94144_(String.valueOf(vp.getPrice()));
                }
            }
        }
    }

    /**
     * Returning false keeps the game running instead of pausing singleplayer while the shop is
     * open.
     */
    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Clears the preview skin before closing so the preview choice does not stay applied after the
     * screen is gone.
     */
    @Override
    public void m_7379_() {
        com.zenvavex.combatzone.game.SkinManager.setClientPreviewSkin(null);
        super.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Draws in this order: background, full-screen gradient, panel, header, tabs, coin badge,
        // admin reload, active tab, then the registered widgets.
        this.m_280273_(graphics);
        graphics.m_280024_(0, 0, this.f_96543_, this.f_96544_, -670824687, -301858040);
        // Flushes pending draws, then clears only the depth buffer (bit 256), so the panels drawn
        // next are not hidden by depth left from the background.
        graphics.m_280262_();
        RenderSystem.clear(256, Minecraft.f_91002_);

        int w = Math.min(460, this.f_96543_ - 20);
        int h = Math.min(250, this.f_96544_ - 20);
        int x = (this.f_96543_ - w) / 2;
        int y = (this.f_96544_ - h) / 2;

        // Panel body, a one-pixel outline, then a 2 px accent strip along the top edge.
        graphics.m_280509_(x, y, x + w, y + h, -234156263);
        graphics.m_280637_(x, y, w, h, 871734795);
        graphics.m_280509_(x, y, x + w, y + 2, -680437);

        // --- Tabs Layout ---
        int headerH = 26;
        // Header band 26 px tall with a 1 px divider on its last row; tab content starts below
        // headerH.
        graphics.m_280509_(x + 1, y + 2, x + w - 1, y + headerH, -586082265);
        graphics.m_280509_(x + 1, y + headerH - 1, x + w - 1, y + headerH, 0x22FFFFFF);

        // Tab 1: Skins
        int tab1X = x + 8;
        int tab1W = 100;
        int tab1H = 18;
        int tab1Y = y + 4;
        // The hover test includes the edges; the click handler tests the same rectangle, so the
        // two must change together.
        boolean isTab1Hover = mouseX >= tab1X && mouseX <= tab1X + tab1W && mouseY >= tab1Y && mouseY <= tab1Y + tab1H;
        // Being the selected tab takes precedence over hover; a hovered selected tab keeps its
        // selected colour.
        int tab1Bg = currentTab == Tab.SKINS ? -584752149 : (isTab1Hover ? 0x661E293B : 0x330F172A);
        int tab1Border = currentTab == Tab.SKINS ? -10443270 : 0x44FFFFFF;
        graphics.m_280509_(tab1X, tab1Y, tab1X + tab1W, tab1Y + tab1H, tab1Bg);
        graphics.m_280637_(tab1X, tab1Y, tab1W, tab1H, tab1Border);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.ui.operator.tab_skins"), tab1X + tab1W / 2, tab1Y + 5, -1);

        // Tab 2: Voices
        int tab2X = tab1X + tab1W + 4;
        int tab2W = 100;
        int tab2H = 18;
        int tab2Y = y + 4;
        boolean isTab2Hover = mouseX >= tab2X && mouseX <= tab2X + tab2W && mouseY >= tab2Y && mouseY <= tab2Y + tab2H;
        int tab2Bg = currentTab == Tab.VOICES ? -586836375 : (isTab2Hover ? 0x661E293B : 0x330F172A);
        int tab2Border = currentTab == Tab.VOICES ? -13315175 : 0x44FFFFFF;
        graphics.m_280509_(tab2X, tab2Y, tab2X + tab2W, tab2Y + tab2H, tab2Bg);
        graphics.m_280637_(tab2X, tab2Y, tab2W, tab2H, tab2Border);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.ui.operator.tab_voices"), tab2X + tab2W / 2, tab2Y + 5, -1);

        // --- Coins + Admin Tools header HUD ---
        int coins = com.zenvavex.combatzone.game.SkinManager.getClientCoins();
        String coinStr = net.minecraft.client.resources.language.I18n.m_118938_("combat_zone.ui.operator.coins", coins);
        int cw = this.f_96547_.m_92895_(coinStr);
        graphics.m_280509_(x + w - cw - 18, y + 5, x + w - 8, y + 21, -300013253);
        graphics.m_280637_(x + w - cw - 18, y + 5, cw + 10, 16, 0x88F59E0B);
        graphics.m_280056_(this.f_96547_, coinStr, x + w - cw - 13, y + 9, 0xFFFFD700, false);

        boolean isAdmin = isCreativeAdmin();
        if (isAdmin) {
            // The reload button sits 96 px left of the badge and is 90 px wide, leaving a 6 px
            // gap, so it shifts as the coin text grows.
            int reloadX = x + w - cw - 18 - 96;
            int reloadY = y + 5;
            int reloadW = 90;
            int reloadH = 16;
            boolean isReloadHovered = mouseX >= reloadX && mouseX <= reloadX + reloadW && mouseY >= reloadY && mouseY <= reloadY + reloadH;
            graphics.m_280509_(reloadX, reloadY, reloadX + reloadW, reloadY + reloadH, isReloadHovered ? -586909609 : -1442422970);
            graphics.m_280637_(reloadX, reloadY, reloadW, reloadH, -15681151);
            
            // The label follows the active tab because the click on this button reloads only that
            // tab's catalogue.
            Component reloadText = Component.m_237115_(currentTab == Tab.SKINS ? "combat_zone.ui.operator.reload_skins" : "combat_zone.ui.operator.reload_voices");
            graphics.m_280653_(this.f_96547_, reloadText, reloadX + reloadW / 2, reloadY + 4, -1);
        }

        // --- Active Tab Content ---
        if (currentTab == Tab.SKINS) {
            // The admin flag computed once above is passed down, so the header and the tab agree
            // within one frame.
            renderSkinsTab(graphics, mouseX, mouseY, partialTicks, x, y, w, h, headerH, isAdmin);
        } else {
            renderVoicesTab(graphics, mouseX, mouseY, partialTicks, x, y, w, h, headerH, isAdmin);
        }
        
        // Called last so registered renderables draw on top of the custom panels.
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    /**
     * Draws the skins tab in three columns: a scrollable list on the left, the rotating player
     * preview in the middle, and on the right the details, admin tools and action button.
     */
    private void renderSkinsTab(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks, int x, int y, int w, int h, int headerH, boolean isAdmin) {
        Minecraft mc = Minecraft.m_91087_();
        // 1. Skin list panel
        int listX = x + 6;
        int listY = y + headerH + 6;
        int listW = 140;
        int listH = h - headerH - 12;
        graphics.m_280509_(listX, listY, listX + listW, listY + listH, 0x55080C14);
        graphics.m_280637_(listX, listY, listW, listH, 0x22FFFFFF);

        int itemH = 28;
        // Each row takes 28 px plus a 3 px gap, 31 px in all. For example, 10 skins need 310 px;
        // with a list height of 212 (250 − 26 − 12), maxScroll becomes 98.
        int totalItemsH = skins.size() * (itemH + 3);
        maxScroll = Math.max(0, totalItemsH - listH);
        // Pulls the offset back when the list has shrunk, for example after a delete or reload.
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        
        // Enforce clipping in the sidebar
        graphics.m_280588_(listX, listY, listX + listW, listY + listH);
        int itemY = listY - scrollOffset;
        for (int i = 0; i < skins.size(); i++) {
            OperatorSkin skin = skins.get(i);
            boolean isSelected = i == selectedIndex;
            boolean isHovered = mouseX >= listX + 2 && mouseX <= listX + listW - 2 && mouseY >= itemY && mouseY <= itemY + itemH;
            int bgCol = isSelected ? -583302410 : (isHovered ? 0x661E293B : 0x440F172A);
            int borderCol = isSelected ? -10443270 : (isHovered ? 0x66FFFFFF : 0x22FFFFFF);
            graphics.m_280509_(listX + 2, itemY, listX + listW - 2, itemY + itemH, bgCol);
            graphics.m_280637_(listX + 2, itemY, listW - 4, itemH, borderCol);

            String name = skin.getDisplayName();
            // Names too wide for the row are cut and get an ellipsis. With listW 140, text wider
            // than 128 px is cut to 124 px plus the ellipsis.
            if (this.f_96547_.m_92895_(name) > listW - 12) {
                name = this.f_96547_.m_92834_(name, listW - 16) + "…";
            }
            int nameColor = isSelected ? -1 : 0xFFE2E8F0;
            graphics.m_280056_(this.f_96547_, name, listX + 6, itemY + 4, nameColor, false);

            // Looked up for every row on every frame. With no player the id is the empty string,
            // which equals the default entry's id, so the default row then shows as equipped.
            String equippedId = mc.f_91074_ != null ? com.zenvavex.combatzone.game.SkinManager.getClientEquippedSkin(mc.f_91074_.m_20148_()) : "";
            boolean isEquipped = skin.getId().equals(equippedId);
            
            // Check unlocked status (default skin and free skins (price <= 0) are always unlocked)
            boolean isUnlocked = skin.getId().isEmpty() || skin.getPrice() <= 0 || com.zenvavex.combatzone.game.SkinManager.isClientSkinUnlocked(skin.getId());

            String statusTag;
            int tagColor;
            // Tag precedence: equipped, then default, then unlocked, then the price in coins.
            if (isEquipped) {
                statusTag = net.minecraft.client.resources.language.I18n.m_118938_("combat_zone.ui.operator.status_equipped");
                tagColor = 0xFF10B981;
            } else if (skin.getId().isEmpty()) {
                statusTag = net.minecraft.client.resources.language.I18n.m_118938_("combat_zone.ui.operator.status_default");
                tagColor = 0xFF00FF7F;
            } else if (isUnlocked) {
                statusTag = net.minecraft.client.resources.language.I18n.m_118938_("combat_zone.ui.operator.status_unlocked");
                tagColor = 0xFF60A5FA;
            } else {
                statusTag = "§6🪙 " + skin.getPrice();
                tagColor = 0xFFFFD700;
            }
            graphics.m_280056_(this.f_96547_, statusTag, listX + 6, itemY + 16, tagColor, false);

            // Step matches the 31 px stride that handleSkinsClick divides by.
            itemY += itemH + 3;
        }
        graphics.m_280618_(); // Turn off clipping

        // 2. Center area model preview viewport
        int centerModelX = x + listW + (w - listW) / 2 - 20;
        int centerModelY = y + h - 25;
        graphics.m_280509_(centerModelX - 36, centerModelY - 3, centerModelX + 36, centerModelY + 3, 0x551E293B);
        graphics.m_280637_(centerModelX - 36, centerModelY - 3, 72, 6, 0x883B82F6);

        // Skin rendering: Scissor-test to prevent overflow into right panel/center panel
        if (mc.f_91073_ != null) {
            RemotePlayer dummy = getOrCreateDummyPlayer(mc);
            if (dummy != null) {
                // Writes the same yaw into the body, head and rotation fields and their
                // previous-frame copies, so interpolation between frames adds no blending and the
                // model faces exactly the chosen angle.
                float rot = 180.0f + modelRotation;
                dummy.f_20883_ = rot;
                dummy.f_20884_ = rot;
                dummy.f_20885_ = rot;
                dummy.f_20886_ = rot;
                dummy.m_146922_(rot);
                dummy.f_19859_ = rot;
                dummy.m_146926_(0.0f);
                dummy.f_19860_ = 0.0f;
                // If the limb-swing speed has fallen below 0.2, it is set back to 0.7 so the walk
                // cycle never stops.
                if (dummy.f_267362_.m_267731_() < 0.2F) {
                    dummy.f_267362_.m_267771_(0.7F);
                }

                // Flush and depth clear before the model, so it depth-tests only against itself
                // and draws over the panels.
                graphics.m_280262_();
                RenderSystem.clear(256, Minecraft.f_91002_);
                
                int rightX = x + w - 125;
                // Scissor limited to the gap between the list and the right panel, so a large or
                // turned model cannot spill over either.
                graphics.m_280588_(listX + listW + 2, y + headerH + 2, rightX - 2, y + h - 4);
                
                // Half-turn about Z, matching the screen's downward y axis, passed as the model
                // pose; scale is 70 and no separate camera rotation is given.
                org.joml.Quaternionf pose = new org.joml.Quaternionf().rotationXYZ(0.0f, 0.0f, (float) Math.PI);
                net.minecraft.client.gui.screens.inventory.InventoryScreen.m_280432_(graphics, centerModelX, centerModelY, 70, pose, null, dummy);
                graphics.m_280618_();

                // A second flush and depth clear after the model, so text and buttons drawn later
                // are not hidden behind its depth.
                graphics.m_280262_();
                RenderSystem.clear(256, Minecraft.f_91002_);
            }
        }

        // 3. Right panel purchase & stats panel
        int rightX = x + w - 125;
        int rightY = y + headerH + 8;
        int rightW = 115;
        
        if (selectedIndex >= 0 && selectedIndex < skins.size()) {
            OperatorSkin selSkin = skins.get(selectedIndex);
            graphics.m_280614_(this.f_96547_, Component.m_237115_("combat_zone.ui.operator.label_operator"), rightX, rightY, 0xFFFFD700, false);
            String selName = selSkin.getDisplayName();
            if (this.f_96547_.m_92895_(selName) > rightW) {
                selName = this.f_96547_.m_92834_(selName, rightW - 8) + "…";
            }
            graphics.m_280056_(this.f_96547_, "§f" + selName, rightX, rightY + 12, -1, false);

            graphics.m_280614_(this.f_96547_, Component.m_237115_("combat_zone.ui.operator.label_price"), rightX, rightY + 30, 0xFF94A3B8, false);
            // The price line reads free-default for the empty id, free for a price of 0 or below,
            // and otherwise the coin amount.
            String prStr = selSkin.getId().isEmpty() ? net.minecraft.client.resources.language.I18n.m_118938_("combat_zone.ui.operator.free_default") : (selSkin.getPrice() <= 0 ? net.minecraft.client.resources.language.I18n.m_118938_("combat_zone.ui.operator.free") : "§6🪙 " + selSkin.getPrice());
            graphics.m_280056_(this.f_96547_, prStr, rightX, rightY + 41, -1, false);

            // Model type representation
            graphics.m_280614_(this.f_96547_, Component.m_237115_("combat_zone.ui.operator.label_model"), rightX, rightY + 61, 0xFF94A3B8, false);
            graphics.m_280056_(this.f_96547_, "§f" + selSkin.getModelType().toUpperCase(), rightX, rightY + 71, 0xFFE2E8F0, false);

            // Admin creative controls
            if (isAdmin && !selSkin.getId().isEmpty()) {
                graphics.m_280509_(rightX, rightY + 84, rightX + rightW, rightY + 85, 0x33DC2626);
                graphics.m_280614_(this.f_96547_, Component.m_237115_("combat_zone.ui.operator.admin_tools"), rightX, rightY + 88, -1096636, false);

                // EditBox & Set button
                int editY = rightY + 100;
                // Moves the shared box to this panel every frame and draws it here, because it is
                // not drawn as a renderable.
                if (priceEditBox != null) {
                    priceEditBox.m_94194_(true);
                    priceEditBox.m_252865_(rightX);
                    priceEditBox.m_253211_(editY);
                    priceEditBox.m_88315_(graphics, mouseX, mouseY, partialTicks);
                }
                // The box is 56 px wide at rightX, and the Set button starts 60 px in and is 55
                // wide, ending flush with the 115 px column.
                int setBtnX = rightX + 60;
                int setBtnW = 55;
                int setBtnH = 16;
                boolean isSetHovered = mouseX >= setBtnX && mouseX <= setBtnX + setBtnW && mouseY >= editY && mouseY <= editY + setBtnH;
                graphics.m_280509_(setBtnX, editY, setBtnX + setBtnW, editY + setBtnH, isSetHovered ? -584752149 : -1440919848);
                graphics.m_280637_(setBtnX, editY, setBtnW, setBtnH, -12877066);
                graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.ui.operator.btn_set"), setBtnX + setBtnW / 2, editY + 4, -1);

                // Quick buttons [-50] [+50] [FREE]
                int qY = editY + 19;
                boolean hM50 = mouseX >= rightX && mouseX <= rightX + 36 && mouseY >= qY && mouseY <= qY + 15;
                graphics.m_280509_(rightX, qY, rightX + 36, qY + 15, hM50 ? -582527639 : -2009906859);
                graphics.m_280637_(rightX, qY, 36, 15, 0x44FFFFFF);
                graphics.m_280137_(this.f_96547_, "§7-50", rightX + 18, qY + 4, -1);

                boolean hP50 = mouseX >= rightX + 39 && mouseX <= rightX + 75 && mouseY >= qY && mouseY <= qY + 15;
                graphics.m_280509_(rightX + 39, qY, rightX + 75, qY + 15, hP50 ? -582527639 : -2009906859);
                graphics.m_280637_(rightX + 39, qY, 36, 15, 0x44FFFFFF);
                graphics.m_280137_(this.f_96547_, "§e+50", rightX + 57, qY + 4, -1);

                boolean hFree = mouseX >= rightX + 78 && mouseX <= rightX + rightW && mouseY >= qY && mouseY <= qY + 15;
                graphics.m_280509_(rightX + 78, qY, rightX + rightW, qY + 15, hFree ? -586836375 : -2012972969);
                graphics.m_280637_(rightX + 78, qY, rightW - 78, 15, 0x6610B981);
                graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.ui.operator.btn_free"), rightX + 78 + (rightW - 78) / 2, qY + 4, -1);

                // Permanent Delete button
                int delY = qY + 18;
                int delH = 16;
                boolean isDelHovered = mouseX >= rightX && mouseX <= rightX + rightW && mouseY >= delY && mouseY <= delY + delH;
                graphics.m_280509_(rightX, delY, rightX + rightW, delY + delH, isDelHovered ? -575071204 : -1434510051);
                graphics.m_280637_(rightX, delY, rightW, delH, -1096636);
                graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.ui.operator.btn_delete_skin"), rightX + rightW / 2, delY + 4, -1);
            } else {
                if (priceEditBox != null) priceEditBox.m_94194_(false);
            }

            // Action button(s): Buy, Equip, or Unequip
            int btnY = y + h - 34;
            int btnH = 22;
            
            String equippedId = mc.f_91074_ != null ? com.zenvavex.combatzone.game.SkinManager.getClientEquippedSkin(mc.f_91074_.m_20148_()) : "";
            boolean isEquipped = selSkin.getId().equals(equippedId);
            boolean isUnlocked = selSkin.getId().isEmpty() || selSkin.getPrice() <= 0 || com.zenvavex.combatzone.game.SkinManager.isClientSkinUnlocked(selSkin.getId());
            
            String btnText;
            int btnBg;
            int btnBorder;

            // Same precedence as the list tags; the buy label formats the price into its
            // translation.
            if (isEquipped) {
                btnText = net.minecraft.client.resources.language.I18n.m_118938_("combat_zone.ui.operator.btn_equipped");
                btnBg = -1442547625; // greenish
                btnBorder = -15681151;
            } else if (selSkin.getId().isEmpty()) {
                btnText = net.minecraft.client.resources.language.I18n.m_118938_("combat_zone.ui.operator.btn_default_skin");
                btnBg = -2011284854; // blue tint
                btnBorder = -12877066;
            } else if (isUnlocked) {
                btnText = net.minecraft.client.resources.language.I18n.m_118938_("combat_zone.ui.operator.btn_equip");
                btnBg = -1442675513; // sky blue tint
                btnBorder = -13058568;
            } else {
                btnText = net.minecraft.client.resources.language.I18n.m_118938_("combat_zone.ui.operator.btn_buy", selSkin.getPrice());
                btnBg = -1433255922; // amber tint
                btnBorder = -680437;
            }

            boolean isBtnHovered = mouseX >= rightX && mouseX <= rightX + rightW && mouseY >= btnY && mouseY <= btnY + btnH;
            // Keeps the RGB and forces alpha to 0xDD on hover, whatever the base alpha was.
            if (isBtnHovered) btnBg = (btnBg & 0x00FFFFFF) | 0xDD000000;

            graphics.m_280509_(rightX, btnY, rightX + rightW, btnY + btnH, btnBg);
            graphics.m_280637_(rightX, btnY, rightW, btnH, btnBorder);
            graphics.m_280137_(this.f_96547_, btnText, rightX + rightW / 2, btnY + 7, -1);
        }
    }

    /**
     * Draws the voices tab: a 130 px list on the left, a centre panel with the title, sample
     * button and either admin info or a description, and a 105 px right column with price, admin
     * tools and the action button.
     */
    private void renderVoicesTab(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks, int x, int y, int w, int h, int headerH, boolean isAdmin) {
        // 1. Voice list on left panel
        int listX = x + 6;
        int listY = y + headerH + 6;
        int listW = 130;
        int listH = h - headerH - 12;
        graphics.m_280509_(listX, listY, listX + listW, listY + listH, 0x55080C14);
        graphics.m_280637_(listX, listY, listW, listH, 0x22FFFFFF);

        int itemH = 28;
        int totalItemsH = voicePacks.size() * (itemH + 3);
        // Recomputed every frame; unlike the skins tab, the offset is clamped only when the wheel
        // moves it.
        maxVoiceScroll = Math.max(0, totalItemsH - listH);

        graphics.m_280588_(listX, listY, listX + listW, listY + listH);
        int itemY = listY - voiceScrollOffset;
        
        // Fetched once per frame and compared ignoring case, both for the list tags and for the
        // right panel.
        String clientEquipped = VoicePackManager.getClientEquippedVoice();
        for (int i = 0; i < voicePacks.size(); i++) {
            VoicePackManager.VoicePack vp = voicePacks.get(i);
            boolean isSelected = i == selectedVoiceIndex;
            boolean isHovered = mouseX >= listX + 2 && mouseX <= listX + listW - 2 && mouseY >= itemY && mouseY <= itemY + itemH;
            int bgCol = isSelected ? -586836375 : (isHovered ? 0x661E293B : 0x440F172A);
            int borderCol = isSelected ? -13315175 : (isHovered ? 0x66FFFFFF : 0x22FFFFFF);
            graphics.m_280509_(listX + 2, itemY, listX + listW - 2, itemY + itemH, bgCol);
            graphics.m_280637_(listX + 2, itemY, listW - 4, itemH, borderCol);

            String name = vp.getDisplayName();
            if (this.f_96547_.m_92895_(name) > listW - 12) {
                name = this.f_96547_.m_92834_(name, listW - 16) + "…";
            }
            graphics.m_280056_(this.f_96547_, name, listX + 6, itemY + 4, isSelected ? -1 : 0xFFE2E8F0, false);

            String tag;
            int tagColor;
            if (vp.getId().equalsIgnoreCase(clientEquipped)) {
                tag = net.minecraft.client.resources.language.I18n.m_118938_("combat_zone.ui.operator.status_equipped");
                tagColor = 0xFF10B981;
            } else {
                boolean unlocked = VoicePackManager.isClientVoiceUnlocked(vp.getId());
                if (unlocked) {
                    tag = net.minecraft.client.resources.language.I18n.m_118938_("combat_zone.ui.operator.status_unlocked");
                    tagColor = 0xFF60A5FA;
                } else {
                    tag = "§6🪙 " + vp.getPrice();
                    tagColor = 0xFFFFD700;
                }
            }
            graphics.m_280056_(this.f_96547_, tag, listX + 6, itemY + 16, tagColor, false);
            itemY += itemH + 3;
        }
        graphics.m_280618_();

        // 2. Right panel for Action Buttons and Admin
        int rightW = 105;
        int rightX = x + w - rightW - 8;
        int rightY = y + headerH + 8;

        // 3. Center panel for testing samples and Admin info
        int centerX = listX + listW + 8;
        int centerY = y + headerH + 8;
        int centerW = rightX - centerX - 10;
        graphics.m_280509_(centerX, centerY, centerX + centerW, centerY + h - headerH - 16, 0x440A0F1D);
        graphics.m_280637_(centerX, centerY, centerW, h - headerH - 16, 0x2234D399);

        if (selectedVoiceIndex >= 0 && selectedVoiceIndex < voicePacks.size()) {
            VoicePackManager.VoicePack vp = voicePacks.get(selectedVoiceIndex);
            String title = net.minecraft.client.resources.language.I18n.m_118938_("combat_zone.ui.operator.voice_title", vp.getDisplayName());
            // The title is cut with an ellipsis when it is wider than the panel less 16 px.
            if (this.f_96547_.m_92895_(title) > centerW - 16) {
                title = this.f_96547_.m_92834_(title, centerW - 24) + "…";
            }
            graphics.m_280056_(this.f_96547_, title, centerX + 8, centerY + 10, -1, false);

            // Testing button to play sample
            int testBtnX = centerX + 8;
            int testBtnY = centerY + 28;
            // The sample button is at most 125 px wide but narrows with the centre panel; the
            // click handler computes the same width.
            int testBtnW = Math.min(125, centerW - 16);
            int testBtnH = 20;
            boolean isTestHover = mouseX >= testBtnX && mouseX <= testBtnX + testBtnW && mouseY >= testBtnY && mouseY <= testBtnY + testBtnH;
            graphics.m_280509_(testBtnX, testBtnY, testBtnX + testBtnW, testBtnY + testBtnH, isTestHover ? -586106495 : -1442547625);
            graphics.m_280637_(testBtnX, testBtnY, testBtnW, testBtnH, -13315175);
            graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.ui.operator.test_sample"), testBtnX + testBtnW / 2, testBtnY + 6, -1);

            // Additional details or administrative tips
            int descW = centerW - 16;
            if (isAdmin) {
                int adminY = centerY + 56;
                graphics.m_280509_(centerX + 8, adminY - 4, centerX + centerW - 8, adminY - 3, 0x3334D399);
                graphics.m_280614_(this.f_96547_, Component.m_237115_("combat_zone.ui.operator.admin_info"), centerX + 8, adminY, -278748, false);
                
                // config/combat_zone/voices/<id>/
                String folderStr = "config/combat_zone/voices/" + vp.getId() + "/";
                if (this.f_96547_.m_92895_(folderStr) > descW) {
                    folderStr = this.f_96547_.m_92834_(folderStr, descW - 8) + "…";
                }
                graphics.m_280614_(this.f_96547_, Component.m_237110_("combat_zone.ui.operator.folder", folderStr), centerX + 8, adminY + 13, -3418655, false);
                
                // Count
                int loadedFiles = vp.getAudioFiles().size();
                graphics.m_280614_(this.f_96547_, Component.m_237110_("combat_zone.ui.operator.audio_loaded", loadedFiles, com.zenvavex.combatzone.game.VoicePackManager.ALL_ACTIONS.size()), centerX + 8, adminY + 25, 0xFFE2E8F0, false);
                
                // Categories
                graphics.m_280614_(this.f_96547_, Component.m_237115_("combat_zone.ui.operator.voice_cats"), centerX + 8, adminY + 37, 0xFF93C5FD, false);
                graphics.m_280614_(this.f_96547_, Component.m_237115_("combat_zone.ui.operator.formats"), centerX + 8, adminY + 49, 0xFF94A3B8, false);
            } else {
                // Description details for non-admins
                int descY = centerY + 58;
                // Non-admins get the wrapped description, one line every 12 px.
                java.util.List<net.minecraft.util.FormattedCharSequence> split = this.f_96547_.m_92923_(
                    Component.m_237115_("combat_zone.ui.operator.voice_desc"), descW
                );
                for (net.minecraft.util.FormattedCharSequence line : split) {
                    graphics.m_280649_(this.f_96547_, line, centerX + 8, descY, 0xFF94A3B8, false);
                    descY += 12;
                }
            }
        }

        if (selectedVoiceIndex >= 0 && selectedVoiceIndex < voicePacks.size()) {
            VoicePackManager.VoicePack vp = voicePacks.get(selectedVoiceIndex);
            boolean isUnlocked = VoicePackManager.isClientVoiceUnlocked(vp.getId());
            boolean isEquipped = vp.getId().equalsIgnoreCase(clientEquipped);

            // Pricing tag
            graphics.m_280614_(this.f_96547_, Component.m_237115_("combat_zone.ui.operator.voice_status"), rightX, rightY, 0xFFFFD700, false);
            // The pack whose id equals "Default", ignoring case, is labelled free-default and gets
            // no admin tools.
            String prStr = vp.getId().equalsIgnoreCase("Default") ? net.minecraft.client.resources.language.I18n.m_118938_("combat_zone.ui.operator.free_default") : (vp.getPrice() <= 0 ? net.minecraft.client.resources.language.I18n.m_118938_("combat_zone.ui.operator.free") : "§6🪙 " + vp.getPrice());
            graphics.m_280056_(this.f_96547_, prStr, rightX, rightY + 14, -1, false);

            // Admin EditBox & Action buttons
            if (isAdmin && !vp.getId().equalsIgnoreCase("Default")) {
                graphics.m_280509_(rightX, rightY + 34, rightX + rightW, rightY + 35, 0x33DC2626);
                graphics.m_280614_(this.f_96547_, Component.m_237115_("combat_zone.ui.operator.admin_tools"), rightX, rightY + 38, -1096636, false);

                int editY = rightY + 52;
                int editW = 50;
                // We reposition our global priceEditBox to the right panel
                if (priceEditBox != null) {
                    priceEditBox.m_94194_(true);
                    priceEditBox.m_252865_(rightX);
                    priceEditBox.m_253211_(editY);
                    priceEditBox.m_93674_(editW);
                    priceEditBox.m_88315_(graphics, mouseX, mouseY, partialTicks);
                }

                int setBtnX = rightX + editW + 5;
                int setBtnW = rightW - editW - 5;
                int setBtnH = 16;
                boolean isSetHovered = mouseX >= setBtnX && mouseX <= setBtnX + setBtnW && mouseY >= editY && mouseY <= editY + setBtnH;
                graphics.m_280509_(setBtnX, editY, setBtnX + setBtnW, editY + setBtnH, isSetHovered ? -584752149 : -1440919848);
                graphics.m_280637_(setBtnX, editY, setBtnW, setBtnH, -12877066);
                graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.ui.operator.btn_set"), setBtnX + setBtnW / 2, editY + 4, -1);

                // Admin +/- 50 and free buttons
                int qY = editY + 19;
                // Three equal quick buttons with 3 px gaps; with rightW 105 each is 33 px wide, at
                // 0 to 33, 36 to 69 and 72 to 105.
                int qBtnW = (rightW - 6) / 3;
                boolean hM50 = mouseX >= rightX && mouseX <= rightX + qBtnW && mouseY >= qY && mouseY <= qY + 15;
                graphics.m_280509_(rightX, qY, rightX + qBtnW, qY + 15, hM50 ? -582527639 : -2009906859);
                graphics.m_280637_(rightX, qY, qBtnW, 15, 0x44FFFFFF);
                graphics.m_280137_(this.f_96547_, "§7-50", rightX + qBtnW / 2, qY + 4, -1);

                boolean hP50 = mouseX >= rightX + qBtnW + 3 && mouseX <= rightX + qBtnW * 2 + 3 && mouseY >= qY && mouseY <= qY + 15;
                graphics.m_280509_(rightX + qBtnW + 3, qY, rightX + qBtnW * 2 + 3, qY + 15, hP50 ? -582527639 : -2009906859);
                graphics.m_280637_(rightX + qBtnW + 3, qY, qBtnW, 15, 0x44FFFFFF);
                graphics.m_280137_(this.f_96547_, "§e+50", rightX + qBtnW + 3 + qBtnW / 2, qY + 4, -1);

                boolean hFree = mouseX >= rightX + (qBtnW + 3) * 2 && mouseX <= rightX + rightW && mouseY >= qY && mouseY <= qY + 15;
                // The free button takes whatever width remains after the two quick buttons and
                // their gaps, here 105 − 72 = 33.
                int freeW = rightW - (qBtnW + 3) * 2;
                graphics.m_280509_(rightX + (qBtnW + 3) * 2, qY, rightX + rightW, qY + 15, hFree ? -586836375 : -2012972969);
                graphics.m_280637_(rightX + (qBtnW + 3) * 2, qY, freeW, 15, 0x6610B981);
                graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.ui.operator.btn_free"), rightX + (qBtnW + 3) * 2 + freeW / 2, qY + 4, -1);
            } else {
                if (priceEditBox != null) priceEditBox.m_94194_(false);
            }

            // Equip/Buy button
            int btnY = y + h - 34;
            int btnH = 22;
            String btnText;
            int btnBg;
            int btnBorder;
            if (isEquipped) {
                btnText = net.minecraft.client.resources.language.I18n.m_118938_("combat_zone.ui.operator.btn_equipped");
                btnBg = -2012848314; // greenish
                btnBorder = -15681151;
            } else if (isUnlocked) {
                btnText = net.minecraft.client.resources.language.I18n.m_118938_("combat_zone.ui.operator.btn_equip");
                btnBg = -1442675513; // sky blue tint
                btnBorder = -13058568;
            } else {
                btnText = net.minecraft.client.resources.language.I18n.m_118938_("combat_zone.ui.operator.btn_buy", vp.getPrice());
                btnBg = -1433255922; // amber tint
                btnBorder = -680437;
            }

            boolean isBtnHovered = mouseX >= rightX && mouseX <= rightX + rightW && mouseY >= btnY && mouseY <= btnY + btnH;
            // Unlike the skins tab, the equipped button keeps its colour on hover.
            if (isBtnHovered && !isEquipped) btnBg = (btnBg & 0x00FFFFFF) | 0xDD000000;

            graphics.m_280509_(rightX, btnY, rightX + rightW, btnY + btnH, btnBg);
            graphics.m_280637_(rightX, btnY, rightW, btnH, btnBorder);
            graphics.m_280137_(this.f_96547_, btnText, rightX + rightW / 2, btnY + 7, -1);
        }
    }

    /**
     * Scroll handling. In the skins tab the wheel over the preview area turns the model, and over
     * the list it scrolls by 20 px per notch. In the voices tab it only scrolls the list. Anything
     * else goes to the superclass.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int w = Math.min(460, this.f_96543_ - 20);
        int x = (this.f_96543_ - w) / 2;
        
        int listW = 140;
        int rightX = x + w - 125;
        
        if (currentTab == Tab.SKINS) {
            // Tested before the list test, so the strip from x+140 to x+146, which lies in both,
            // turns the model.
            if (mouseX >= x + listW && mouseX <= rightX) {
                modelRotation -= (float) delta * 15.0f;
                return true;
            }
            if (maxScroll > 0 && mouseX >= x + 6 && mouseX <= x + 6 + listW) {
                // For example, an offset of 30 and one notch up (delta 1) gives 10; large downward
                // deltas stop at maxScroll.
                scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - delta * 20));
                return true;
            }
        } else {
            if (maxVoiceScroll > 0 && mouseX >= x + 6 && mouseX <= x + 6 + listW) {
                voiceScrollOffset = (int) Math.max(0, Math.min(maxVoiceScroll, voiceScrollOffset - delta * 20));
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Click routing in order: header tabs, then the admin reload button, then the active tab's
     * handler. The first hit consumes the click.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int w = Math.min(460, this.f_96543_ - 20);
        int h = Math.min(250, this.f_96544_ - 20);
        int x = (this.f_96543_ - w) / 2;
        int y = (this.f_96544_ - h) / 2;
        int headerH = 26;

        // 1. Header Tab Buttons
        int tab1X = x + 8;
        int tab1W = 100;
        int tab1H = 18;
        int tab1Y = y + 4;
        if (mouseX >= tab1X && mouseX <= tab1X + tab1W && mouseY >= tab1Y && mouseY <= tab1Y + tab1H) {
            currentTab = Tab.SKINS;
            // Switching tabs rewrites the shared price box with the new tab's selected price.
            updateSelection();
            return true;
        }
        int tab2X = tab1X + tab1W + 4;
        int tab2W = 100;
        int tab2H = 18;
        int tab2Y = y + 4;
        if (mouseX >= tab2X && mouseX <= tab2X + tab2W && mouseY >= tab2Y && mouseY <= tab2Y + tab2H) {
            currentTab = Tab.VOICES;
            updateSelection();
            return true;
        }

        // 2. Admin Header Reload button
        boolean isAdmin = isCreativeAdmin();
        int coins = com.zenvavex.combatzone.game.SkinManager.getClientCoins();
        // Built only to measure its width, which sets the reload button's left edge by the same
        // formula the render code uses.
        String coinStr = "§6🪙 §e§l" + coins + " §6COINS";
        int cw = this.f_96547_.m_92895_(coinStr);

        if (isAdmin) {
            int reloadX = x + w - cw - 18 - 96;
            int reloadY = y + 5;
            int reloadW = 90;
            int reloadH = 16;
            if (mouseX >= reloadX && mouseX <= reloadX + reloadW && mouseY >= reloadY && mouseY <= reloadY + reloadH) {
                if (currentTab == Tab.SKINS) {
                    // Asks the server to reload and also rescans locally, so the list updates at
                    // once. The index is then pulled back into range in case the list shrank.
                    com.zenvavex.combatzone.network.PacketHandler.INSTANCE.sendToServer(new com.zenvavex.combatzone.network.OperatorShopActionPacket(com.zenvavex.combatzone.network.OperatorShopActionPacket.Action.ADMIN_RELOAD, ""));
                    SkinManager.scanAndReloadSkins();
                    loadSkins();
                    if (selectedIndex >= skins.size()) selectedIndex = Math.max(0, skins.size() - 1);
                } else {
                    com.zenvavex.combatzone.network.PacketHandler.INSTANCE.sendToServer(new com.zenvavex.combatzone.network.VoiceShopActionPacket(com.zenvavex.combatzone.network.VoiceShopActionPacket.Action.ADMIN_RELOAD, ""));
                    // The voices reload rescans the folder and then reloads the custom config
                    // before rebuilding the list.
                    VoicePackManager.scanVoicesFolder();
                    VoicePackManager.loadCustomConfig();
                    loadVoices();
                    if (selectedVoiceIndex >= voicePacks.size()) selectedVoiceIndex = Math.max(0, voicePacks.size() - 1);
                }
                updateSelection();
                return true;
            }
        }

        if (currentTab == Tab.SKINS) {
            return handleSkinsClick(mouseX, mouseY, button, x, y, w, h, headerH, isAdmin);
        } else {
            return handleVoicesClick(mouseX, mouseY, button, x, y, w, h, headerH, isAdmin);
        }
    }

    /**
     * Skins click order: list row, action button, admin Set, quick price buttons, delete, edit box
     * focus, and finally the start of a model drag.
     */
    private boolean handleSkinsClick(double mouseX, double mouseY, int button, int x, int y, int w, int h, int headerH, boolean isAdmin) {
        // Sidebar item clicks
        int listX = x + 6;
        int listY = y + headerH + 6;
        int listW = 140;
        int listH = h - headerH - 12;
        if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + listH) {
            // The row comes from the offset into the scrolled list divided by the 31 px stride.
            // For example, with listY 58, scroll 0 and a click at y 121, 63 / 31 gives row 2.
            // Clicks in the 3 px gap count as the row above, and clicks below the last row fall
            // through to later checks.
            int clickedIndex = (int) ((mouseY - (listY - scrollOffset)) / 31);
            if (clickedIndex >= 0 && clickedIndex < skins.size()) {
                selectedIndex = clickedIndex;
                updateSelection();
                return true;
            }
        }

        // Right panel action button click (Purchase / Equip / Unequip)
        int rightX = x + w - 125;
        int rightW = 115;
        int btnY = y + h - 34;
        int btnH = 22;
        if (mouseX >= rightX && mouseX <= rightX + rightW && mouseY >= btnY && mouseY <= btnY + btnH
                && selectedIndex >= 0 && selectedIndex < skins.size()) {
            OperatorSkin sel = skins.get(selectedIndex);
            boolean isUnlocked = sel.getId().isEmpty() || sel.getPrice() <= 0 || com.zenvavex.combatzone.game.SkinManager.isClientSkinUnlocked(sel.getId());

            // The default entry sends UNEQUIP, an unlocked skin sends EQUIP, and a locked one
            // sends BUY followed by EQUIP.
            if (sel.getId().isEmpty()) {
                // Unequip/Unset skin
                com.zenvavex.combatzone.network.PacketHandler.INSTANCE.sendToServer(new com.zenvavex.combatzone.network.OperatorShopActionPacket(
                    com.zenvavex.combatzone.network.OperatorShopActionPacket.Action.UNEQUIP, ""));
            } else if (isUnlocked) {
                // Equip skin
                com.zenvavex.combatzone.network.PacketHandler.INSTANCE.sendToServer(new com.zenvavex.combatzone.network.OperatorShopActionPacket(
                    com.zenvavex.combatzone.network.OperatorShopActionPacket.Action.EQUIP, sel.getId()));
            } else {
                // Buy skin and equip it automatically
                com.zenvavex.combatzone.network.PacketHandler.INSTANCE.sendToServer(new com.zenvavex.combatzone.network.OperatorShopActionPacket(
                    com.zenvavex.combatzone.network.OperatorShopActionPacket.Action.BUY, sel.getId()));
                // Sent right after BUY, in this order, so the equip request follows the purchase;
                // the client state is not changed here.
                com.zenvavex.combatzone.network.PacketHandler.INSTANCE.sendToServer(new com.zenvavex.combatzone.network.OperatorShopActionPacket(
                    com.zenvavex.combatzone.network.OperatorShopActionPacket.Action.EQUIP, sel.getId()));
            }
            return true;
        }

        // Admin creative edit click interactions
        int rightY = y + headerH + 8;
        // Admin hit tests are reached only when the action button was not hit and the selected
        // skin is not the default.
        if (isAdmin && selectedIndex >= 0 && selectedIndex < skins.size()) {
            OperatorSkin sel = skins.get(selectedIndex);
            if (!sel.getId().isEmpty()) {
                int editY = rightY + 100;
                int setBtnX = rightX + 60;
                int setBtnW = 55;
                int setBtnH = 16;
                if (mouseX >= setBtnX && mouseX <= setBtnX + setBtnW && mouseY >= editY && mouseY <= editY + setBtnH) {
                    applyPriceFromEditBox(sel);
                    return true;
                }

                int qY = editY + 19;
                if (mouseY >= qY && mouseY <= qY + 15) {
                    if (mouseX >= rightX && mouseX <= rightX + 36) {
                        // The price cannot go below 0; for example, 30 − 50 gives 0.
                        applyNewPrice(sel, Math.max(0, sel.getPrice() - 50));
                        return true;
                    } else if (mouseX >= rightX + 39 && mouseX <= rightX + 75) {
                        applyNewPrice(sel, sel.getPrice() + 50);
                        return true;
                    } else if (mouseX >= rightX + 78 && mouseX <= rightX + rightW) {
                        applyNewPrice(sel, 0); // free
                        return true;
                    }
                }

                // Permanent Delete Button click
                int delY = qY + 18;
                int delH = 16;
                if (mouseX >= rightX && mouseX <= rightX + rightW && mouseY >= delY && mouseY <= delY + delH) {
                    // Tells the server, deletes locally, drops the row and pulls the index back.
                    // For example, with 5 rows and row 4 deleted, 4 remain and the index becomes
                    // 3.
                    String idToDelete = sel.getId();
                    // Send delete packet to the server
                    com.zenvavex.combatzone.network.PacketHandler.INSTANCE.sendToServer(new com.zenvavex.combatzone.network.OperatorShopActionPacket(
                        com.zenvavex.combatzone.network.OperatorShopActionPacket.Action.ADMIN_DELETE, idToDelete));

                    // Update client locally immediately to reflect change
                    com.zenvavex.combatzone.game.SkinManager.deleteSkin(idToDelete);
                    skins.remove(selectedIndex);
                    if (selectedIndex >= skins.size()) {
                        selectedIndex = Math.max(0, skins.size() - 1);
                    }
                    updateSelection();
                    return true;
                }

                // Only reached when admin tools are shown, so the hidden box never takes focus
                // from a click here.
                if (priceEditBox != null && priceEditBox.m_6375_(mouseX, mouseY, button)) {
                    return true;
                }
            }
        }

        // 3D model canvas dragging start
        int centerLeft = x + listW;
        int centerRight = rightX;
        if (mouseX >= centerLeft && mouseX <= centerRight && mouseY >= y + headerH && mouseY <= y + h - 20) {
            isDragging = true;
            lastMouseX = mouseX;
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Voices click order: list row, sample button, action button, admin Set, quick price buttons,
     * then edit box focus.
     */
    private boolean handleVoicesClick(double mouseX, double mouseY, int button, int x, int y, int w, int h, int headerH, boolean isAdmin) {
        // 1. Sidebar item click select
        int listX = x + 6;
        int listY = y + headerH + 6;
        int listW = 130;
        int listH = h - headerH - 12;
        if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + listH) {
            // Same 31 px stride as the render loop, measured against the voice list's own offset.
            int clickedIndex = (int) ((mouseY - (listY - voiceScrollOffset)) / 31);
            if (clickedIndex >= 0 && clickedIndex < voicePacks.size()) {
                selectedVoiceIndex = clickedIndex;
                updateSelection();
                return true;
            }
        }

        // 2. Play Test Sample click
        int rightW = 105;
        int rightX = x + w - rightW - 8;
        int centerX = listX + listW + 8;
        int centerY = y + headerH + 8;
        int centerW = rightX - centerX - 10;

        int testBtnX = centerX + 8;
        int testBtnY = centerY + 28;
        int testBtnW = Math.min(125, centerW - 16);
        int testBtnH = 20;
        if (mouseX >= testBtnX && mouseX <= testBtnX + testBtnW && mouseY >= testBtnY && mouseY <= testBtnY + testBtnH
                && selectedVoiceIndex >= 0 && selectedVoiceIndex < voicePacks.size()) {
            VoicePackManager.VoicePack vp = voicePacks.get(selectedVoiceIndex);
            // Sample choice: the "Yes" action, then "Move Up", then "Thanks", then the first file
            // in the pack's audio map; it stays null if the pack has no files.
            java.io.File sample = vp.getFileForAction("Yes");
            if (sample == null) sample = vp.getFileForAction("Move Up");
            if (sample == null) sample = vp.getFileForAction("Thanks");
            if (sample == null && !vp.getAudioFiles().isEmpty()) {
                sample = vp.getAudioFiles().values().iterator().next();
            }
            VoiceAudioManager.previewVoiceCallout2D(sample);
            return true;
        }

        // 3. Right panel Action button (Buy / Equip / Equipped)
        int btnY = y + h - 34;
        int btnH = 22;
        // There is no unequip here. An unlocked pack sends EQUIP even if it is already equipped,
        // and a locked one sends BUY and then EQUIP in that order.
        if (mouseX >= rightX && mouseX <= rightX + rightW && mouseY >= btnY && mouseY <= btnY + btnH
                && selectedVoiceIndex >= 0 && selectedVoiceIndex < voicePacks.size()) {
            VoicePackManager.VoicePack vp = voicePacks.get(selectedVoiceIndex);
            boolean isUnlocked = VoicePackManager.isClientVoiceUnlocked(vp.getId());
            if (isUnlocked) {
                com.zenvavex.combatzone.network.PacketHandler.INSTANCE.sendToServer(new com.zenvavex.combatzone.network.VoiceShopActionPacket(
                    com.zenvavex.combatzone.network.VoiceShopActionPacket.Action.EQUIP, vp.getId()));
            } else {
                com.zenvavex.combatzone.network.PacketHandler.INSTANCE.sendToServer(new com.zenvavex.combatzone.network.VoiceShopActionPacket(
                    com.zenvavex.combatzone.network.VoiceShopActionPacket.Action.BUY, vp.getId()));
                com.zenvavex.combatzone.network.PacketHandler.INSTANCE.sendToServer(new com.zenvavex.combatzone.network.VoiceShopActionPacket(
                    com.zenvavex.combatzone.network.VoiceShopActionPacket.Action.EQUIP, vp.getId()));
            }
            return true;
        }

        // 4. Admin tools click interactions
        int rightY = y + headerH + 8;
        if (isAdmin && selectedVoiceIndex >= 0 && selectedVoiceIndex < voicePacks.size()) {
            VoicePackManager.VoicePack vp = voicePacks.get(selectedVoiceIndex);
            if (!vp.getId().equalsIgnoreCase("Default")) {
                int editY = rightY + 52;
                int editW = 50;
                int setBtnX = rightX + editW + 5;
                int setBtnW = rightW - editW - 5;
                int setBtnH = 16;
                if (mouseX >= setBtnX && mouseX <= setBtnX + setBtnW && mouseY >= editY && mouseY <= editY + setBtnH) {
                    try {
                        // Empty text throws and the exception is swallowed, so the price stays
                        // unchanged; the skins path treats empty text as 0 instead. The config is
                        // saved locally before the packet is sent.
                        int np = Math.max(0, Integer.parseInt(priceEditBox.m_94155_().trim()));
                        vp.setPrice(np);
                        VoicePackManager.saveConfig();
                        com.zenvavex.combatzone.network.PacketHandler.INSTANCE.sendToServer(new com.zenvavex.combatzone.network.VoiceShopActionPacket(
                            com.zenvavex.combatzone.network.VoiceShopActionPacket.Action.ADMIN_SETPRICE, vp.getId(), np));
                    } catch (Exception ignored) {
                    }
                    return true;
                }

                int qY = editY + 19;
                int qBtnW = (rightW - 6) / 3;
                if (mouseY >= qY && mouseY <= qY + 15) {
                    // Starts from the current price; the −50 button stops at 0, and a press
                    // between buttons leaves hit false and changes nothing.
                    int np = vp.getPrice();
                    boolean hit = true;
                    if (mouseX >= rightX && mouseX <= rightX + qBtnW) {
                        np = Math.max(0, np - 50);
                    } else if (mouseX >= rightX + qBtnW + 3 && mouseX <= rightX + qBtnW * 2 + 3) {
                        np = np + 50;
                    } else if (mouseX >= rightX + (qBtnW + 3) * 2 && mouseX <= rightX + rightW) {
                        np = 0;
                    } else {
                        hit = false;
                    }
                    if (hit) {
                        vp.setPrice(np);
                        // Mirrors the new price into the box so the next Set press does not send
                        // the old value back.
                        priceEditBox.m_94144_(String.valueOf(np));
                        VoicePackManager.saveConfig();
                        com.zenvavex.combatzone.network.PacketHandler.INSTANCE.sendToServer(new com.zenvavex.combatzone.network.VoiceShopActionPacket(
                            com.zenvavex.combatzone.network.VoiceShopActionPacket.Action.ADMIN_SETPRICE, vp.getId(), np));
                        return true;
                    }
                }

                if (priceEditBox != null && priceEditBox.m_6375_(mouseX, mouseY, button)) {
                    return true;
                }
            }
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Rotates only in the skins tab and only after a press began in the preview area.
        if (isDragging && currentTab == Tab.SKINS) {
            // Uses the event's dragX when it is non-zero and otherwise the distance moved since
            // the last event; each pixel turns the model 1.8°.
            double delta = dragX != 0 ? dragX : (mouseX - lastMouseX);
            modelRotation += (float) delta * 1.8f;
            lastMouseX = mouseX;
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Cleared on every release, wherever the pointer is, so a drag never outlives the press.
        isDragging = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Empty text counts as 0 and negative values cannot occur. A NumberFormatException, which the
     * six-digit filter makes unlikely, leaves the price unchanged.
     */
    private void applyPriceFromEditBox(OperatorSkin sel) {
        if (priceEditBox == null || sel == null) return;
        try {
            String txt = priceEditBox.m_94155_().trim();
            int np = txt.isEmpty() ? 0 : Math.max(0, Integer.parseInt(txt));
            applyNewPrice(sel, np);
        } catch (NumberFormatException ignored) { }
    }

    /**
     * Applies a skin price in four places in order: the skin object, the edit box text,
     * SkinManager, and a packet to the server.
     */
    private void applyNewPrice(OperatorSkin sel, int newPrice) {
        sel.setPrice(newPrice);
        if (priceEditBox != null) {
            priceEditBox.m_94144_(String.valueOf(newPrice));
        }
        com.zenvavex.combatzone.game.SkinManager.setSkinPrice(sel.getId(), newPrice);
        com.zenvavex.combatzone.network.PacketHandler.INSTANCE.sendToServer(new com.zenvavex.combatzone.network.OperatorShopActionPacket(
            com.zenvavex.combatzone.network.OperatorShopActionPacket.Action.ADMIN_SETPRICE, sel.getId(), newPrice));
    }
}
