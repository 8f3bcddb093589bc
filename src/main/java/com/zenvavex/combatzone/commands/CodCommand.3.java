package com.zenvavex.combatzone.commands;
import com.zenvavex.combatzone.game.GameData;
import com.zenvavex.combatzone.game.GameManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Each command helper returns 1 on success and 0 on failure. Every successful change is written
 * out at once through GameManager.getData().save().
 */
public class CodCommand {

    // --- HILFE-SEITEN PRO KATEGORIE ---
    private static final Map<String, List<String>> HELP_PAGES = new LinkedHashMap<>();


    // --- MODUS-LIMITS ---
    private static int setModeLimit(String mode, int limit, CommandSourceStack source) {
        // This overwrites any earlier limit for the mode. Neither the mode nor the limit is
        // validated, so zero or negative values are stored as given.
        GameManager.getData().modeKillLimits.put(mode, limit);
        GameManager.getData().save();
        source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_238", mode, limit), true);
        return 1;
    }

    // --- RESOURCE CHEST HELFER ---
    private static BlockEntity getChestBlockEntity(ServerPlayer player) {
        // 1. Versuch: Block unter den Füßen
        BlockPos below = player.m_20183_().m_7495_();
        // The first container found wins, in this order: below the feet, at the feet, then along
        // the line of sight. A chest under the player beats one the player is looking at. Blocks
        // without the item-handler capability are skipped.
        BlockEntity beBelow = player.m_9236_().m_7702_(below);
        if (beBelow != null && beBelow.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent()) return beBelow;

        // 2. Versuch: Block auf Kniehöhe/Körperhöhe
        BlockPos feet = player.m_20183_();
        BlockEntity beFeet = player.m_9236_().m_7702_(feet);
        if (beFeet != null && beFeet.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent()) return beFeet;

        // 3. Versuch: Blickrichtung Raycast
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(
                player.m_146892_(),
                player.m_146892_().m_82549_(player.m_20252_(1.0F).m_82490_(5.0D)),
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
        // The position is read without checking the hit type. Only the capability test below
        // decides whether it counts.
        BlockPos pos = hit.m_82425_();
        BlockEntity beLook = player.m_9236_().m_7702_(pos);
        if (beLook != null && beLook.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent()) return beLook;

        // Null means no container was found at any of the three places.
        return null;
    }



    // Hilfsmethode, die nach dem richtigen ArmsRace Arena-Eintrag sucht
    private static GameData.ArenaData getArmsRaceArena(String name) {
        // The exact key returns an arena of any mode. Only the suffixed key and the scan below are
        // tied to arms race.
        GameData.ArenaData arena = GameManager.getData().arenas.get(name);
        if (arena != null) return arena;
        arena = GameManager.getData().arenas.get(name + "_ARMS_RACE");
        if (arena != null) return arena;

        // Letzter Fallback: Suche in der gesamten Liste nach passendem Mapnamen und Modus
        for (GameData.ArenaData existing : GameManager.getData().arenas.values()) {
            // The scan is linear and case-insensitive on mapName. It returns the first match in
            // the map's iteration order.
            if (existing.mapName.equalsIgnoreCase(name) && (existing.mode != null && "ARMS_RACE".equalsIgnoreCase(existing.mode))) {
                return existing;
            }
        }
        return null;
    }

    /**
     * This returns null when there is no container and an empty list when the container is empty.
     * Empty slots are dropped, so list positions do not match slot numbers.
     */
    private static List<String> getChestItems(ServerPlayer player) {
        BlockEntity be = getChestBlockEntity(player);
        if (be != null) {
            LazyOptional<IItemHandler> cap = be.getCapability(ForgeCapabilities.ITEM_HANDLER);
            if (cap.isPresent()) {
                List<String> list = new ArrayList<>();
                // This cannot throw, because isPresent was checked just above.
                IItemHandler handler = cap.orElseThrow(NullPointerException::new);
                for (int i = 0; i < handler.getSlots(); i++) {
                    ItemStack stack = handler.getStackInSlot(i);
                    if (!stack.m_41619_()) list.add(GameData.stackToNbt(stack));
                }
                return list;
            }
        }
        return null;
    }

    /**
     * This is the same as getChestItems but keys each stack by its real slot index. LinkedHashMap
     * keeps the slots in ascending order.
     */
    private static Map<Integer, String> getChestItemsWithSlots(ServerPlayer player) {
        BlockEntity be = getChestBlockEntity(player);
        if (be != null) {
            LazyOptional<IItemHandler> cap = be.getCapability(ForgeCapabilities.ITEM_HANDLER);
            if (cap.isPresent()) {
                Map<Integer, String> map = new LinkedHashMap<>();
                IItemHandler handler = cap.orElseThrow(NullPointerException::new);
                for (int i = 0; i < handler.getSlots(); i++) {
                    ItemStack stack = handler.getStackInSlot(i);
                    if (!stack.m_41619_()) map.put(i, GameData.stackToNbt(stack));
                }
                return map;
            }
        }
        return null;
    }


    // --- WELLEN-GEGNER HELFER ---

    private static int registerVDEnemyFromHand(CommandSourceStack source, String map, int wave) {
        try {
            ServerPlayer player = source.m_81375_();
            ItemStack hand = player.m_21205_();
            if (hand.m_41619_() || !(hand.m_41720_() instanceof SpawnEggItem)) {
                source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_240"));
                return 0;
            }
            SpawnEggItem egg = (SpawnEggItem) hand.m_41720_();
            // The type is resolved from the egg together with the stack's tag. The tag can
            // therefore change which entity gets registered.
            EntityType<?> type = egg.m_43228_(hand.m_41783_());
            String entityId = ForgeRegistries.ENTITY_TYPES.getKey(type).toString();

            // On null nothing is changed or saved.
            GameData.MapConfig mapConfig = findExistingMapConfig(map, source);
            if (mapConfig == null) return 0;

            // The list stays free of duplicates. Registering the same entity again only replaces
            // its minimum wave.
            if (!mapConfig.registeredEnemies.contains(entityId)) mapConfig.registeredEnemies.add(entityId);
            mapConfig.registeredEnemyMinWave.put(entityId, wave);
            GameManager.getData().save();
            source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_239", entityId, map, wave), true);
            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237110_("combat_zone.cmd.msg_241", e.getMessage()));
            return 0;
        }
    }

