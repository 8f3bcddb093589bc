/*
 * Shows a tabbed admin reference screen built from mob and gun lists received in an
 * OpenAdminWikiPacket. The constructor only stores the raw lists, and m_7856_ resolves them into
 * MobEntry and GunEntry lists that the MOBS and GUNS pages draw as grids. m_88315_ lays out a
 * 340x230 panel with a 60-pixel tab column to its left, then hands off to renderPageContent, which
 * switches on selectedPage. m_6375_ repeats the same geometry to hit-test tabs and grid cells, so
 * layout numbers must change in both places together. m_6050_ clamps the per-page scroll offsets,
 * and the text pages rely on maxScrollText, which is only computed while drawing.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.game.GameData;
import com.zenvavex.combatzone.network.OpenAdminWikiPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class AdminWikiScreen extends Screen {
    /**
     * Declaration order is the tab order, top to bottom: both the drawing loop and the click loop
     * walk values() and step 25 pixels per tab.
     */
    private enum WikiPage {
        OVERVIEW("combat_zone.admin_wiki.tab.overview"), 
        COMMANDS("combat_zone.admin_wiki.tab.commands"), 
        MOBS("combat_zone.admin_wiki.tab.mobs"), 
        GUNS("combat_zone.admin_wiki.tab.guns"), 
        SETUP("combat_zone.admin_wiki.tab.setup");
        final String titleKey;
        WikiPage(String k) { this.titleKey = k; }
    }

    private int currentPage = 0;
    private WikiPage selectedPage = WikiPage.OVERVIEW;

    /**
     * Eighteen translation keys drawn one per line, in list order, on the COMMANDS page.
     */
    private final List<String> commands = Arrays.asList(
        "combat_zone.admin_wiki.cmd.1", "combat_zone.admin_wiki.cmd.2", "combat_zone.admin_wiki.cmd.3", "combat_zone.admin_wiki.cmd.4", "combat_zone.admin_wiki.cmd.5",
        "combat_zone.admin_wiki.cmd.6", "combat_zone.admin_wiki.cmd.7", "combat_zone.admin_wiki.cmd.8", "combat_zone.admin_wiki.cmd.9", "combat_zone.admin_wiki.cmd.10",
        "combat_zone.admin_wiki.cmd.11", "combat_zone.admin_wiki.cmd.12", "combat_zone.admin_wiki.cmd.13", "combat_zone.admin_wiki.cmd.14", "combat_zone.admin_wiki.cmd.15",
        "combat_zone.admin_wiki.cmd.16", "combat_zone.admin_wiki.cmd.17", "combat_zone.admin_wiki.cmd.18"
    );

    /**
     * Resolved mob entries; grid index i in this list maps to the cell at row i / 4, column i % 4.
     */
    private List<MobEntry> vdMobs = new ArrayList<>();

    /**
     * Pairs the server-sent mob info with the entity type resolved from its id, so the grid and
     * stats never look the id up again.
     */
    static class MobEntry {
        OpenAdminWikiPacket.WikiMobInfo info;
        EntityType<?> type;
    }
    
    private List<GunEntry> registeredGuns = new ArrayList<>();

    /**
     * Pairs the server-sent gun info with the ItemStack rebuilt from its NBT, used for the icon,
     * tooltip and name.
     */
    static class GunEntry {
        OpenAdminWikiPacket.WikiGunInfo info;
        ItemStack stack;
    }

    /**
     * Single cached preview entity shared by every grid cell and the stats panel; lastPreviewType
     * records which type it was built for.
     */
    private LivingEntity previewEntity = null;
    private EntityType<?> lastPreviewType = null;
    
    /**
     * Raw lists from the packet, kept so the load methods can rebuild the resolved lists on each
     * m_7856_ call.
     */
    private final List<OpenAdminWikiPacket.WikiMobInfo> serverVdMobs;
    private final List<OpenAdminWikiPacket.WikiGunInfo> serverGunNbts;

    /**
     * Scroll offsets in pixels; mobs and guns each keep their own, while the three text pages
     * share scrollOffsetText.
     */
    private int scrollOffsetMobs = 0;
    private int scrollOffsetGuns = 0;
    private int scrollOffsetText = 0;
    private int maxScrollText = 0;
    
    private MobEntry selectedMob = null;
    private GunEntry selectedGun = null;

    public AdminWikiScreen(List<OpenAdminWikiPacket.WikiMobInfo> vdMobs, List<OpenAdminWikiPacket.WikiGunInfo> gunNbts) {
        super(Component.m_237115_("combat_zone.admin_wiki.title"));
        this.serverVdMobs = vdMobs;
        this.serverGunNbts = gunNbts;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Runs after super.m_7856_() so both lists are rebuilt from the stored packet data each
        // time this override runs.
        loadVdMobs();
        loadGuns();
    }

    private void loadVdMobs() {
        // Clearing first keeps repeated calls from appending duplicate entries.
        vdMobs.clear();
        for (OpenAdminWikiPacket.WikiMobInfo info : serverVdMobs) {
            // An id with no registered entity type gives null here and that mob is skipped, so
            // vdMobs can be shorter than serverVdMobs.
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(info.id));
            if (type != null) {
                MobEntry entry = new MobEntry();
                entry.info = info;
                entry.type = type;
                vdMobs.add(entry);
            }
        }
    }

    private void loadGuns() {
        registeredGuns.clear();
        for (OpenAdminWikiPacket.WikiGunInfo info : serverGunNbts) {
            ItemStack stack = GameData.nbtToStack(info.nbt);
            // Stacks rejected by m_41619_ are dropped, so registeredGuns can be shorter than
            // serverGunNbts.
            if (!stack.m_41619_()) {
                GunEntry entry = new GunEntry();
                entry.info = info;
                entry.stack = stack;
                registeredGuns.add(entry);
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(graphics);
        
        int w = 340, h = 230;
        int totalW = w + 60;
        // The panel plus tab column is 400 wide and centred; for example with f_96543_ = 854,
        // startX = 227 and the panel starts at x = 287.
        int startX = (this.f_96543_ - totalW) / 2;
        int x = startX + 60;
        int y = (this.f_96544_ - h) / 2;
        
        graphics.m_280509_(x, y, x + w, y + h, 0xEE1A1A1A);
        graphics.m_280637_(x, y, w, h, 0xFF444444);
        graphics.m_280024_(x, y, x + w, y + 30, 0x44FFFFFF, 0x00FFFFFF);

        int tabY = y + 30;
        // Tabs sit in the 60-pixel strip left of the panel, each 60x20 and 25 apart; tab i starts
        // at y + 30 + 25 * i.
        int currentTabX = x - 60;
        for (WikiPage page : WikiPage.values()) {
            boolean isSelected = this.selectedPage == page;
            int color = isSelected ? 0xFFD4AF37 : 0xFFAAAAAA;
            
            graphics.m_280509_(currentTabX, tabY, currentTabX + 60, tabY + 20, isSelected ? 0xAA222222 : 0x44000000);
            graphics.m_280637_(currentTabX, tabY, 60, 20, isSelected ? 0xFFD4AF37 : 0xFF333333);
            graphics.m_280614_(this.f_96547_, Component.m_237115_(page.titleKey), currentTabX + 5, tabY + 6, color, false);
            tabY += 25;
        }

        // The header is centred on the panel's horizontal midpoint, 10 pixels below its top.
        graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.admin_wiki.header"), x + w / 2, y + 10, 0xFFFFFFFF);
        
        renderPageContent(graphics, x, y, w, h, mouseX, mouseY);
        // Right-aligned by subtracting the measured string width from the panel's right edge, with
        // a 5-pixel margin.
        graphics.m_280056_(this.f_96547_, "§8by Ravenfeld", x + w - this.f_96547_.m_92895_("by Ravenfeld") - 5, y + h - 12, 0xFFFFFFFF, false);
        
        // Called last, so the base class draws on top of the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    private void renderPageContent(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY) {
        int leftX = x + 15;
        int topY = y + 35;
        // Text pages start at topY and shift up by the shared text offset; the grid pages use topY
        // directly and scroll only inside their grids.
        int contentY = topY - scrollOffsetText;
        // Bounds all page content to the area from y + 35 to y + h - 5; the matching m_280618_
        // comes after the switch.
        graphics.m_280588_(x, y + 35, x + w, y + h - 5);
        int colW = w - 30;
        Component hoverMob = null;
        ItemStack hoverGun = null;

        switch (selectedPage) {
            case OVERVIEW -> {
                graphics.m_280430_(this.f_96547_, Component.m_237115_("combat_zone.admin_wiki.overview.welcome_title"), leftX, contentY, 0xFFFFFFFF);
                int y2 = renderWrappedComponent(graphics, Component.m_237115_("combat_zone.admin_wiki.overview.welcome_body"), leftX, contentY + 15, colW);
                graphics.m_280430_(this.f_96547_, Component.m_237115_("combat_zone.admin_wiki.overview.tips_title"), leftX, y2 + 10, 0xFFFFFFFF);
                int y3 = renderWrappedComponent(graphics, Component.m_237115_("combat_zone.admin_wiki.overview.tips_body"), leftX, y2 + 25, colW);
                // y3 is already moved up by scrollOffsetText, so adding it back gives the
                // unscrolled overflow; e.g. y = 100, h = 230 and an unscrolled y3 of 380 give 380
                // - 330 + 20 = 70.
                this.maxScrollText = Math.max(0, y3 - (y + h) + 20 + scrollOffsetText);
            }
            case COMMANDS -> {
                graphics.m_280430_(this.f_96547_, Component.m_237115_("combat_zone.admin_wiki.commands.title"), leftX, contentY, 0xFFFFFFFF);
                int cmdY = contentY + 12;
                for (int i = 0; i < commands.size(); i++) {
                    graphics.m_280614_(this.f_96547_, Component.m_237115_(commands.get(i)), leftX, cmdY, 0xFFBBBBBB, false);
                    cmdY += 11;
                    // Recomputed for each line, and the value after the last line wins; with 18
                    // lines and no scroll, cmdY ends at y + 245, giving a limit of 35.
                    this.maxScrollText = Math.max(0, cmdY - (y + h) + 20 + scrollOffsetText);
                }
            }
            case MOBS -> {
                int gridW = 160, infoX = leftX + gridW + 10;
                graphics.m_280430_(this.f_96547_, Component.m_237115_("combat_zone.admin_wiki.mobs.select"), leftX, topY, 0xFFFFFFFF);
                int gridX = leftX, gridY = topY + 15;
                // Narrows the bounds to the 160x170 grid window; the m_280618_ after the loop
                // closes it before the stats column is drawn.
                graphics.m_280588_(leftX, gridY, leftX + gridW, gridY + 170);
                int scrollY = gridY - scrollOffsetMobs;
                for (int i = 0; i < vdMobs.size(); i++) {
                    // Four columns of 30-pixel cells on a 35-pixel pitch; index 5 gives r = 1, c =
                    // 1, so the cell sits 35 pixels right of and below the grid origin.
                    int r = i / 4, c = i % 4, entryX = gridX + c * 35, entryY = scrollY + r * 35;
                    // Skips cells lying wholly above or below the visible window, so off-screen
                    // mobs get no preview.
                    if (entryY > gridY + 170 || entryY + 30 < gridY) continue;
                    boolean isSel = (selectedMob == vdMobs.get(i));
                    graphics.m_280509_(entryX, entryY, entryX + 30, entryY + 30, isSel ? 0xAA225522 : 0x44000000);
                    graphics.m_280637_(entryX, entryY, 30, 30, isSel ? 0xFF55FF55 : 0xFF555555);
                    EntityType<?> type = vdMobs.get(i).type;
                    // Each call may rebuild the shared preview entity when the type differs from
                    // the one cached before it.
                    renderEntityPreview(graphics, type, entryX + 15, entryY + 25, 12, mouseX, mouseY);
                    // The extra check against the grid window stops cells scrolled partly out of
                    // view from giving a tooltip outside the window.
                    if (mouseX >= entryX && mouseX <= entryX + 30 && mouseY >= entryY && mouseY <= entryY + 30 && mouseY >= gridY && mouseY <= gridY + 170) 
                        hoverMob = Component.m_237113_("§6" + type.m_20676_().getString());
                }
                graphics.m_280618_();
                if (selectedMob != null) {
                    graphics.m_280488_(this.f_96547_, "§e" + selectedMob.type.m_20676_().getString(), infoX, topY, 0xFFFFFFFF);
                    int statY = topY + 15;
                    // The grid loop leaves the cache on the last drawn type, so this switches
                    // previewEntity to the selected mob before its attributes are read.
                    updatePreviewEntity(selectedMob.type);
                    if (previewEntity != null) {
                        double hp = previewEntity.m_21133_(Attributes.f_22276_);
                        // Damage and armor show 0.0 when m_21051_ returns null for that attribute;
                        // health and speed are read without that check.
                        double dmg = previewEntity.m_21051_(Attributes.f_22281_) != null ? previewEntity.m_21133_(Attributes.f_22281_) : 0.0;
                        double armor = previewEntity.m_21051_(Attributes.f_22284_) != null ? previewEntity.m_21133_(Attributes.f_22284_) : 0.0;
                        double spd = previewEntity.m_21133_(Attributes.f_22279_);
                        graphics.m_280430_(this.f_96547_, Component.m_237110_("combat_zone.admin_wiki.mobs.hp", String.format("%.1f", hp)), infoX, statY, 0xFFFFFFFF);
                        statY += 10;
                        graphics.m_280430_(this.f_96547_, Component.m_237110_("combat_zone.admin_wiki.mobs.dmg", String.format("%.1f", dmg)), infoX, statY, 0xFFFFFFFF);
                        statY += 10;
                        graphics.m_280430_(this.f_96547_, Component.m_237110_("combat_zone.admin_wiki.mobs.armor", String.format("%.1f", armor)), infoX, statY, 0xFFFFFFFF);
                        statY += 10;
                        graphics.m_280430_(this.f_96547_, Component.m_237110_("combat_zone.admin_wiki.mobs.speed", String.format("%.2f", spd)), infoX, statY, 0xFFFFFFFF);
                        statY += 15;
                    }
                    graphics.m_280430_(this.f_96547_, Component.m_237115_("combat_zone.admin_wiki.mobs.appears_in"), infoX, statY, 0xFFFFFFFF);
                    statY += 10;
                    // Each map entry is drawn as one line through the wave_entry translation, key
                    // first and value second.
                    for (Map.Entry<String, Integer> entry : selectedMob.info.mapWaves.entrySet()) {
                        graphics.m_280430_(this.f_96547_, Component.m_237110_("combat_zone.admin_wiki.mobs.wave_entry", entry.getKey(), entry.getValue()), infoX, statY, 0xFFFFFFFF);
                        statY += 10;
                    }
                }
            }
            case GUNS -> {
                int gridW = 160, infoX = leftX + gridW + 10;
                graphics.m_280430_(this.f_96547_, Component.m_237115_("combat_zone.admin_wiki.guns.select"), leftX, topY, 0xFFFFFFFF);
                int gridX = leftX, gridY = topY + 15;
                graphics.m_280588_(leftX, gridY, leftX + gridW, gridY + 170);
                int scrollY = gridY - scrollOffsetGuns;
                for (int i = 0; i < registeredGuns.size(); i++) {
                    // Eight columns of 16-pixel icons on an 18-pixel pitch, which fit 144 of the
                    // 160-pixel grid width; index 9 gives row 1, column 1.
                    int r = i / 8, c = i % 8, entryX = gridX + c * 18, entryY = scrollY + r * 18;
                    if (entryY > gridY + 170 || entryY + 18 < gridY) continue;
                    boolean isSel = (selectedGun == registeredGuns.get(i));
                    if (isSel) {
                        // The highlight is drawn one pixel outside the 16x16 icon on every side.
                        graphics.m_280509_(entryX - 1, entryY - 1, entryX + 17, entryY + 17, 0x88225522);
                        graphics.m_280637_(entryX - 1, entryY - 1, 18, 18, 0xFF55FF55);
                    }
                    ItemStack gun = registeredGuns.get(i).stack;
                    graphics.m_280480_(gun, entryX, entryY);
                    if (mouseX >= entryX && mouseX <= entryX + 16 && mouseY >= entryY && mouseY <= entryY + 16 && mouseY >= gridY && mouseY <= gridY + 170) 
                        hoverGun = gun;
                }
                graphics.m_280618_();
                if (selectedGun != null) {
                    graphics.m_280488_(this.f_96547_, "§e" + selectedGun.stack.m_41786_().getString(), infoX, topY, 0xFFFFFFFF);
                    int statY = topY + 15;
                    // Damage is not known on the client side
                    String dmgStr = "?";
                    graphics.m_280430_(this.f_96547_, Component.m_237110_("combat_zone.admin_wiki.guns.damage", dmgStr), infoX, statY, 0xFFFFFFFF);
                    statY += 15;
                    graphics.m_280430_(this.f_96547_, Component.m_237115_("combat_zone.admin_wiki.guns.in_arenas"), infoX, statY, 0xFFFFFFFF);
                    statY += 10;
                    // One line per arena name listed in the gun info, 10 pixels apart.
                    for (String arena : selectedGun.info.arenas) {
                        graphics.m_280488_(this.f_96547_, "§7- " + arena, infoX, statY, 0xFFFFFFFF);
                        statY += 10;
                    }
                }
            }
            case SETUP -> {
                graphics.m_280430_(this.f_96547_, Component.m_237115_("combat_zone.admin_wiki.setup.title"), leftX, contentY, 0xFFFFFFFF);
                int y2 = renderWrappedComponent(graphics, Component.m_237115_("combat_zone.admin_wiki.setup.body"), leftX, contentY + 15, colW);
                // Uses the same overflow formula as the overview page, measured from the bottom of
                // the wrapped body text.
                this.maxScrollText = Math.max(0, y2 - (y + h) + 20 + scrollOffsetText);
            }
        }
        graphics.m_280618_();
        if (hoverMob != null) graphics.m_280557_(this.f_96547_, hoverMob, mouseX, mouseY);
        if (hoverGun != null) graphics.m_280153_(this.f_96547_, hoverGun, mouseX, mouseY);
    }

    private int renderWrappedComponent(GuiGraphics graphics, Component text, int x, int y, int width) {
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(text, width);
        int curY = y;
        for (FormattedCharSequence line : lines) {
            graphics.m_280649_(this.f_96547_, line, x, curY, 0xFFAAAAAA, false);
            curY += 10;
        }
        return curY;
    }

    // Recreates the preview entity only when the requested type changes
    private void updatePreviewEntity(EntityType<?> type) {
        // Compared by reference, so the entity is only rebuilt when a different type object is
        // passed in.
        if (lastPreviewType != type) { 
            lastPreviewType = type; 
            // The result is cast to LivingEntity; callers check previewEntity for null before
            // using it.
            previewEntity = (LivingEntity)type.m_20615_(Minecraft.m_91087_().f_91073_); 
        }
    }
    private void renderEntityPreview(GuiGraphics graphics, EntityType<?> type, int x, int y, int scale, int mouseX, int mouseY) {
        updatePreviewEntity(type); 
        // The offsets from the cell anchor to the mouse are passed along with the entity, so each
        // preview is drawn relative to the pointer.
        if (previewEntity != null) InventoryScreen.m_274545_(graphics, x, y, scale, (float)x - mouseX, (float)y - mouseY, previewEntity);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Repeats the layout numbers from m_88315_ so hit areas line up with what was drawn.
        int w = 340, h = 230;
        int totalW = w + 60;
        int startX = (this.f_96543_ - totalW) / 2;
        int x = startX + 60;
        int y = (this.f_96544_ - h) / 2;
        
        int tabY = y + 30;
        int currentTabX = x - 60;
        for (WikiPage page : WikiPage.values()) {
            if (mouseX >= currentTabX && mouseX <= currentTabX + 60 && mouseY >= tabY && mouseY <= tabY + 20) {
                this.selectedPage = page; 
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_11713_, 1.0F));
                // Returning on the first matching tab stops the grid checks and the super call.
                return true;
            }
            tabY += 25;
        }

        if (selectedPage == WikiPage.MOBS) {
            int leftX = x + 15, topY = y + 35, gridX = leftX, gridY = topY + 15, gridW = 160, scrollY = gridY - scrollOffsetMobs;
            // The outer test limits clicks to the visible grid window; inside it the cell loop
            // does not cull, since hidden cells cannot pass this test.
            if (mouseX >= leftX && mouseX <= leftX + gridW && mouseY >= gridY && mouseY <= gridY + 170) {
                for (int i = 0; i < vdMobs.size(); i++) {
                    int r = i / 4, c = i % 4, entryX = gridX + c * 35, entryY = scrollY + r * 35;
                    // Uses the same 4-column, 35-pixel layout and scroll offset as the drawing
                    // loop, so the clicked cell is the one shown.
                    if (mouseX >= entryX && mouseX <= entryX + 30 && mouseY >= entryY && mouseY <= entryY + 30) { 
                        selectedMob = vdMobs.get(i); 
                        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                        return true; 
                    }
                }
            }
        } else if (selectedPage == WikiPage.GUNS) {
            int leftX = x + 15, topY = y + 35, gridX = leftX, gridY = topY + 15, gridW = 160, scrollY = gridY - scrollOffsetGuns;
            if (mouseX >= leftX && mouseX <= leftX + gridW && mouseY >= gridY && mouseY <= gridY + 170) {
                for (int i = 0; i < registeredGuns.size(); i++) {
                    int r = i / 8, c = i % 8, entryX = gridX + c * 18, entryY = scrollY + r * 18;
                    // Hit areas are the 16x16 icons on the 18-pixel pitch, matching the GUNS
                    // drawing loop.
                    if (mouseX >= entryX && mouseX <= entryX + 16 && mouseY >= entryY && mouseY <= entryY + 16) { 
                        selectedGun = registeredGuns.get(i); 
                        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                        return true; 
                    }
                }
            }
        }
        // Clicks that hit no tab or cell go to the base class.
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override 
    public boolean m_6050_(double mouseX, double mouseY, double delta) { 
        if (selectedPage == WikiPage.MOBS) { 
            // (size - 1) / 4 + 1 rounds the row count up; 25 mobs give 7 rows, 245 pixels, and a
            // limit of 75, while an empty list still counts one row and gives 0.
            int maxRows = (vdMobs.size() - 1) / 4 + 1, maxScroll = Math.max(0, maxRows * 35 - 170); 
            // Only the sign of delta is used, so each event moves 15 pixels; a positive delta
            // lowers the offset, clamped to 0..maxScroll.
            scrollOffsetMobs = (int) Math.max(0, Math.min(scrollOffsetMobs - Math.signum(delta) * 15, maxScroll)); 
            return true; 
        } else if (selectedPage == WikiPage.GUNS) { 
            // Same rounding for 8 columns of 18 pixels; 100 guns give 13 rows, 234 pixels, and a
            // limit of 64.
            int maxRows = (registeredGuns.size() - 1) / 8 + 1, maxScroll = Math.max(0, maxRows * 18 - 170); 
            scrollOffsetGuns = (int) Math.max(0, Math.min(scrollOffsetGuns - Math.signum(delta) * 15, maxScroll)); 
            return true; 
        } else { 
            // The text pages share this offset and it is not reset when the tab changes; the limit
            // is whatever the last drawn text page stored in maxScrollText.
            scrollOffsetText = (int) Math.max(0, Math.min(scrollOffsetText - Math.signum(delta) * 15, maxScrollText)); 
            return true; 
        } 
    }
    
    @Override public boolean m_7043_() { return false; }
}
