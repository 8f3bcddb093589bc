/*
 * Provides an admin editor for a working copy of boss entries and a boss wave interval, and sends
 * both to the server when the screen closes. Each entry holds an entity id, a minimum wave, a
 * custom name and the stored egg stack NBT. The player clicks a stack in their own inventory to
 * hold it, then clicks a boss slot, which opens a modal dialog. saveDialog writes the dialog
 * values into the list. The widgets built in m_7856_ must exist before openEditDialog or
 * closeDialog run, because both toggle them directly. Right-clicking a filled slot deletes it.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.game.GameData;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.SaveVDBossesPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.registries.ForgeRegistries;

public class AdminVDBossScreen extends Screen {

    /**
     * List index equals grid slot index, so removing an entry shifts every later boss one slot to
     * the left; the grid draws only the first 27.
     */
    private final List<GameData.VDBossData> bosses;
    /**
     * Waves between boss rounds; the minus button never takes it below 1 and the plus button never
     * above 100.
     */
    private int bossWaveInterval;

    /** Spawn-egg picked from player inventory, waiting to be placed in a boss slot. */
    private ItemStack heldStack = ItemStack.f_41583_;

    /** Whether the boss edit dialog is currently open. */
    private boolean showEditDialog = false;
    /**
     * -1 while no dialog is open; for a new boss it equals bosses.size(), which saveDialog treats
     * as an append rather than an update.
     */
    private int editingSlot = -1;
    /**
     * Empty means there is nothing to save, and saveDialog then only closes the dialog.
     */
    private String editingEntityId = "";
    /**
     * Stack shown in the dialog; its NBT becomes the boss's eggItemNbt on save.
     */
    private ItemStack editingStack = ItemStack.f_41583_;

    /**
     * Created once in m_7856_ and only shown, hidden or refocused afterwards, never re-added.
     */
    private EditBox minWaveBox;
    private EditBox nameBox;
    private Button saveDialogBtn;
    private Button cancelDialogBtn;
    /**
     * openEditDialog clears the f_93623_ flag on these three and closeDialog sets it again, so the
     * panel can't be closed or the interval changed mid-edit.
     */
    private Button doneBtn;
    private Button minusIntervalBtn;
    private Button plusIntervalBtn;

    public AdminVDBossScreen(List<GameData.VDBossData> bosses, int bossWaveInterval) {
        super(Component.m_237115_("combat_zone.admin_vd_boss.title"));
        // Fresh VDBossData objects are built, so edits here don't touch the caller's entries until
        // the packet carries them out.
        this.bosses = new ArrayList<>();
        if (bosses != null) {
            for (GameData.VDBossData b : bosses) {
                this.bosses.add(new GameData.VDBossData(b.entityId, b.minWave, b.customName, b.eggItemNbt));
            }
        }
        // A zero or negative interval falls back to 15, e.g. 0 becomes 15 and 20 stays 20.
        this.bossWaveInterval = bossWaveInterval > 0 ? bossWaveInterval : 15;
    }

    // ── Layout ────

    private static final int PANEL_W = 180;
    private static final int HEADER_H = 40;
    private static final int BOSS_ROWS = 3;
    private static final int BOSS_COLS = 9;
    private static final int SLOT = 18;
    /**
     * The grid always has 27 cells, even when fewer bosses exist.
     */
    private static final int BOSS_TOTAL = BOSS_ROWS * BOSS_COLS; // 27

    /**
     * Used for vertical placement and for the done button, which sits 28 px above the panel
     * bottom.
     */
    private static final int PANEL_H = 256;

    private int guiLeft() { return f_96543_ / 2 - PANEL_W / 2; }
    /**
     * Clamped to at least 4, e.g. a height of 200 gives (200 - 256) / 2 = -28, so the top becomes
     * 4.
     */
    private int guiTop() { return Math.max(4, (f_96544_ - PANEL_H) / 2); }

    /**
     * Row-major mapping: slot 10 gives column 1 and row 1, so x = left + 18 and y = top + 40 + 18.
     */
    private int bossSlotX(int slot) { return guiLeft() + (slot % BOSS_COLS) * SLOT; }
    private int bossSlotY(int slot) { return guiTop() + HEADER_H + (slot / BOSS_COLS) * SLOT; }

    /**
     * Starts below the three boss rows: top + 40 + 54 + 7 = top + 101; the label goes here and the
     * slots 10 px lower.
     */
    private int playerInvStartY() { return guiTop() + HEADER_H + BOSS_ROWS * SLOT + 7; }

    private int invSlotX(int col) { return guiLeft() + col * SLOT; }
    private int invSlotY(int row) { return playerInvStartY() + 10 + row * SLOT; }
    /**
     * Hotbar sits under the three main rows with a 4 px gap: start + 10 + 54 + 4 = start + 68.
     */
    private int hotbarY() { return playerInvStartY() + 10 + 3 * SLOT + 4; }

    // ── Dialog Layout ────

    private static final int DIALOG_W = 170;
    private static final int DIALOG_H = 120;

    /**
     * The dialog is placed from the screen dimensions alone, not from the panel position.
     */
    private int dialogX() { return f_96543_ / 2 - DIALOG_W / 2; }
    private int dialogY() { return f_96544_ / 2 - DIALOG_H / 2; }

    // ── Init ────

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int cx = f_96543_ / 2;
        int gl = guiLeft();
        int gt = guiTop();

        // Done button — saves and exits
        doneBtn = Button.m_253074_(
                Component.m_237115_("combat_zone.admin_vd_boss.save_exit"),
                b -> m_7379_())
                .m_252987_(cx - 50, gt + PANEL_H - 28, 100, 20)
                .m_253136_();
        m_142416_(doneBtn);

        // Boss interval +/−
        minusIntervalBtn = Button.m_253074_(
                Component.m_237113_("§c-"),
                b -> {
                    if (bossWaveInterval > 1) {
                        // Steps by 5 above 5 and by 1 otherwise, e.g. 7 becomes 2, 5 becomes 4,
                        // and at 1 nothing changes and no sound plays.
                        bossWaveInterval = Math.max(1, bossWaveInterval - (bossWaveInterval > 5 ? 5 : 1));
                        playClickSound();
                    }
                })
                .m_252987_(gl + PANEL_W - 60, gt + 22, 18, 14)
                .m_253136_();
        m_142416_(minusIntervalBtn);

        plusIntervalBtn = Button.m_253074_(
                Component.m_237113_("§a+"),
                b -> {
                    // Adds 5 with a cap, e.g. 98 becomes 100.
                    bossWaveInterval = Math.min(100, bossWaveInterval + 5);
                    playClickSound();
                })
                .m_252987_(gl + PANEL_W - 38, gt + 22, 18, 14)
                .m_253136_();
        m_142416_(plusIntervalBtn);

        // Edit box positions use the same dialog origin as the labels drawn in render, e.g. the
        // min wave box at dy + 35 beside its label at dy + 39.
        int dx = dialogX();
        int dy = dialogY();

        minWaveBox = new EditBox(this.f_96547_,
                dx + 110, dy + 35, 48, 16,
                Component.m_237115_("combat_zone.admin_vd_boss.min_wave_field"));
        minWaveBox.m_94199_(4);
        // Both boxes start hidden and unfocused; openEditDialog reverses these same two calls and
        // closeDialog repeats them.
        minWaveBox.m_94194_(false);
        minWaveBox.m_93692_(false);
        m_142416_(minWaveBox);

        nameBox = new EditBox(this.f_96547_,
                dx + 12, dy + 70, 146, 16,
                Component.m_237115_("combat_zone.admin_vd_boss.custom_name_field"));
        nameBox.m_94199_(32);
        nameBox.m_94194_(false);
        nameBox.m_93692_(false);
        m_142416_(nameBox);

        saveDialogBtn = Button.m_253074_(
                Component.m_237115_("combat_zone.admin_vd_boss.save"),
                b -> saveDialog())
                .m_252987_(dx + 18, dy + 94, 60, 18)
                .m_253136_();
        // Dialog buttons start invisible and are shown only by openEditDialog.
        saveDialogBtn.f_93624_ = false;
        m_142416_(saveDialogBtn);

        cancelDialogBtn = Button.m_253074_(
                Component.m_237115_("combat_zone.admin_vd_boss.cancel"),
                b -> closeDialog())
                .m_252987_(dx + 92, dy + 94, 60, 18)
                .m_253136_();
        cancelDialogBtn.f_93624_ = false;
        m_142416_(cancelDialogBtn);
    }

    private void playClickSound() {
        if (f_96541_ != null)
            f_96541_.m_91106_().m_120367_(
                    SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    // ── Helpers ────

    public static EntityType<?> getEntityTypeFromStack(ItemStack stack) {
        // An empty stack yields null, and callers treat null as "not a boss egg".
        if (stack.m_41619_()) return null;
        if (stack.m_41720_() instanceof SpawnEggItem egg) {
            // Spawn egg items resolve their type from the stack's own tag.
            return egg.m_43228_(stack.m_41783_());
        }
        // 10 = compound tag, 8 = string tag
        if (stack.m_41783_() != null && stack.m_41783_().m_128425_("EntityTag", 10)) {
            CompoundTag tag = stack.m_41783_().m_128469_("EntityTag");
            if (tag.m_128425_("id", 8)) {
                return ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(tag.m_128461_("id")));
            }
        }
        return null;
    }

    /** Returns a display item for a configured boss — renders the actual item if eggItemNbt is stored. */
    private ItemStack getBossIcon(GameData.VDBossData boss) {
        // Icon priority: the stored NBT stack, then the spawn egg for the entity type, then fixed
        // items for three specific ids, then a general fallback item.
        if (boss.eggItemNbt != null && !boss.eggItemNbt.isEmpty()) {
            ItemStack stack = GameData.nbtToStack(boss.eggItemNbt);
            if (!stack.m_41619_()) return stack;
        }
        // Any exception from a malformed id is swallowed so rendering falls through to the fixed
        // icons instead of failing.
        try {
            ResourceLocation loc = new ResourceLocation(boss.entityId);
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(loc);
            if (type != null) {
                SpawnEggItem egg = SpawnEggItem.m_43213_(type);
                if (egg != null) return new ItemStack(egg);
            }
        } catch (Exception ignored) {}
        if ("minecraft:wither".equals(boss.entityId)) return new ItemStack(Items.f_42686_);
        if ("minecraft:ender_dragon".equals(boss.entityId)) return new ItemStack(Items.f_42683_);
        if ("minecraft:iron_golem".equals(boss.entityId)) return new ItemStack(Items.f_41913_);
        return new ItemStack(Items.f_42007_);
    }

    /** Returns the display name to use in tooltips — custom name if set, else entity type name. */
    private String getBossTitle(GameData.VDBossData boss) {
        // A blank or whitespace-only name falls back to the registry display name, and then to the
        // raw id if the type isn't found or the id fails to parse.
        if (boss.customName != null && !boss.customName.trim().isEmpty())
            return boss.customName.trim();
        try {
            ResourceLocation loc = new ResourceLocation(boss.entityId);
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(loc);
            if (type != null) return type.m_20676_().getString();
        } catch (Exception ignored) {}
        return boss.entityId;
    }

    // ── Dialog State ────

    private void openEditDialog(int slot, String entityId, ItemStack stack,
                                int currentMinWave, String currentName) {
        // Stores the slot, id and stack, fills both boxes, shows the dialog buttons and disables
        // the main panel buttons.
        editingSlot = slot;
        editingEntityId = entityId;
        editingStack = stack != null ? stack.m_41777_() : ItemStack.f_41583_;
        showEditDialog = true;
        // A non-positive minimum wave is shown as 15, so a new entry created with 15 and a broken
        // one with 0 look the same.
        minWaveBox.m_94144_(String.valueOf(currentMinWave > 0 ? currentMinWave : 15));
        minWaveBox.m_94194_(true);
        // Focused through the screen too, so a click on the name box takes the focus from it.
        this.m_7522_(minWaveBox);
        minWaveBox.m_93692_(true);
        nameBox.m_94144_(currentName != null ? currentName : "");
        nameBox.m_94194_(true);
        nameBox.m_93692_(false);
        saveDialogBtn.f_93624_ = true;
        cancelDialogBtn.f_93624_ = true;
        doneBtn.f_93623_ = false;
        minusIntervalBtn.f_93623_ = false;
        plusIntervalBtn.f_93623_ = false;
    }

    private void saveDialog() {
        // Called from the save button and from the key handler, so it checks the dialog is really
        // open before using the boxes.
        if (!showEditDialog || editingEntityId.isEmpty()) { closeDialog(); return; }
        int minWave = 15;
        // Parsing example: "20" gives 20, "0" or "-3" give 1, and "abc" or an empty box keep the
        // default 15.
        try { minWave = Math.max(1, Integer.parseInt(minWaveBox.m_94155_().trim())); }
        catch (NumberFormatException ignored) {}
        String customName = nameBox.m_94155_().trim();
        // NBT is produced only for a non-empty stack; otherwise the empty string marks "no egg".
        String eggNbt = editingStack.m_41619_() ? "" : GameData.stackToNbt(editingStack);
        // An index inside the list updates that entry in place; anything else, normally
        // bosses.size(), appends a new entry.
        if (editingSlot >= 0 && editingSlot < bosses.size()) {
            GameData.VDBossData b = bosses.get(editingSlot);
            b.entityId = editingEntityId;
            b.minWave = minWave;
            b.customName = customName;
            // An empty eggNbt keeps the previously stored egg data instead of erasing it.
            if (!eggNbt.isEmpty()) b.eggItemNbt = eggNbt;
        } else {
            bosses.add(new GameData.VDBossData(editingEntityId, minWave, customName, eggNbt));
        }
        if (f_96541_ != null)
            f_96541_.m_91106_().m_120367_(
                    SimpleSoundInstance.m_119752_(SoundEvents.f_11871_, 1.2F));
        // Resets all dialog state and re-enables the main buttons, just as cancel does.
        closeDialog();
    }

    private void closeDialog() {
        showEditDialog = false;
        editingSlot = -1;
        editingEntityId = "";
        editingStack = ItemStack.f_41583_;
        minWaveBox.m_94194_(false);
        minWaveBox.m_93692_(false);
        nameBox.m_94194_(false);
        nameBox.m_93692_(false);
        saveDialogBtn.f_93624_ = false;
        cancelDialogBtn.f_93624_ = false;
        doneBtn.f_93623_ = true;
        minusIntervalBtn.f_93623_ = true;
        plusIntervalBtn.f_93623_ = true;
    }

    // ── Rendering ────

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);

        int gl = guiLeft();
        int gt = guiTop();
        int cx = f_96543_ / 2;

        // Panel backgrounds
        g.m_280509_(gl - 8, gt - 6, gl + BOSS_COLS * SLOT + 8, gt + 252, 0xDD151515);
        g.m_280637_(gl - 8, gt - 6, 178, 258, 0xFF666666);

        // Title
        g.m_280653_(f_96547_, f_96539_, cx, gt, 0xFFFF4444);
        g.m_280653_(f_96547_,
                Component.m_237115_("combat_zone.admin_vd_boss.subtitle"),
                cx, gt + 11, 0xFFAAAAAA);

        // Boss interval label
        g.m_280430_(f_96547_,
                Component.m_237110_("combat_zone.admin_vd_boss.boss_every", bossWaveInterval),
                gl, gt + 25, 0xFFFFFFFF);

        // ── Boss Slots ────
        for (int slot = 0; slot < BOSS_TOTAL; slot++) {
            int sx = bossSlotX(slot);
            int sy = bossSlotY(slot);
            g.m_280509_(sx, sy, sx + SLOT, sy + SLOT, 0xFF282828);
            g.m_280637_(sx, sy, SLOT, SLOT, 0xFF3F3F3F);
            // Filled slots get the boss icon plus a red "W" badge showing the minimum wave.
            if (slot < bosses.size()) {
                GameData.VDBossData boss = bosses.get(slot);
                ItemStack icon = getBossIcon(boss);
                if (!icon.m_41619_()) {
                    g.m_280203_(icon, sx + 1, sy + 1);
                    g.m_280370_(f_96547_, icon, sx + 1, sy + 1);
                    // Wave badge — small overlay
                    g.m_280168_().m_85836_();
                    // At half scale the coordinates are doubled, e.g. sx = 100 gives 202, which
                    // lands back at 101 on screen.
                    g.m_280168_().m_85841_(0.5F, 0.5F, 1F);
                    g.m_280056_(f_96547_, "§cW" + boss.minWave,
                            (sx + 1) * 2, (sy + 10) * 2, 0xFFFF5555, true);
                    g.m_280168_().m_85849_();
                }
            } else if (slot == bosses.size()) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_85841_(0.7F, 0.7F, 1F);
                // Coordinates are divided by the 0.7 scale, so sx = 70 gives (76 / 0.7) = 108,
                // drawn back at about 76.
                g.m_280056_(f_96547_, "§8+", (int)((sx + 6) / 0.7F), (int)((sy + 4) / 0.7F),
                        0xFF888888, false);
                g.m_280168_().m_85849_();
            }
        }

        // ── Player Inventory ────
        int invY = playerInvStartY();
        g.m_280430_(f_96547_,
                Component.m_237115_("combat_zone.admin_vd_boss.player_inventory"),
                gl, invY - 1, 0xFFBBBBBB);

        // With no client player, inv is null and the whole inventory section is skipped here and
        // in the click handler.
        Inventory inv = f_96541_ != null && f_96541_.f_91074_ != null
                ? f_96541_.f_91074_.m_150109_() : null;

        if (inv != null) {
            for (int i = 0; i < 27; i++) {
                int row = i / 9;
                int col = i % 9;
                int sx = invSlotX(col);
                int sy = invSlotY(row);
                g.m_280509_(sx, sy, sx + SLOT, sy + SLOT, 0xFF222222);
                g.m_280637_(sx, sy, SLOT, SLOT, 0xFF353535);
                // The three main rows read inventory indices 9 to 35 (9 + i), and the hotbar row
                // below reads 0 to 8.
                ItemStack stack = inv.m_8020_(9 + i);
                if (!stack.m_41619_()) {
                    g.m_280203_(stack, sx + 1, sy + 1);
                    g.m_280370_(f_96547_, stack, sx + 1, sy + 1);
                }
            }

            int hy = hotbarY();
            for (int i = 0; i < 9; i++) {
                int sx = invSlotX(i);
                g.m_280509_(sx, hy, sx + SLOT, hy + SLOT, 0xFF2A2A2A);
                g.m_280637_(sx, hy, SLOT, SLOT, 0xFF4A4A4A);
                ItemStack stack = inv.m_8020_(i);
                if (!stack.m_41619_()) {
                    g.m_280203_(stack, sx + 1, hy + 1);
                    g.m_280370_(f_96547_, stack, sx + 1, hy + 1);
                }
            }
        }

        // Widgets on top
        super.m_88315_(g, mx, my, pt);

        // Tooltips
        if (!showEditDialog && heldStack.m_41619_()) {
            // Tooltips appear only when no dialog is open and no stack is held, so they don't
            // cover the dialog or the held item.
            for (int slot = 0; slot < BOSS_TOTAL; slot++) {
                int sx = bossSlotX(slot); int sy = bossSlotY(slot);
                if (mx >= sx && mx < sx + SLOT && my >= sy && my < sy + SLOT) {
                    // Filled cells list the title, id, unlock wave and edit/remove hints, while
                    // the next free cell shows instructions for adding a boss.
                    if (slot < bosses.size()) {
                        GameData.VDBossData boss = bosses.get(slot);
                        List<Component> tt = new ArrayList<>();
                        tt.add(Component.m_237113_("§c§l" + getBossTitle(boss)));
                        tt.add(Component.m_237113_("§8" + boss.entityId));
                        tt.add(Component.m_237119_());
                        tt.add(Component.m_237110_("combat_zone.admin_vd_boss.tooltip.unlocks_at", boss.minWave));
                        tt.add(Component.m_237115_("combat_zone.admin_vd_boss.tooltip.eligible"));
                        tt.add(Component.m_237119_());
                        tt.add(Component.m_237115_("combat_zone.admin_vd_boss.tooltip.edit"));
                        tt.add(Component.m_237115_("combat_zone.admin_vd_boss.tooltip.remove"));
                        g.m_280677_(f_96547_, tt, Optional.empty(), mx, my);
                    } else if (slot == bosses.size()) {
                        List<Component> tt = new ArrayList<>();
                        tt.add(Component.m_237115_("combat_zone.admin_vd_boss.tooltip.empty_slot"));
                        tt.add(Component.m_237115_("combat_zone.admin_vd_boss.tooltip.click_egg"));
                        g.m_280677_(f_96547_, tt, Optional.empty(), mx, my);
                    }
                }
            }
            if (inv != null) {
                for (int i = 0; i < 27; i++) {
                    int row = i / 9; int col = i % 9;
                    int sx = invSlotX(col); int sy = invSlotY(row);
                    if (mx >= sx && mx < sx + SLOT && my >= sy && my < sy + SLOT) {
                        ItemStack stack = inv.m_8020_(9 + i);
                        if (!stack.m_41619_()) {
                            List<Component> tt = new ArrayList<>(
                                    m_280152_(f_96541_, stack));
                            // The pick-up hint is added only for stacks that
                            // getEntityTypeFromStack accepts, matching what the click handler will
                            // take.
                            if (getEntityTypeFromStack(stack) != null) {
                                tt.add(Component.m_237119_());
                                tt.add(Component.m_237115_("combat_zone.admin_vd_boss.tooltip.pick_up"));
                            }
                            g.m_280677_(f_96547_, tt, Optional.empty(), mx, my);
                        }
                    }
                }
                int hotY = hotbarY();
                for (int i = 0; i < 9; i++) {
                    int sx = invSlotX(i);
                    if (mx >= sx && mx < sx + SLOT && my >= hotY && my < hotY + SLOT) {
                        ItemStack stack = inv.m_8020_(i);
                        if (!stack.m_41619_()) {
                            List<Component> tt = new ArrayList<>(
                                    m_280152_(f_96541_, stack));
                            if (getEntityTypeFromStack(stack) != null) {
                                tt.add(Component.m_237119_());
                                tt.add(Component.m_237115_("combat_zone.admin_vd_boss.tooltip.pick_up"));
                            }
                            g.m_280677_(f_96547_, tt, Optional.empty(), mx, my);
                        }
                    }
                }
            }
        }

        // Held item follows cursor
        if (!heldStack.m_41619_()) {
            // Offset by 8 so the 16 px item is centered on the cursor.
            g.m_280203_(heldStack, mx - 8, my - 8);
            g.m_280370_(f_96547_, heldStack, mx - 8, my - 8);
        }

        // Edit dialog overlay
        if (showEditDialog) {
            // The dimming rectangle covers the whole screen behind the dialog box.
            g.m_280509_(0, 0, f_96543_, f_96544_, 0x88000000);
            int dx = dialogX(); int dy = dialogY();
            g.m_280509_(dx, dy, dx + DIALOG_W, dy + DIALOG_H, 0xFF1E1E1E);
            g.m_280637_(dx, dy, DIALOG_W, DIALOG_H, 0xFFFF4444);
            g.m_280653_(f_96547_,
                    Component.m_237115_("combat_zone.admin_vd_boss.configure_boss"),
                    cx, dy + 8, 0xFFFFFFFF);
            if (!editingStack.m_41619_()) {
                g.m_280203_(editingStack, cx - 8, dy + 18);
            }
            g.m_280430_(f_96547_,
                    Component.m_237115_("combat_zone.admin_vd_boss.min_wave"),
                    dx + 12, dy + 39, 0xFFDDDDDD);
            g.m_280430_(f_96547_,
                    Component.m_237115_("combat_zone.admin_vd_boss.custom_name"),
                    dx + 12, dy + 59, 0xFFDDDDDD);
        }
    }

    // ── Input ────

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // While the dialog is open, clicks go only to the widgets; the grid and inventory ignore
        // them.
        if (showEditDialog) return super.m_6375_(mx, my, button);

        // Boss slots
        for (int slot = 0; slot < BOSS_TOTAL; slot++) {
            int sx = bossSlotX(slot); int sy = bossSlotY(slot);
            if (mx >= sx && mx < sx + SLOT && my >= sy && my < sy + SLOT) {
                // A right click removes the boss, e.g. removing slot 2 of 5 moves the boss from
                // slot 3 into slot 2; a right click on an empty cell falls through.
                if (button == 1) {
                    if (slot < bosses.size()) {
                        bosses.remove(slot);
                        playClickSound();
                        return true;
                    }
                } else if (button == 0) {
                    // A left click with a held stack consumes it: the entity id comes from the
                    // registry key, the held stack is cleared, and the dialog opens.
                    if (!heldStack.m_41619_()) {
                        EntityType<?> type = getEntityTypeFromStack(heldStack);
                        if (type != null) {
                            ResourceLocation eid = ForgeRegistries.ENTITY_TYPES.getKey(type);
                            if (eid != null) {
                                String entityId = eid.toString();
                                ItemStack placed = heldStack.m_41777_();
                                heldStack = ItemStack.f_41583_;
                                if (f_96541_ != null)
                                    f_96541_.m_91106_().m_120367_(
                                            SimpleSoundInstance.m_119752_(SoundEvents.f_11675_, 1.0F));
                                // A filled slot keeps its min wave and name but takes the new
                                // entity and egg.
                                if (slot < bosses.size()) {
                                    GameData.VDBossData existing = bosses.get(slot);
                                    openEditDialog(slot, entityId, placed, existing.minWave, existing.customName);
                                } else {
                                    // Any empty cell appends at bosses.size(), whichever empty
                                    // cell was clicked, with wave 15 and the entity's display name
                                    // as defaults.
                                    openEditDialog(bosses.size(), entityId, placed, 15, type.m_20676_().getString());
                                }
                                return true;
                            }
                        }
                    } else {
                        // A left click with nothing held edits the existing boss using its current
                        // icon as the dialog stack.
                        if (slot < bosses.size()) {
                            GameData.VDBossData existing = bosses.get(slot);
                            ItemStack icon = getBossIcon(existing);
                            openEditDialog(slot, existing.entityId, icon, existing.minWave, existing.customName);
                            return true;
                        }
                    }
                }
            }
        }

        // Player inventory — pick up spawn egg
        Inventory inv = f_96541_ != null && f_96541_.f_91074_ != null
                ? f_96541_.f_91074_.m_150109_() : null;
        // Only stacks that getEntityTypeFromStack accepts can be picked up; nothing is removed
        // from the player's inventory.
        if (inv != null) {
            // Main inventory
            for (int i = 0; i < 27; i++) {
                int row = i / 9; int col = i % 9;
                int sx = invSlotX(col); int sy = invSlotY(row);
                if (mx >= sx && mx < sx + SLOT && my >= sy && my < sy + SLOT) {
                    ItemStack stack = inv.m_8020_(9 + i);
                    if (!stack.m_41619_() && getEntityTypeFromStack(stack) != null) {
                        heldStack = stack.m_41777_();
                        playClickSound();
                        return true;
                    }
                }
            }
            // Hotbar
            int hotY = hotbarY();
            for (int i = 0; i < 9; i++) {
                int sx = invSlotX(i);
                if (mx >= sx && mx < sx + SLOT && my >= hotY && my < hotY + SLOT) {
                    ItemStack stack = inv.m_8020_(i);
                    if (!stack.m_41619_() && getEntityTypeFromStack(stack) != null) {
                        heldStack = stack.m_41777_();
                        playClickSound();
                        return true;
                    }
                }
            }
        }

        // Drop held item
        if (!heldStack.m_41619_()) {
            heldStack = ItemStack.f_41583_;
            return true;
        }

        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the dialog is open, two key codes save it and one cancels it; every other key, and
        // every key while it's closed, falls through to the base screen.
        if (showEditDialog) {
            if (keyCode == 257 || keyCode == 335) { saveDialog(); return true; }
            if (keyCode == 256) { closeDialog(); return true; }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (showEditDialog) {
            // Typed characters are offered first to the min wave box and then to the name box, and
            // only while the dialog is open.
            if (minWaveBox.m_5534_(codePoint, modifiers)) return true;
            if (nameBox.m_5534_(codePoint, modifiers)) return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public void m_7379_() {
        // Every close path sends the current list and interval, including entries edited since
        // opening; dialog values not yet saved are left out.
        PacketHandler.INSTANCE.sendToServer(
                new SaveVDBossesPacket(bosses, bossWaveInterval));
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() { return false; }
}