    private static int inspectVDEnemy(CommandSourceStack source) {
        try {
            ServerPlayer player = source.m_81375_();
            Entity target = null;
            double range = 5.0D;
            Vec3 eyePos = player.m_146892_();
            Vec3 viewVec = player.m_20252_(1.0F);
            Vec3 reachVec = eyePos.m_82549_(viewVec.m_82490_(range));

            // Candidates come from the player's box stretched 5 blocks along the view and grown by
            // 1. Each one's box, grown by 0.3, must cross the eye-to-reach segment. The first
            // candidate in iteration order is taken, which is not necessarily the nearest.
            for (Entity e : player.m_9236_().m_45933_(player, player.m_20191_().m_82369_(viewVec.m_82490_(range)).m_82400_(1.0D))) {
                if (e.m_20191_().m_82400_(0.3D).m_82371_(eyePos, reachVec).isPresent()) {
                    target = e; break;
                }
            }
            if (target == null) {
                source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_242"));
                return 0;
            }

            String id = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_()).toString();
            float hp = (target instanceof LivingEntity) ? ((LivingEntity) target).m_21233_() : 0f;
            // Non-living targets report 0 for both values. Damage also reports 0 when the
            // attack-damage attribute is missing, so the value lookup never runs without it.
            float dmg = (target instanceof LivingEntity && ((LivingEntity) target).m_21051_(Attributes.f_22281_) != null)
                    ? (float) ((LivingEntity) target).m_21133_(Attributes.f_22281_) : 0f;
            source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_243", id, hp, dmg), false);
            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237110_("combat_zone.cmd.msg_244", e.getMessage()));
            return 0;
        }
    }




    // --- HILFE-SEITEN ---
    private static int sendHelpPage(CommandSourceStack source, String category, int page) {
        List<String> lines = HELP_PAGES.get(category);
        if (lines == null || lines.isEmpty()) {
            source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_245"));
            return 0;
        }

        int pageSize = 10;
        // Example: 23 lines give ceil(23/10) = 3 pages, and page 3 shows lines 20 to 22. The list
        // is non-empty, so maxP is at least 1 and clamping to 1..maxP always gives a valid page.
        int maxP = (int) Math.ceil((double) lines.size() / pageSize);
        int pNum = page;
        if (pNum > maxP) pNum = maxP;
        if (pNum < 1) pNum = 1;
        // These are effectively final copies, which the lambdas below need.
        int finalPage = pNum;
        int finalMax = maxP;

        // Header mit Kategorie und Seitenzahl
        source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_246", category.toUpperCase().replace("_", " "), finalPage, finalMax), false);

        int start = (finalPage - 1) * pageSize;
        int end = Math.min(start + pageSize, lines.size());

        for (int i = start; i < end; i++) {
            String line = lines.get(i);
            // Each entry is sent as a translation key, not as literal text.
            source.m_288197_(() -> Component.m_237115_(line), false);
        }

        MutableComponent footer = Component.m_237113_("       ");

        if (finalPage > 1) {
            // The click runs "/combatzone help_<category> <page>". A command with that name must
            // exist for each category, or the arrows do nothing.
            footer.m_7220_(Component.m_237113_("[<] ")
                    .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.YELLOW).m_131136_(true)
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/combatzone help_" + category + " " + (finalPage - 1)))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237115_("combat_zone.cmd.msg_247")))));
        } else {
            footer.m_7220_(Component.m_237113_("[<] ").m_130940_(ChatFormatting.GRAY));
        }

        // Seitenzahl im Footer
        footer.m_7220_(Component.m_237110_("combat_zone.cmd.msg_248", finalPage, finalMax).m_130940_(ChatFormatting.WHITE));

        if (finalPage < finalMax) {
            footer.m_7220_(Component.m_237113_(" [>]")
                    .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.YELLOW).m_131136_(true)
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/combatzone help_" + category + " " + (finalPage + 1)))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237115_("combat_zone.cmd.msg_249")))));
        } else {
            footer.m_7220_(Component.m_237113_(" [>]").m_130940_(ChatFormatting.GRAY));
        }

        source.m_288197_(() -> footer, false);
        return 1;
    }

    // --- SHOOTING RANGE ---
    private static int setShootingRangeCorner(CommandSourceStack source, int nr, int corner) {
        ServerPlayer player;
        try { player = source.m_81375_(); } catch (Exception e) { source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_250")); return 0; }

        // A missing range is created here and stored by the put below. A corner of 1 sets pos1,
        // and any other number sets pos2.
        GameData.ShootingRangeData data = GameManager.getData().shootingRanges.getOrDefault(nr, new GameData.ShootingRangeData());
        if (corner == 1) data.pos1 = player.m_20183_(); else data.pos2 = player.m_20183_();

        GameManager.getData().shootingRanges.put(nr, data);
        GameManager.getData().save();
        source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_251", nr, corner, player.m_20183_()), true);
        return 1;
    }

    private static int clearShootingRange(CommandSourceStack source, int nr) {
        // Clearing an unknown number is reported as an error and returns 0.
        if (GameManager.getData().shootingRanges.containsKey(nr)) {
            GameManager.getData().shootingRanges.remove(nr);
            GameManager.getData().save();
            source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_252", nr), true);
            return 1;
        }
        source.m_81352_(Component.m_237110_("combat_zone.cmd.msg_253", nr)); return 0;
    }

    private static int registerShootingRangeChest(CommandSourceStack source, int nr) {
        ServerPlayer player;
        try { player = source.m_81375_(); } catch (Exception e) { source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_254")); return 0; }

        // Unlike getChestBlockEntity, this only looks 5 blocks along the line of sight and ignores
        // fluids. Any block that is hit is accepted, whether or not it is a container, and only
        // its position is stored.
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(
                player.m_146892_(),
                player.m_146892_().m_82549_(player.m_20252_(1.0F).m_82490_(5.0D)),
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));

        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            GameData.ShootingRangeData data = GameManager.getData().shootingRanges.getOrDefault(nr, new GameData.ShootingRangeData());
            data.chestPos = hit.m_82425_();
            GameManager.getData().shootingRanges.put(nr, data);
            GameManager.getData().save();
            source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_255", nr, hit.m_82425_()), true);
            return 1;
        }
        source.m_81352_(Component.m_237110_("combat_zone.cmd.msg_256", nr)); return 0;
    }

    private static int saveShootingRangeExtras(CommandSourceStack source, int nr) {
        ServerPlayer player;
        try { player = source.m_81375_(); } catch (Exception e) { source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_257")); return 0; }

        ItemStack hand = player.m_21205_();
        if (hand.m_41619_()) { source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_258")); return 0; }

        // The range must already exist here, whereas the corner and chest commands create it.
        GameData.ShootingRangeData data = GameManager.getData().shootingRanges.get(nr);
        if (data == null) { source.m_81352_(Component.m_237110_("combat_zone.cmd.msg_259", nr)); return 0; }

        List<String> items = new ArrayList<>();
        int handSlot = player.m_150109_().f_35977_;

        // alle Inventar-Slots außer dem gewählten Hotbar-Slot
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (i != handSlot) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (!stack.m_41619_()) items.add(GameData.stackToNbt(stack));
            }
        }

        String key = ForgeRegistries.ITEMS.getKey(hand.m_41720_()).toString();
        // The key is the registry id of the held item. Saving again for the same weapon replaces
        // its earlier extras list.
        data.weaponExtras.put(key, items);
        GameManager.getData().save();

        source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_260", items.size(), hand.m_41786_().getString(), nr), true);
        return 1;
    }

}
