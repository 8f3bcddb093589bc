/*
 * Builds the whole Brigadier command tree under the literal combatzone and registers it, along
 * with the redirects cz and cs and a standalone party command. Most handlers read or edit the
 * shared game data reached through GameManager.getData() or CombatZoneMod.data, and then call
 * save() on it. Item sets are captured rather than typed: from a container found by
 * getChestBlockEntity, from the main-hand stack, or from the caller's inventory. Each item becomes
 * a string through GameData.stackToNbt. Lookup helpers such as findExistingMapConfig,
 * getArmsRaceArena and modeKey fix the key formats that maps and arenas are stored under, and
 * sendHelpPage pages through the translation keys in HELP_PAGES.
 */
package com.zenvavex.combatzone.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.game.AchievementManager;
import com.zenvavex.combatzone.game.ArenaPackExporter;
import com.zenvavex.combatzone.game.DogTagManager;
import com.zenvavex.combatzone.game.GKitExporter;
import com.zenvavex.combatzone.game.GameData;
import com.zenvavex.combatzone.game.GameManager;
import com.zenvavex.combatzone.game.LeaderboardManager;
import com.zenvavex.combatzone.game.MapBackup;
import com.zenvavex.combatzone.game.OperatorSkin;
import com.zenvavex.combatzone.game.RankManager;
import com.zenvavex.combatzone.game.SkinManager;
import com.zenvavex.combatzone.game.StatsData;
import com.zenvavex.combatzone.game.VDBossExporter;
import com.zenvavex.combatzone.game.VDShopExporter;
import com.zenvavex.combatzone.network.CoinsSyncPacket;
import com.zenvavex.combatzone.network.OpenAdminMenuPacket;
import com.zenvavex.combatzone.network.OpenOperatorScreenPacket;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.party.PartyManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Has no instance state. The static initializer fills HELP_PAGES once, when the class loads,
 * before register can run; every other member is a static method that works on the shared game
 * data when it is called.
 */
public class CodCommand {
    /**
     * Maps a help category to its ordered list of translation keys. LinkedHashMap keeps insertion
     * order, so the help_<category> nodes built in register appear in the same order as the rows
     * below, and sendHelpPage pages through each list in that order.
     */
    private static final Map<String, List<String>> HELP_PAGES = new LinkedHashMap<>();

    // Each page lists one translation key per command: combat_zone.help.<category>.<command>.
    static {
        // Element 0 of each row is the category name, which is also the key prefix; the other
        // elements are command names. A row with N command names yields N keys, which sendHelpPage
        // shows ten per page.
        String[][] pages = {
            {"player_commands", "gui", "join", "leave", "random", "pool", "help", "party", "party_accept", "party_leave", "party_disband"},
            {"skins", "operator", "skins", "skinshop", "skin_setprice", "skin_delete", "skin_reload", "skin_add", "skin_list", "coins_give", "coins_set"},
            {"setup_map", "create", "delete_map", "delete_fullmap", "rename", "lobby", "pos1", "pos2", "spawnpoint", "cinematic", "map_thumbnail", "map_reveal", "soundtrack", "setmobpoints", "playtime", "savemap", "list_maps", "category", "lobbyzone"},
            {"gungamepool", "guns", "armor", "items", "gungamearmor", "gungame", "delete_oldpools", "debug_pool"},
            {"kits", "kit", "delete_kit", "list_kits", "saveinventory", "gkit_create", "gkit_set_icon", "gkit_add_item", "gkit_clear", "gkit_delete", "gkit_list", "gkit_export", "gkit_import"},
            {"admin_commands", "admin", "start", "stop", "dummy", "reload", "cleartags", "debug", "reset", "exportpack", "importpack", "listpacks", "tdm", "dm"},
            {"villagedefense", "vd_villager", "vd_zombie", "vd_categorie", "vd_shop", "vd_atm", "vd_atm-remove", "vd_setprice", "vd_register", "vd_inspect", "vd_boss_spawnpoint", "vd_boss_register", "vdshop", "vdboss"},
            {"shootingrange", "shootingrange_pos1", "shootingrange_pos2", "shootingrange_clear", "shootingrange_saveinventory", "shootingrange_chest"},
            {"killstreaks", "killstreak", "list_killstreaks", "delete_killstreak"},
            {"displays", "ps4_create", "ps4_remove", "leaderboard"},
            {"armsrace", "armsrace_weapons", "armsrace_armor", "armsrace_info", "armsrace_limit"}
        };
        for (String[] page : pages) {
            List<String> keys = new ArrayList<>();
            // The loop starts at index 1 so the category itself is not listed. For the row
            // starting {"kits", "kit", ...} the first key built is combat_zone.help.kits.kit.
            for (int i = 1; i < page.length; i++) keys.add("combat_zone.help." + page[0] + "." + page[i]);
            // If two rows had the same category name, the later row's list would replace the
            // earlier one, because put overwrites the value of an existing key.
            HELP_PAGES.put(page[0], keys);
        }
    }

    /**
     * Attaches every subcommand to one root builder and hands it to the dispatcher at the end. All
     * then calls must come before dispatcher.register(csCommand), because that call builds the
     * node tree from the builder as it stands at that moment. Children added afterwards would
     * reach neither the registered command nor the cz and cs redirects.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The root literal combatzone. cz and cs are registered later as redirects to nodes built
        // from this same builder, so they accept the same subcommands.
        LiteralArgumentBuilder<CommandSourceStack> csCommand = Commands.m_82127_("combatzone");

        // Gated admin entry point. Before sending OpenAdminMenuPacket to the caller it may seed
        // the global VD shop from one map's shop chest, so the packet carries items even on the
        // first use.
        csCommand.then(Commands.m_82127_("admin")
            .requires(src -> src.m_6761_(2))
            .executes(ctx -> {
                // The player from m_81375_ is both the receiver of the packet at the end and the
                // source of the server whose levels are probed below.
                ServerPlayer p = ctx.getSource().m_81375_();
                // Fill the global VD shop from the first map shop chest found, if it is still empty
                if (CombatZoneMod.data.globalVDShop.isEmpty()) {
                    // Seeding runs only while globalVDShop is empty. Once it holds items, later
                    // admin runs skip the chest scan and send the stored contents. Maps are
                    // visited in the iteration order of the maps collection, and the first map
                    // that yields items wins.
                    for (GameData.MapConfig mc : CombatZoneMod.data.maps.values()) {
                        // A map whose shopChest is null or equal to BlockPos.f_121853_ is skipped,
                        // so that value counts as not set here, as it does in savemap.
                        if (mc.shopChest != null && !mc.shopChest.equals(BlockPos.f_121853_)) {
                            // The map config stores only a block position, not a level. Each
                            // ServerLevel from m_129785_ is therefore probed at that position
                            // until one holds a ChestBlockEntity there.
                            for (ServerLevel lvl : p.m_20194_().m_129785_()) {
                                BlockEntity te = lvl.m_7702_(mc.shopChest);
                                if (te instanceof ChestBlockEntity chest) {
                                    // orElse(null) turns a missing item-handler capability into
                                    // null, and the next check then skips the chest instead of
                                    // reading its slots.
                                    IItemHandler handler = chest.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
                                    if (handler != null) {
                                        // Copies at most the first 54 slots. The slot index i is
                                        // kept as the shop key, so an item in chest slot 13 lands
                                        // at key 13 of globalVDShop; empty slots leave gaps
                                        // instead of shifting later items forward.
                                        for (int i = 0; i < handler.getSlots() && i < 54; i++) {
                                            ItemStack stack = handler.getStackInSlot(i);
                                            if (!stack.m_41619_()) {
                                                // The NBT string is both the shop entry and the key
                                                // for its price. Two stacks that serialize to the
                                                // same string therefore share one price.
                                                String nbt = GameData.stackToNbt(stack);
                                                CombatZoneMod.data.globalVDShop.put(i, nbt);
                                                // A price is copied from the map's shopPrices only
                                                // when the global table has none for that NBT
                                                // string. Prices already set globally, for example
                                                // through vd setprice, are kept.
                                                if (!CombatZoneMod.data.globalShopPrices.containsKey(nbt) && mc.shopPrices != null && mc.shopPrices.containsKey(nbt)) {
                                                    CombatZoneMod.data.globalShopPrices.put(nbt, mc.shopPrices.get(nbt));
                                                }
                                            }
                                        }
                                        // Stops probing further levels once this chest has
                                        // produced at least one item. An empty chest lets the
                                        // search go on to the next level.
                                        if (!CombatZoneMod.data.globalVDShop.isEmpty()) break;
                                    }
                                }
                            }
                            // Leaves the map loop as well, so only the first map that produces
                            // items contributes to the shop.
                            if (!CombatZoneMod.data.globalVDShop.isEmpty()) break;
                        }
                    }
                    // save() is called only when something was copied, so an admin run that finds
                    // no usable chest writes nothing.
                    if (!CombatZoneMod.data.globalVDShop.isEmpty()) {
                        CombatZoneMod.data.save();
                    }
                }
                // Sends the current global shop, prices, boss list and boss wave interval in one
                // packet, whether or not seeding happened. Every run that reaches this point
                // returns 1.
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p),
                    new OpenAdminMenuPacket(
                        CombatZoneMod.data.globalVDShop,
                        CombatZoneMod.data.globalShopPrices,
                        CombatZoneMod.data.globalVDBosses,
                        CombatZoneMod.data.vdBossWaveInterval
                    ));
                return 1;
            })
        );

        // cleartags takes an optional radius. Both forms return the number of tags removed, not a
        // fixed 1.
        csCommand.then(Commands.m_82127_("cleartags")
            .requires(source -> source.m_6761_(2))
            .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 1000))
                .executes(ctx -> {
                    // The argument type limits the radius to 1..1000, so this path never passes 0
                    // or a negative radius to clearTagsInRadius.
                    ServerPlayer p = ctx.getSource().m_81375_();
                    int r = IntegerArgumentType.getInteger(ctx, "radius");
                    // Clears around the player's current position from m_20182_() in the player's
                    // own level. The cast to ServerLevel relies on the command running on the
                    // server side.
                    int c = DogTagManager.clearTagsInRadius((ServerLevel) p.m_9236_(), p.m_20182_(), r);
                    ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_1", c, r), true);
                    // Returns the count as the command result, so a run that removes nothing
                    // yields 0 even though the message is still sent.
                    return c;
                })
            )
            .executes(ctx -> {
                // Without an argument the radius is 150. msg_2 gets only the count, while msg_1
                // above also gets the radius.
                ServerPlayer p = ctx.getSource().m_81375_();
                int c = DogTagManager.clearTagsInRadius((ServerLevel) p.m_9236_(), p.m_20182_(), 150);
                ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_2", c), true);
                return c;
            })
        );

        // VD Shop import/export
        csCommand.then(Commands.m_82127_("vdshop")
            .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("export")
                    .executes(ctx -> {
                        // Without a filename the export uses the name vd_shop. The exporter
                        // receives both the slot map and the price table, so prices are written
                        // out together with the items.
                        CommandSourceStack source = ctx.getSource();
                        boolean ok = VDShopExporter.exportShop("vd_shop", CombatZoneMod.data.globalVDShop, CombatZoneMod.data.globalShopPrices);
                        if (ok) {
                            source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_3"), true);
                        } else {
                            source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_4"));
                        }
                        // Returns 1 on success and 0 on failure, so callers of the command can
                        // branch on the outcome.
                        return ok ? 1 : 0;
                    })
                    .then(Commands.m_82129_("filename", StringArgumentType.word())
                        .executes(ctx -> {
                            CommandSourceStack source = ctx.getSource();
                            // StringArgumentType.word() accepts one unquoted word, so the filename
                            // cannot contain spaces. VDShopExporter decides where that name is
                            // stored.
                            String filename = StringArgumentType.getString(ctx, "filename");
                            boolean ok = VDShopExporter.exportShop(filename, CombatZoneMod.data.globalVDShop, CombatZoneMod.data.globalShopPrices);
                            if (ok) {
                                source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_5", filename), true);
                            } else {
                                source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_6"));
                            }
                            return ok ? 1 : 0;
                        })
                    )
                )
                .then(Commands.m_82127_("import")
                    .then(Commands.m_82129_("filename", StringArgumentType.word())
                        .executes(ctx -> {
                            CommandSourceStack source = ctx.getSource();
                            String filename = StringArgumentType.getString(ctx, "filename");
                            // loadAndApply both reads and applies the file and returns only a
                            // boolean, so msg_8 cannot tell a missing file from one that failed to
                            // apply.
                            boolean ok = VDShopExporter.loadAndApply(filename);
                            if (ok) {
                                source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_7", filename), true);
                            } else {
                                source.m_81352_(Component.m_237110_("combat_zone.cmd.msg_8", filename));
                            }
                            return ok ? 1 : 0;
                        })
                )
            )
        );

        // ARENA PACK - Export/Import complete arena packages
        csCommand.then(Commands.m_82127_("exportpack")
            .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("map", StringArgumentType.string())
                    .executes(ctx -> {
                        CommandSourceStack source = ctx.getSource();
                        // Unlike vdshop, this uses StringArgumentType.string(), so a map name with
                        // spaces can be given in quotes.
                        String mapName = StringArgumentType.getString(ctx, "map");
                        // The first message is built before exportPack is called, so it is sent
                        // even when the export then fails.
                        source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_9", mapName), false);
                        
                        // The map name is also used as the pack name; the form with a filename
                        // argument below lets the two differ. The exporter also receives the value
                        // of source.m_81372_().
                        ArenaPackExporter.PackResult result = 
                            ArenaPackExporter.exportPack(
                                mapName, 
                                mapName,  // Use map name as pack name
                                source.m_81372_()
                            );
                        
                        if (result.success) {
                            source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_10"), true);
                            // Only the success branch reads result.file, result.blocks and
                            // result.arenaCount. The failure branch reads only result.message.
                            source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_11", result.file.getName()), false);
                            source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_12", result.blocks, result.arenaCount), false);
                        } else {
                            source.m_81352_(Component.m_237110_("combat_zone.cmd.msg_13", result.message));
                        }
                        
                        // Success and failure map to 1 and 0, as in the other import and export
                        // handlers.
                        return result.success ? 1 : 0;
                    })
                    .then(Commands.m_82129_("filename", StringArgumentType.string())
                        .executes(ctx -> {
                            CommandSourceStack source = ctx.getSource();
                            // Both arguments use string(), so either may be quoted. filename is
                            // passed as the pack name, the second argument of exportPack.
                            String mapName = StringArgumentType.getString(ctx, "map");
                            String filename = StringArgumentType.getString(ctx, "filename");
                            source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_14", mapName, filename), false);
                            
                            ArenaPackExporter.PackResult result = 
                                ArenaPackExporter.exportPack(
                                    mapName,
                                    filename,  // Pack name
                                    source.m_81372_()
                                );
                            
                            if (result.success) {
                                source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_15"), true);
                                source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_16", result.file.getName()), false);
                                source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_17", result.blocks, result.arenaCount), false);
                            } else {
                                source.m_81352_(Component.m_237110_("combat_zone.cmd.msg_18", result.message));
                            }
                            
                            return result.success ? 1 : 0;
                        })
                    )
                )
        );

        // importpack has one required argument and no default pack, unlike the export forms.
        csCommand.then(Commands.m_82127_("importpack")
            .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("packname", StringArgumentType.string())
                    .executes(ctx -> {
                        CommandSourceStack source = ctx.getSource();
                        // The pack is found by name only; ArenaPackExporter decides where the name
                        // is looked up.
                        String packname = StringArgumentType.getString(ctx, "packname");
                        source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_19", packname), false);
                        
                        // importPack receives the same source.m_81372_() value that exportPack
                        // gets, and returns block and arena counts through the result object.
                        ArenaPackExporter.PackResult result = 
                            ArenaPackExporter.importPack(packname, source.m_81372_());
                        
                        if (result.success) {
                            // On success three messages follow: the pack name, then result.blocks,
                            // then result.arenaCount. On failure a single error carries
                            // result.message.
                            source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_20", packname), true);
                            source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_21", result.blocks), false);
                            source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_22", result.arenaCount), false);
                        } else {
                            source.m_81352_(Component.m_237110_("combat_zone.cmd.msg_23", result.message));
                        }
                        
                        return result.success ? 1 : 0;
                    })
            )
        );

        // listpacks only reads; it changes no data and calls no save.
        csCommand.then(Commands.m_82127_("listpacks")
            .requires(source -> source.m_6761_(2))
            .executes(ctx -> {
                CommandSourceStack source = ctx.getSource();
                // listAvailablePacks returns names only. An empty list produces msg_25 instead of
                // entries, and the result is 1 in both cases.
                List<String> packs = ArenaPackExporter.listAvailablePacks();
                
                source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_24"), false);
                if (packs.isEmpty()) {
                    source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_25"), false);
                } else {
                    for (String pack : packs) {
                        // Each pack gets its own message, so the output grows by one line per
                        // pack.
                        source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_26", pack), false);
                    }
                }
                
                return 1;
            })
        );

        // VD Boss import/export
        csCommand.then(Commands.m_82127_("vdboss")
            .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("export")
                    .executes(ctx -> {
                        CommandSourceStack source = ctx.getSource();
                        // The default export name is vd_bosses. The wave interval is exported
                        // together with the boss list.
                        boolean ok = VDBossExporter.exportBosses("vd_bosses", CombatZoneMod.data.globalVDBosses, CombatZoneMod.data.vdBossWaveInterval);
                        if (ok) {
                            source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_27"), true);
                        } else {
                            source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_28"));
                        }
                        return ok ? 1 : 0;
                    })
                    .then(Commands.m_82129_("filename", StringArgumentType.word())
                        .executes(ctx -> {
                            CommandSourceStack source = ctx.getSource();
                            String filename = StringArgumentType.getString(ctx, "filename");
                            // With a filename the same two values are exported under the typed
                            // single-word name.
                            boolean ok = VDBossExporter.exportBosses(filename, CombatZoneMod.data.globalVDBosses, CombatZoneMod.data.vdBossWaveInterval);
                            if (ok) {
                                source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_29", filename), true);
                            } else {
                                source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_30"));
                            }
                            return ok ? 1 : 0;
                        })
                    )
                )
                .then(Commands.m_82127_("import")
                    .then(Commands.m_82129_("filename", StringArgumentType.word())
                        .executes(ctx -> {
                            CommandSourceStack source = ctx.getSource();
                            String filename = StringArgumentType.getString(ctx, "filename");
                            // Same boolean contract as VDShopExporter.loadAndApply: 1 on success,
                            // otherwise 0 with msg_32 naming the file.
                            boolean ok = VDBossExporter.loadAndApply(filename);
                            if (ok) {
                                source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_31", filename), true);
                            } else {
                                source.m_81352_(Component.m_237110_("combat_zone.cmd.msg_32", filename));
                            }
                            return ok ? 1 : 0;
                        })
                    )
                )
                .then(Commands.m_82127_("list")
                    .executes(ctx -> {
                        CommandSourceStack source = ctx.getSource();
                        // A stored interval of 0 or less is shown as 15. Only the display falls
                        // back; the stored value is left as it is.
                        int interval = CombatZoneMod.data.vdBossWaveInterval > 0 ? CombatZoneMod.data.vdBossWaveInterval : 15;
                        source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_33", interval), false);
                        
                        // An empty boss list gives one msg_34 line and no numbered entries.
                        if (CombatZoneMod.data.globalVDBosses.isEmpty()) {
                            source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_34"), false);
                        } else {
                            // Entries are numbered from 1 in list order: index i is shown as
                            // #(i+1), so the first boss appears as #1.
                            for (int i = 0; i < CombatZoneMod.data.globalVDBosses.size(); i++) {
                                GameData.VDBossData boss = CombatZoneMod.data.globalVDBosses.get(i);
                                // The custom name is shown when it is non-null and non-empty;
                                // otherwise the entity id takes its place. The id is also printed
                                // in parentheses in both cases.
                                String name = (boss.customName != null && !boss.customName.isEmpty()) ? boss.customName : boss.entityId;
                                // The line is built with section-sign colour codes and the boss's
                                // minWave, then given to m_237115_ as its only argument.
                                String msg = "§e#" + (i+1) + ": §f" + name + " §7(" + boss.entityId + ") §8- §cUnlocks: Wave " + boss.minWave;
                                source.m_288197_(() -> Component.m_237115_(msg), false);
                            }
                        }
                        return 1;
                    })
                )
        );

        // Pool categories group maps. The guns, armor, items, gungamearmor and armsrace handlers
        // below give a category name precedence over an arena key of the same name.
        csCommand.then(Commands.m_82127_("category")
            .requires(source -> source.m_6761_(2))
            .then(Commands.m_82127_("create")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(ctx -> {
                            // Category names are single words. An existing name is refused with
                            // msg_35 and result 0, so create never replaces a category or its
                            // pools.
                            String name = StringArgumentType.getString(ctx, "name");
                            if (GameManager.getData().poolCategories.containsKey(name)) {
                                ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_35"));
                                return 0;
                            }
                            // A new MapPoolCategory starts with only its name; maps are attached
                            // afterwards with category addmap.
                            GameManager.getData().poolCategories.put(name, new GameData.MapPoolCategory(name));
                            GameManager.getData().save();
                            ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_36", name), true);
                            return 1;
                        })
                )
            )
            .then(Commands.m_82127_("addmap")
                .then(Commands.m_82129_("category", StringArgumentType.word())
                    .then(Commands.m_82129_("map", StringArgumentType.string())
                        .executes(ctx -> {
                            // Both the category and the map config must exist. The map is looked
                            // up by exact key in maps, not through findExistingMapConfig, so its
                            // case must match.
                            String catName = StringArgumentType.getString(ctx, "category");
                            String mapName = StringArgumentType.getString(ctx, "map");
                            GameData.MapPoolCategory cat = GameManager.getData().poolCategories.get(catName);
                            if (cat == null) {
                                ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_37"));
                                return 0;
                            }
                            
                            GameData.MapConfig mc = GameManager.getData().maps.get(mapName);
                            if (mc == null) {
                                ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_38"));
                                return 0;
                            }
                            
                            // A map is appended to a category only once. A second addmap to the
                            // same category changes nothing and sends msg_40, but still returns 1.
                            if (!cat.mapNames.contains(mapName)) {
                                cat.mapNames.add(mapName);
                                // mc.poolCategory is overwritten with this category. The map's
                                // entry in another category's mapNames list is not touched by this
                                // handler.
                                mc.poolCategory = catName;
                                GameManager.getData().save();
                                ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_39", mapName, catName), true);
                            } else {
                                ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_40"));
                            }
                            return 1;
                        })
                    )
                )
            )
            .then(Commands.m_82127_("removemap")
                .then(Commands.m_82129_("category", StringArgumentType.word())
                    .then(Commands.m_82129_("map", StringArgumentType.string())
                        .executes(ctx -> {
                            // A missing category does nothing and sends no message, but the result
                            // is still 1.
                            String catName = StringArgumentType.getString(ctx, "category");
                            String mapName = StringArgumentType.getString(ctx, "map");
                            GameData.MapPoolCategory cat = GameManager.getData().poolCategories.get(catName);
                            if (cat != null) {
                                // Removing a name that is not in the list leaves the list
                                // unchanged; save still runs.
                                cat.mapNames.remove(mapName);
                                GameData.MapConfig mc = GameManager.getData().maps.get(mapName);
                                // poolCategory is reset to an empty string only when it names this
                                // category, so a map that has since been moved to another category
                                // keeps that link.
                                if (mc != null && catName.equals(mc.poolCategory)) {
                                    mc.poolCategory = "";
                                }
                                GameManager.getData().save();
                                ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_41", mapName, catName), true);
                            }
                            return 1;
                        })
                    )
                )
            )
            .then(Commands.m_82127_("delete")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .executes(ctx -> {
                        // remove returns the deleted category, and its mapNames drive the cleanup
                        // below. An unknown name returns null, so nothing changes and the result
                        // is still 1.
                        String name = StringArgumentType.getString(ctx, "name");
                        GameData.MapPoolCategory cat = GameManager.getData().poolCategories.remove(name);
                        if (cat != null) {
                            for (String map : cat.mapNames) {
                                GameData.MapConfig mc = GameManager.getData().maps.get(map);
                                // Each listed map's poolCategory is set to the empty string
                                // without checking which category it currently names.
                                if (mc != null) mc.poolCategory = "";
                            }
                            GameManager.getData().save();
                            ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_42", name), true);
                        }
                        return 1;
                    })
                )
            )
            .then(Commands.m_82127_("list")
                .executes(ctx -> {
                    // Prints a header, then one line per category with its map names joined by
                    // commas. A category with no maps shows an empty list in the parentheses.
                    ctx.getSource().m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_43"), false);
                    for (GameData.MapPoolCategory cat : GameManager.getData().poolCategories.values()) {
                        String info = String.format("§e%s §7(Maps: §f%s§7)", cat.name, String.join(", ", cat.mapNames));
                        ctx.getSource().m_288197_(() -> Component.m_237113_(info), false);
                    }
                    return 1;
                })
            )
        );

        // gui has no requires gate, so any player can open the arena list.
        csCommand.then(Commands.m_82127_("gui").executes(ctx -> {
            // A player who is inside an arena is refused with gui_blocked and result 0, so the
            // list is sent only to players outside arenas.
            ServerPlayer player = ctx.getSource().m_81375_();
            if (GameManager.isPlayerInArena(player.m_20148_())) {
                player.m_213846_(Component.m_237115_("combat_zone.gui_blocked"));
                return 0;
            }
            GameManager.sendArenaList(player);
            return 1;
        }));

        // reload is gated like the other setup commands, because it swaps out the whole data
        // object.
        csCommand.then(Commands.m_82127_("reload").requires(source -> source.m_6761_(2)).executes(ctx -> {
            // Replaces the CombatZoneMod.data reference and GameManager's copy with a fresh load,
            // so changes held only in memory are dropped.
            CombatZoneMod.data = GameManager.data = GameData.load();
            // Clears every cached zone so that none built from the old data survives the reload.
            // pos1 and pos2 below remove single entries for the same reason.
            GameManager.cachedMapZones.clear();
            ctx.getSource().m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_44"), true);
            return 1;
        }));
        // join and leave have no gate and are meant for any player.
        csCommand.then(Commands.m_82127_("join")
                .then(Commands.m_82129_("arena", StringArgumentType.string())
                        .executes(ctx -> {
                            // The arena name is passed on as typed. joinArena decides how it is
                            // matched and what happens for an unknown name; the result here is 1
                            // in all cases.
                            GameManager.joinArena(ctx.getSource().m_81375_(),
                                    StringArgumentType.getString(ctx, "arena"));
                            return 1;
                        })));

        // delete groups six removal forms: one arena, a whole map, a killstreak, a map kit, and
        // two spellings that clear the old per-arena pools. The gate on delete covers all of them.
        csCommand.then(Commands.m_82127_("delete").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("map")
                        .then(Commands.m_82129_("map", StringArgumentType.string())
                                .then(Commands.m_82129_("mode", StringArgumentType.word())
                                        .executes(ctx -> {
                                            String map = StringArgumentType.getString(ctx, "map");
                                            // The key must match the one create stores: mapName +
                                            // "_" + upper-cased mode. Like create, this path
                                            // rewrites ARMSRACE and ARMS-RACE to ARMS_RACE.
                                            String mode = modeKey(StringArgumentType.getString(ctx, "mode"));
                                            // Example: map harbor with mode tdm gives the id
                                            // harbor_TDM, the same key that create stores.
                                            String id = map + "_" + mode;
                                            // Only the arena entry is removed; the map's MapConfig
                                            // and the map's other modes stay. A missing id sends
                                            // msg_46 and returns 0 without saving.
                                            if (GameManager.getData().arenas.remove(id) != null) {
                                                GameManager.getData().save();
                                                ctx.getSource().m_288197_(
                                                        () -> Component.m_237110_("combat_zone.cmd.msg_45", id), true);
                                                return 1;
                                            }
                                            ctx.getSource()
                                                    .m_81352_(Component.m_237115_("combat_zone.cmd.msg_46"));
                                            return 0;
                                        }))))
                .then(Commands.m_82127_("fullmap")
                        .then(Commands.m_82129_("map", StringArgumentType.string())
                                .executes(ctx -> {
                                    // Removes the map config and every arena built on that map.
                                    // The outcome of each step is tracked, so the command still
                                    // succeeds when only one of the two existed.
                                    String mapName = StringArgumentType.getString(ctx, "map");
                                    boolean removed = GameManager.getData().maps.remove(mapName) != null;
                                    
                                    // Arena names are collected first and removed in a second
                                    // loop, because HashMap and LinkedHashMap throw
                                    // ConcurrentModificationException when changed while one of
                                    // their views is being iterated.
                                    List<String> toRemove = new ArrayList<>();
                                    for (GameData.ArenaData ad : GameManager.getData().arenas.values()) {
                                        if (ad.mapName.equals(mapName)) {
                                            // ad.name is the removal key. It matches create, where
                                            // arenas.put(ad.name, ad) stores each arena under its
                                            // own name.
                                            toRemove.add(ad.name);
                                        }
                                    }
                                    for (String id : toRemove) GameManager.getData().arenas.remove(id);
                                    
                                    // Saves and reports when the map config, at least one arena,
                                    // or both were removed. msg_48 gets the map name and the arena
                                    // count: a map with TDM and DM arenas reports 2.
                                    if (removed || !toRemove.isEmpty()) {
                                        GameManager.getData().save();
                                        ctx.getSource().m_288197_(
                                                () -> Component.m_237110_("combat_zone.cmd.msg_48", mapName, toRemove.size()), true);
                                        return 1;
                                    }
                                    // Nothing matched: msg_47 and result 0, with no save.
                                    ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_47"));
                                    return 0;
                                })))
                .then(Commands.m_82127_("killstreak")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(ctx -> {
                                    // Killstreak names are single words. The return value of
                                    // remove both performs the delete and tells whether the name
                                    // existed.
                                    String name = StringArgumentType.getString(ctx, "name");
                                    if (GameManager.getData().killstreaks.remove(name) != null) {
                                        GameManager.getData().save();
                                        ctx.getSource().m_288197_(
                                                () -> Component.m_237110_("combat_zone.cmd.msg_49", name), true);
                                        return 1;
                                    }
                                    ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_50"));
                                    return 0;
                                })))
                .then(Commands.m_82127_("kit")
                        .then(Commands.m_82129_("map", StringArgumentType.string())
                                .then(Commands.m_82129_("name", StringArgumentType.string())
                                        .executes(ctx -> {
                                            // The kit lives inside the map's config, so a missing
                                            // map and a missing kit both end in msg_52 and 0. The
                                            // map name must match the key exactly.
                                            String map = StringArgumentType.getString(ctx, "map");
                                            String kit = StringArgumentType.getString(ctx, "name");
                                            GameData.MapConfig mc = GameManager.getData().maps.get(map);
                                            if (mc != null && mc.kits.remove(kit) != null) {
                                                GameManager.getData().save();
                                                ctx.getSource().m_288197_(
                                                        () -> Component.m_237110_("combat_zone.cmd.msg_51", kit, map), true);
                                                return 1;
                                            }
                                            ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_52"));
                                            return 0;
                                        }))))
                .then(Commands.m_82127_("oldpools")
                        .executes(ctx -> {
                            // Clears the four per-arena pool lists on every arena. Every arena
                            // visited is counted, including those whose lists were already empty;
                            // pools held by pool categories are untouched.
                            int count = 0;
                            for (GameData.ArenaData ad : GameManager.getData().arenas.values()) {
                                ad.gunPool.clear();
                                ad.armorPool.clear();
                                ad.itemPool.clear();
                                ad.gunGameArmor.clear();
                                count++;
                            }
                            GameManager.getData().save();
                            int finalCount = count;
                            ctx.getSource().m_288197_(
                                    () -> Component.m_237110_("combat_zone.cmd.msg_53", finalCount), true);
                            return 1;
                        })).then(Commands.m_82127_("oldpool").executes(ctx -> {
                            int count = 0;
                            for (GameData.ArenaData ad : GameManager.getData().arenas.values()) {
                                ad.gunPool.clear();
                                ad.armorPool.clear();
                                ad.itemPool.clear();
                                ad.gunGameArmor.clear();
                                count++;
                            }
                            GameManager.getData().save();
                            int finalCount = count;
                            ctx.getSource().m_288197_(
                                    () -> Component.m_237110_("combat_zone.cmd.msg_54", finalCount), true);
                            return 1;
                        })));
        // leave is the counterpart of join and likewise has no gate.
        csCommand.then(Commands.m_82127_("leave").executes(ctx -> {
            // No arena check happens here. leaveArena receives the caller as is, and the result is
            // 1.
            GameManager.leaveArena(ctx.getSource().m_81375_());
            return 1;
        }));

        csCommand.then(Commands.m_82127_("pool").executes(ctx -> {
            ServerPlayer player = ctx.getSource().m_81375_();
            // getPlayerArena returns null when the caller is in no arena; the command then ends
            // with msg_55 and 0.
            String arena = GameManager.getPlayerArena(player.m_20148_());
            if (arena == null) {
                player.m_213846_(Component.m_237115_("combat_zone.cmd.msg_55"));
                return 0;
            }
            // The arena found for this player is passed on, so the pool shown belongs to the arena
            // the caller is in.
            GameManager.sendArmsRacePoolPacket(player, arena);
            return 1;
        }));

        // random takes a single word as its mode.
        csCommand.then(Commands.m_82127_("random").then(Commands.m_82129_("mode", StringArgumentType.word())
                .executes(ctx -> {
                    // The mode is passed as typed, without modeKey, so handling of case and
                    // spelling is left to joinRandomArena.
                    GameManager.joinRandomArena(ctx.getSource().m_81375_(),
                            StringArgumentType.getString(ctx, "mode"));
                    return 1;
                })));
        // help gates its categories one by one: player, skins and operator are open to all, and
        // the other category literals carry their own requires gates.
        csCommand.then(Commands.m_82127_("help")
                .executes(ctx -> {
                    // The bare help sends five fixed lines, msg_56 to msg_60, and needs no
                    // permission. Category pages are reached through the literals below or through
                    // the help_<category> nodes.
                    CommandSourceStack source = ctx.getSource();
                    source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_56"), false);
                    source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_57"), false);
                    source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_58"), false);
                    source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_59"), false);
                    source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_60"), false);
                    return 1;
                })
                .then(Commands.m_82127_("player").executes(ctx -> sendHelpPage(ctx.getSource(), "player_commands", 1)))
                .then(Commands.m_82127_("skins").executes(ctx -> sendHelpPage(ctx.getSource(), "skins", 1)))
                .then(Commands.m_82127_("operator").executes(ctx -> sendHelpPage(ctx.getSource(), "skins", 1)))
                .then(Commands.m_82127_("admin")
                        .executes(ctx -> {
                            // The admin literal has no requires gate, so the permission test runs
                            // inside the handler: a source failing m_6761_(2) gets msg_61 and 0,
                            // and the node still shows up in suggestions for everyone.
                            CommandSourceStack source = ctx.getSource();
                            if (!source.m_6761_(2)) {
                                source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_61"));
                                return 0;
                            }
                            // Sends eleven fixed lines, msg_62 to msg_72. The other categories
                            // page through HELP_PAGES instead.
                            source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_62"), false);
                            source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_63"), false);
                            source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_64"), false);
                            source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_65"), false);
                            source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_66"), false);
                            source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_67"), false);
                            source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_68"), false);
                            source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_69"), false);
                            source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_70"), false);
                            source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_71"), false);
                            source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_72"), false);
                            return 1;
                        }))
                .then(Commands.m_82127_("setup_map").requires(source -> source.m_6761_(2))
                        .executes(ctx -> sendHelpPage(ctx.getSource(), "setup_map", 1)))
                .then(Commands.m_82127_("gungamepool").requires(source -> source.m_6761_(2))
                        .executes(ctx -> sendHelpPage(ctx.getSource(), "gungamepool", 1)))
                .then(Commands.m_82127_("kits").requires(source -> source.m_6761_(2))
                        .executes(ctx -> sendHelpPage(ctx.getSource(), "kits", 1)))
                .then(Commands.m_82127_("admin_commands").requires(source -> source.m_6761_(2))
                        .executes(ctx -> sendHelpPage(ctx.getSource(), "admin_commands", 1)))
                .then(Commands.m_82127_("villagedefense").requires(source -> source.m_6761_(2))
                        .executes(ctx -> sendHelpPage(ctx.getSource(), "villagedefense", 1)))
                .then(Commands.m_82127_("shootingrange").requires(source -> source.m_6761_(2))
                        .executes(ctx -> sendHelpPage(ctx.getSource(), "shootingrange", 1)))
                .then(Commands.m_82127_("killstreaks").requires(source -> source.m_6761_(2))
                        .executes(ctx -> sendHelpPage(ctx.getSource(), "killstreaks", 1)))
                .then(Commands.m_82127_("displays").requires(source -> source.m_6761_(2))
                        .executes(ctx -> sendHelpPage(ctx.getSource(), "displays", 1)))
                .then(Commands.m_82127_("armsrace").requires(source -> source.m_6761_(2))
                        .executes(ctx -> sendHelpPage(ctx.getSource(), "armsrace", 1)))
                .then(Commands.m_82127_("gamerules").requires(source -> source.m_6761_(2))
                        .executes(ctx -> {
                            // Reads five custom game rules from the source's level and turns each
                            // into a coloured TRUE or FALSE string.
                            GameRules rules = ctx.getSource().m_81372_().m_46469_();
                            String ks = rules.m_46207_(CombatZoneMod.RULE_KILLSTREAKS) ? "§aTRUE" : "§cFALSE";
                            String sk = rules.m_46207_(CombatZoneMod.RULE_SHOW_KILLFEED) ? "§aTRUE" : "§cFALSE";
                            String mp = rules.m_46207_(CombatZoneMod.RULE_MAPPROTECTION) ? "§aTRUE" : "§cFALSE";
                            String nh = rules.m_46207_(CombatZoneMod.RULE_NOHUNGER) ? "§aTRUE" : "§cFALSE";
                            String ad = rules.m_46207_(CombatZoneMod.RULE_ANTIDROP) ? "§aTRUE" : "§cFALSE";
                            
                            // The strings are passed in a fixed order: RULE_KILLSTREAKS,
                            // RULE_SHOW_KILLFEED, RULE_MAPPROTECTION, RULE_NOHUNGER,
                            // RULE_ANTIDROP. The combat_zone.help.gamerules translation must use
                            // its arguments in that order.
                            ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.help.gamerules", 
                                ks, sk, mp, nh, ad), false);
                            return 1;
                        })));
        // Adds one help_<category> literal per HELP_PAGES key, for example help_kits and help_kits
        // 2. The page argument has a minimum of 1, and sendHelpPage clamps pages past the end. The
        // footer's click links run these nodes.
        for (String category : HELP_PAGES.keySet()) {
            csCommand.then(Commands.m_82127_("help_" + category)
                    .executes(ctx -> sendHelpPage(ctx.getSource(), category, 1))
                    .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                            .executes(ctx -> sendHelpPage(ctx.getSource(), category, IntegerArgumentType.getInteger(ctx, "page")))));
        }

        // GLOBAL LOBBY
        csCommand.then(Commands.m_82127_("lobby").requires(source -> source.m_6761_(2))
                .executes(ctx -> {
                    // Stores the caller's position as the global lobby. The literal lobby is added
                    // again further down with the same body; Brigadier merges children that share
                    // a name, so both definitions end up on one node.
                    ServerPlayer p = ctx.getSource().m_81375_();
                    GameManager.getData().globalLobby = p.m_20183_();
                    GameManager.getData().save();
                    ctx.getSource().m_288197_(() -> Component.m_237115_("combat_zone.command.global_lobby_set"), true);
                    return 1;
                })
                .then(Commands.m_82129_("map", StringArgumentType.string())
                        .then(Commands.m_82129_("mode", StringArgumentType.word()).executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            String map = StringArgumentType.getString(ctx, "map");
                            // modeKey turns armsrace into ARMS_RACE, so map harbor with mode
                            // armsrace is looked up as harbor_ARMS_RACE.
                            String mode = modeKey(StringArgumentType.getString(ctx, "mode"));
                            String id = map + "_" + mode;
                            // The map_MODE key is tried first, then the bare map name as a key.
                            // The arena found must also have a mode equal to the argument ignoring
                            // case; otherwise the error is sent, with result 0.
                            GameData.ArenaData ad = GameManager.getData().arenas.get(id);
                            if (ad == null) ad = GameManager.getData().arenas.get(map);
                            if (ad == null || !ad.mode.equalsIgnoreCase(mode)) {
                                ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_74"));
                                return 0;
                            }
                            // Only this arena's lobby changes; other modes of the same map keep
                            // their own lobby.
                            ad.lobby = p.m_20183_();
                            GameManager.getData().save();
                            ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_73", map, mode), true);
                            return 1;
                        })))
                );
                // rename uses string() for both names, so names with spaces need quotes.
                csCommand.then(Commands.m_82127_("rename").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("old_mapname", StringArgumentType.string())
                        .then(Commands.m_82129_("new_mapname", StringArgumentType.string()).executes(ctx -> {
                            // No existence check happens here. renameMap receives the value of
                            // m_81377_(), and this handler sends msg_75 and returns 1 whatever
                            // renameMap did.
                            String oldName = StringArgumentType.getString(ctx, "old_mapname");
                            String newName = StringArgumentType.getString(ctx, "new_mapname");
                            
                            GameManager.renameMap(oldName, newName, ctx.getSource().m_81377_());
                            
                            ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_75", oldName, newName), true);
                            return 1;
                        }))
                )
        );
                        // ARENA
                        csCommand.then(Commands.m_82127_("create").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("mode", StringArgumentType.word())
                                        .then(Commands.m_82129_("map", StringArgumentType.string())
                                                .then(Commands.m_82129_("min", IntegerArgumentType.integer(1))
                                                        .then(Commands.m_82129_("max", IntegerArgumentType.integer(1)).executes(ctx -> {
                                                            // modeKey makes the mode case-insensitive and maps
                                                            // ARMSRACE and ARMS-RACE to ARMS_RACE. For example,
                                                            // create armsrace harbor 2 8 stores the arena under
                                                            // harbor_ARMS_RACE.
                                                            String mode = modeKey(StringArgumentType.getString(ctx, "mode"));
                                                            String mapName = StringArgumentType.getString(ctx, "map");
                                                            // The argument types only make each limit at least
                                                            // 1; min and max are then stored as given.
                                                            int min = IntegerArgumentType.getInteger(ctx, "min");
                                                            int max = IntegerArgumentType.getInteger(ctx, "max");
                                                            
                                                            // Makes sure a MapConfig exists under the exact map
                                                            // name, so pos1, spawnpoint and the other map
                                                            // commands can find it. The returned config is not
                                                            // needed here.
                                                            getOrCreateMap(mapName); 
                                                            // The arena key is mapName + "_" + mode. Creating
                                                            // the same map and mode again builds a new
                                                            // ArenaData, which replaces the old one at the put
                                                            // below.
                                                            GameData.ArenaData ad = new GameData.ArenaData(mapName + "_" + mode, mapName, mode, min, max);
                                                            
                                                            // Inherit data from another mode of the same map
                                                            for (GameData.ArenaData existing : GameManager.getData().arenas.values()) {
                                                                // The new arena is not in arenas yet. When an
                                                                // existing map and mode are created again, the old
                                                                // entry can be the first match, and its settings
                                                                // then carry over. Only the lobby, pools, playTime
                                                                // and killLimit are inherited; min and max come from
                                                                // the arguments.
                                                                if (existing.mapName.equals(mapName)) {
                                                                    ad.lobby = existing.lobby;
                                                                    
                                                                    // New ArrayList copies keep the pools of the two
                                                                    // arenas apart, so later edits on one arena do not
                                                                    // show up in the other.
                                                                    ad.gunPool = new ArrayList<>(existing.gunPool);
                                                                    ad.armorPool = new ArrayList<>(existing.armorPool);
                                                                    ad.itemPool = new ArrayList<>(existing.itemPool);
                                                                    ad.gunGameArmor = new ArrayList<>(existing.gunGameArmor);
                                                                    
                                                                    // Deep-copy the per-tier weapon pools
                                                                    for (List<String> pool : existing.armsRaceWeaponPools) {
                                                                        // Appends to the list the constructor provided. The
                                                                        // new arena starts with one copy of each tier of the
                                                                        // source arena, in the same order.
                                                                        ad.armsRaceWeaponPools.add(new ArrayList<>(pool));
                                                                    }
                                                                    ad.armsRaceArmor = new ArrayList<>(existing.armsRaceArmor);
                                                                    ad.playTime = existing.playTime;
                                                                    ad.killLimit = existing.killLimit;
                                                                    break; // Only need one to inherit from
                                                                }
                                                            }

                                                            // Stored under ad.name, the key built above; delete
                                                            // map and lobby rebuild the same key through
                                                            // modeKey.
                                                            GameManager.getData().arenas.put(ad.name, ad);
                                                            GameManager.getData().save();
                                                            ctx.getSource().m_288197_(
                                                                    () -> Component.m_237110_("combat_zone.command.arena_created", mapName, mode), true);
                                                            return 1;
                                                        }))))));

                        csCommand.then(Commands.m_82127_("setmobpoints").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("map", StringArgumentType.string())
                                        .then(Commands.m_82129_("entity_id", StringArgumentType.string())
                                                .then(Commands.m_82129_("points", IntegerArgumentType.integer(0))
                                                        .executes(ctx -> {
                                                            // points must be 0 or more. The entity id string is
                                                            // stored as typed, without a check against the
                                                            // entity registry.
                                                            String mapName = StringArgumentType.getString(ctx, "map");
                                                            String entityId = StringArgumentType.getString(ctx, "entity_id");
                                                            int points = IntegerArgumentType.getInteger(ctx, "points");

                                                            // findExistingMapConfig sends its own error when
                                                            // nothing matches, so a null here only needs the
                                                            // result 0.
                                                            GameData.MapConfig mc = findExistingMapConfig(mapName, ctx.getSource());
                                                            if (mc != null) {
                                                                // mobPoints is created on first use when it is null.
                                                                // Setting points for the same entity id again
                                                                // replaces the earlier value.
                                                                if (mc.mobPoints == null) mc.mobPoints = new LinkedHashMap<>();
                                                                mc.mobPoints.put(entityId, points);
                                                                GameManager.getData().save();
                                                                ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_76", entityId, points, mapName), true);
                                                                return 1;
                                                            }
                                                            return 0;
                                                        })))));

                        csCommand.then(Commands.m_82127_("map").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82127_("thumbnail")
                                        .then(Commands.m_82129_("mapName", StringArgumentType.string())
                                                .then(Commands.m_82129_("filename", StringArgumentType.string())
                                                        .executes(ctx -> {
                                                            // Both strings are stored without checks; the
                                                            // filename is only recorded in mc.thumbnail.
                                                            String mapName = StringArgumentType.getString(ctx, "mapName");
                                                            String filename = StringArgumentType.getString(ctx, "filename");
                                                            GameData.MapConfig mc = findExistingMapConfig(mapName, ctx.getSource());
                                                            if (mc != null) {
                                                                mc.thumbnail = filename;
                                                                GameManager.getData().save();
                                                                ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_77", mapName, filename), true);
                                                                return 1;
                                                            }
                                                            return 0;
                                                        }))))
                                .then(Commands.m_82127_("reveal")
                                        .then(Commands.m_82129_("show", BoolArgumentType.bool())
                                                .executes(ctx -> {
                                                    // revealMapNames is a single global flag, not a
                                                    // per-map setting, and it is saved immediately.
                                                    boolean show = BoolArgumentType.getBool(ctx, "show");
                                                    GameManager.getData().revealMapNames = show;
                                                    GameManager.getData().save();
                                                    ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_78", show), true);
                                                    return 1;
                                                }))));

                        // LEADERBOARD
                        csCommand.then(Commands.m_82127_("leaderboard").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("type", StringArgumentType.word())
                                        .suggests((ctx, b) -> {
                                            // The four suggestions are only hints. The argument is
                                            // a free word, so any type reaches createLeaderboard
                                            // without a check.
                                            b.suggest("wins");
                                            b.suggest("kills");
                                            b.suggest("killstreak");
                                            b.suggest("maps");
                                            return b.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            String type = StringArgumentType.getString(ctx, "type");
                                            // The leaderboard is created for the calling player.
                                            // The result is 1 whatever createLeaderboard does.
                                            LeaderboardManager.createLeaderboard(ctx.getSource().m_81375_(), type);
                                            return 1;
                                        })));

                        // KILLSTREAK
                        csCommand.then(Commands.m_82127_("killstreak").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(ctx -> {
                                            // This form only refills an existing killstreak. An
                                            // unknown name gives msg_79 and 0, because only the
                                            // minkills form below sets the kill threshold.
                                            ServerPlayer p = ctx.getSource().m_81375_();
                                            String name = StringArgumentType.getString(ctx, "name");
                                            GameData.KillstreakData ks = GameManager.getData().killstreaks.get(name);
                                            if (ks == null) {
                                                ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_79"));
                                                return 0;
                                            }
                                            // getChestItems returns null when no container is
                                            // found and an empty list for an empty container. Both
                                            // cases end in msg_81, and the killstreak keeps its
                                            // old items.
                                            List<String> items = getChestItems(p);
                                            if (items != null && !items.isEmpty()) {
                                                // The item list is replaced, not appended to.
                                                ks.items = items;
                                                GameManager.getData().save();
                                                ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_80", items.size(), name), true);
                                                return 1;
                                            }
                                            ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_81"));
                                            return 0;
                                        })
                                .then(Commands.m_82129_("minkills", IntegerArgumentType.integer(1))
                                        .executes(ctx -> {
                                            // The minkills form builds a new KillstreakData every
                                            // time, so it replaces any killstreak with the same
                                            // name, including its items.
                                            ServerPlayer p = ctx.getSource().m_81375_();
                                            String name = StringArgumentType.getString(ctx, "name");
                                            int min = IntegerArgumentType.getInteger(ctx, "minkills");
                                            GameData.KillstreakData ks = new GameData.KillstreakData(name, min);
                                            List<String> items = getChestItems(p);
                                            // Items are optional here. With no container, or an
                                            // empty one, the killstreak is stored without chest
                                            // items and the message reports 0.
                                            if (items != null && !items.isEmpty()) ks.items = items;
                                            GameManager.getData().killstreaks.put(name, ks);
                                            GameManager.getData().save();
                                            ctx.getSource().m_288197_(
                                                    () -> Component.m_237110_("combat_zone.cmd.msg_82", name, min,
                                                            items != null ? items.size() : 0),
                                                    true);
                                            return 1;
                                        }))));

                        // LISTING
                        csCommand.then(Commands.m_82127_("list").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82127_("maps").executes(ctx -> {
                                    // Lists arenas, not map configs. Each line shows the arena
                                    // key, the mode and the player range, for example harbor_TDM
                                    // (Mode: TDM, Players: 2-8).
                                    ctx.getSource().m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_83"), false);
                                    for (GameData.ArenaData ad : GameManager.getData().arenas.values()) {
                                        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format("§e%s §7(Mode: §f%s§7, Players: §f%d-%d§7)", ad.name,
                                                ad.mode, ad.minPlayers, ad.maxPlayers)), false);
                                    }
                                    return 1;
                                }))
                                .then(Commands.m_82127_("killstreaks").executes(ctx -> {
                                    // One line per killstreak, with its name and minKills.
                                    ctx.getSource().m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_84"), false);
                                    for (GameData.KillstreakData ks : GameManager.getData().killstreaks.values()) {
                                        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format("§e%s §7(§f%d §7Kills)", ks.name, ks.minKills)), false);
                                    }
                                    return 1;
                                }))
                                .then(Commands.m_82127_("kits").executes(ctx -> {
                                    // Only maps with at least one kit are printed, each with its
                                    // kit names joined by commas.
                                    ctx.getSource().m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_85"), false);
                                    for (GameData.MapConfig mc : GameManager.getData().maps.values()) {
                                        if (!mc.kits.isEmpty()) {
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(String.format("§e%s: §f%s", mc.name, String.join(", ", mc.kits.keySet()))), false);
                                        }
                                    }
                                    return 1;
                                })));

                        // SNAPSHOT / POS
                        csCommand.then(Commands.m_82127_("pos1").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("map", StringArgumentType.string()).executes(ctx -> {
                                    // The corner is the caller's position from p.m_20183_(). The
                                    // map must resolve through findExistingMapConfig, which may
                                    // create a config from a matching arena.
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    String map = StringArgumentType.getString(ctx, "map");
                                    GameData.MapConfig mc = findExistingMapConfig(map, ctx.getSource());
                                    if (mc == null) return 0;
                                    mc.pos1 = p.m_20183_();
                                    // Removes any cached zone under this map's name, so no entry
                                    // computed from the old corner stays in
                                    // GameManager.cachedMapZones.
                                    GameManager.cachedMapZones.remove(mc.name);
                                    GameManager.getData().save();
                                    ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_86", map), true);
                                    return 1;
                                })));
                        csCommand.then(Commands.m_82127_("pos2").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("map", StringArgumentType.string()).executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    String map = StringArgumentType.getString(ctx, "map");
                                    GameData.MapConfig mc = findExistingMapConfig(map, ctx.getSource());
                                    if (mc == null) return 0;
                                    // Same as pos1, but for the second corner. savemap needs both
                                    // corners set and neither equal to BlockPos.f_121853_.
                                    mc.pos2 = p.m_20183_();
                                    GameManager.cachedMapZones.remove(mc.name);
                                    GameManager.getData().save();
                                    ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_87", map), true);
                                    return 1;
                                })));

                        // CINEMATICS
                        csCommand.then(Commands.m_82127_("cinematic").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("map", StringArgumentType.string())
                                        .then(Commands.m_82127_("add").executes(ctx -> {
                                            // Appends a waypoint built from the player's three
                                            // coordinates and the values of m_146908_() and
                                            // m_146909_().
                                            ServerPlayer p = ctx.getSource().m_81375_();
                                            String map = StringArgumentType.getString(ctx, "map");
                                            GameData.MapConfig mc = findExistingMapConfig(map, ctx.getSource());
                                            if (mc == null) return 0;
                                            // cinematicWaypoints is created on first use when it
                                            // is null. Waypoints keep the order in which they were
                                            // added.
                                            if (mc.cinematicWaypoints == null) mc.cinematicWaypoints = new ArrayList<>();
                                            mc.cinematicWaypoints.add(new GameData.Waypoint(p.m_20185_(), p.m_20186_(), p.m_20189_(),
                                                    p.m_146908_(), p.m_146909_()));
                                            GameManager.getData().save();
                                            // msg_88 gets the new list size, which is also the
                                            // number of the waypoint just added, for example 3 for
                                            // the third.
                                            ctx.getSource().m_288197_(
                                                    () -> Component.m_237110_("combat_zone.cmd.msg_88",
                                                            mc.cinematicWaypoints.size(), map),
                                                    true);
                                            return 1;
                                        }))
                                        .then(Commands.m_82127_("clear").executes(ctx -> {
                                            String map = StringArgumentType.getString(ctx, "map");
                                            GameData.MapConfig mc = findExistingMapConfig(map, ctx.getSource());
                                            if (mc == null) return 0;
                                            // Replaces the list with a new empty one instead of
                                            // clearing it, so any code still holding the old list
                                            // object keeps its waypoints.
                                            mc.cinematicWaypoints = new ArrayList<>();
                                            GameManager.getData().save();
                                            ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_89", map), true);
                                            return 1;
                                        }))));

                        // SPAWNS
                        csCommand.then(Commands.m_82127_("spawnpoint").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("map", StringArgumentType.string()).executes(ctx -> {
                                    // Adds the caller's position to mc.spawns. The list is not
                                    // checked for duplicates, so the same position can be added
                                    // twice.
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    String map = StringArgumentType.getString(ctx, "map");
                                    GameData.MapConfig mc = findExistingMapConfig(map, ctx.getSource());
                                    if (mc == null) return 0;
                                    mc.spawns.add(p.m_20183_());
                                    GameManager.getData().save();
                                    ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_90", map),
                                            true);
                                    return 1;
                                })));

                        // VILLAGE DEFENSE
                        csCommand.then(Commands.m_82127_("vd").requires(source -> source.m_6761_(2))
                                        .then(Commands.m_82127_("villager")
                                                .then(Commands.m_82129_("map", StringArgumentType.string()).executes(ctx -> {
                                                    // Villager and zombie spawns are separate lists on
                                                    // the map config, and each is appended to like
                                                    // spawnpoint.
                                                    ServerPlayer p = ctx.getSource().m_81375_();
                                                    String map = StringArgumentType.getString(ctx, "map");
                                                    GameData.MapConfig mc = findExistingMapConfig(map, ctx.getSource());
                                                    if (mc == null) return 0;
                                                    mc.villagerSpawns.add(p.m_20183_());
                                                    GameManager.getData().save();
                                                    ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_91", map), true);
                                                    return 1;
                                                })))
                                        .then(Commands.m_82127_("zombie")
                                                .then(Commands.m_82129_("map", StringArgumentType.string()).executes(ctx -> {
                                                    ServerPlayer p = ctx.getSource().m_81375_();
                                                    String map = StringArgumentType.getString(ctx, "map");
                                                    GameData.MapConfig mc = findExistingMapConfig(map, ctx.getSource());
                                                    if (mc == null) return 0;
                                                    mc.zombieSpawns.add(p.m_20183_());
                                                    GameManager.getData().save();
                                                    ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_92", map), true);
                                                    return 1;
                                                })))
                                        .then(Commands.m_82127_("categorie").then(Commands.m_82129_("name", StringArgumentType.word()).executes(ctx -> {
                                                    // Sets a VD shop category's icon from the main-hand
                                                    // stack. An empty hand is refused with msg_93 and 0.
                                                    ServerPlayer p = ctx.getSource().m_81375_();
                                                    String catName = StringArgumentType.getString(ctx, "name");
                                                    ItemStack hand = p.m_21205_();
                                                    if (hand.m_41619_()) {
                                                        ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_93"));
                                                        return 0;
                                                    }
                                                    
                                                    // getOrDefault with a fresh VDShopCategory lets this
                                                    // command both create a category and update an
                                                    // existing one; the put below stores the new
                                                    // category when it was absent.
                                                    GameData.VDShopCategory cat = GameManager.getData().vdShopCategories.getOrDefault(catName, new GameData.VDShopCategory(catName));
                                                    cat.iconStackNbt = GameData.stackToNbt(hand);
                                                    GameManager.getData().vdShopCategories.put(catName, cat);
                                                    GameManager.getData().save();
                                                    ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_94", catName), true);
                                                    return 1;
                                                })))
                                        .then(Commands.m_82127_("shop").then(Commands.m_82129_("name", StringArgumentType.string()).executes(ctx -> {
                                                    // The single name argument means either a VD shop
                                                    // category or a map, tried in that order.
                                                    ServerPlayer p = ctx.getSource().m_81375_();
                                                    String arg = StringArgumentType.getString(ctx, "name");
                                                    // A known category name takes the items of the open chest with their slots
                                                    if (GameManager.getData().vdShopCategories.containsKey(arg)) {
                                                        // getChestItemsWithSlots keeps each item's slot
                                                        // number, so the category keeps the container's
                                                        // layout instead of a packed list.
                                                        Map<Integer, String> slotItems = getChestItemsWithSlots(p);
                                                        // When the name is a category but no container is
                                                        // found, or the container is empty, control falls
                                                        // through to the map branch below, which then looks
                                                        // up the same name as a map.
                                                        if (slotItems != null && !slotItems.isEmpty()) {
                                                            // The category is known to exist here, so
                                                            // getOrDefault returns it. slotItems is replaced as
                                                            // a whole.
                                                            GameData.VDShopCategory cat = GameManager.getData().vdShopCategories.getOrDefault(arg, new GameData.VDShopCategory(arg));
                                                            cat.slotItems = slotItems;
                                                            GameManager.getData().vdShopCategories.put(arg, cat);
                                                            GameManager.getData().save();
                                                            ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_95", arg, slotItems.size()), true);
                                                            return 1;
                                                        }
                                                    }
                                                    // Otherwise register the looked-at block as the map's shop chest
                                                    HitResult hit = p.m_9236_().m_45547_(new ClipContext(p.m_146892_(), p.m_146892_().m_82549_(p.m_20252_(1.0F).m_82490_(5.0)), ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, p));
                                                    if (hit.m_6662_() == HitResult.Type.BLOCK) {
                                                        GameData.MapConfig mc = findExistingMapConfig(arg, ctx.getSource());
                                                        if (mc == null) return 0;
                                                        // Only the position is stored, not the level; the
                                                        // admin command later probes every level at this
                                                        // position. Any block type is accepted, because only
                                                        // the hit type is checked.
                                                        mc.shopChest = ((BlockHitResult) hit).m_82425_();
                                                        GameManager.getData().save();
                                                        ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_96", arg), true);
                                                        return 1;
                                                    }
                                                    // A trace that hits no block ends with msg_97 and 0.
                                                    ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_97"));
                                                    return 0;
                                                }))).then(Commands.m_82127_("atm").then(Commands.m_82129_("map", StringArgumentType.string()).executes(ctx -> {
                                                    // Unlike vd shop, the ATM trace uses
                                                    // ClipContext.Block.OUTLINE. The map must resolve
                                                    // through findExistingMapConfig after a block has
                                                    // been hit.
                                                    ServerPlayer p = ctx.getSource().m_81375_();
                                                    HitResult hit = p.m_9236_().m_45547_(new ClipContext(p.m_146892_(), p.m_146892_().m_82549_(p.m_20252_(1.0F).m_82490_(5.0)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
                                                    if (hit.m_6662_() == HitResult.Type.BLOCK) {
                                                        String mapStr = StringArgumentType.getString(ctx, "map");
                                                        GameData.MapConfig mc = findExistingMapConfig(mapStr, ctx.getSource());
                                                        if (mc == null) return 0;
                                                        // atms is created on first use when it is null. The
                                                        // same position can be added more than once.
                                                        if (mc.atms == null) mc.atms = new ArrayList<>();
                                                        mc.atms.add(((BlockHitResult) hit).m_82425_());
                                                        GameManager.getData().save();
                                                        ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_98", mapStr), true);
                                                        return 1;
                                                    }
                                                    ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_99"));
                                                    return 0;
                                                })))
                                                .then(Commands.m_82127_("atm-remove").then(Commands.m_82129_("map", StringArgumentType.string()).executes(ctx -> {
                                                    ServerPlayer p = ctx.getSource().m_81375_();
                                                    HitResult hit = p.m_9236_().m_45547_(new ClipContext(p.m_146892_(), p.m_146892_().m_82549_(p.m_20252_(1.0F).m_82490_(5.0)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
                                                    if (hit.m_6662_() == HitResult.Type.BLOCK) {
                                                        String mapStr = StringArgumentType.getString(ctx, "map");
                                                        GameData.MapConfig mc = findExistingMapConfig(mapStr, ctx.getSource());
                                                        if (mc == null) return 0;
                                                        // List.remove(Object) removes the first equal
                                                        // BlockPos and tells whether one was found. A block
                                                        // that is not registered gives msg_101 naming the
                                                        // map, and 0.
                                                        if (mc.atms != null && mc.atms.remove(((BlockHitResult) hit).m_82425_())) {
                                                            GameManager.getData().save();
                                                            ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_100", mapStr), true);
                                                            return 1;
                                                        } else {
                                                            ctx.getSource().m_81352_(Component.m_237110_("combat_zone.cmd.msg_101", mapStr));
                                                            return 0;
                                                        }
                                                    }
                                                    // msg_102 is the case where the trace hits no block
                                                    // at all.
                                                    ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_102"));
                                                    return 0;
                                                })))
                                        .then(Commands.m_82127_("setprice").then(Commands.m_82129_("price", IntegerArgumentType.integer(0)).executes(ctx -> {
                                            // The price is keyed by the held stack's NBT string,
                                            // the same form the shop stores, so it applies to
                                            // items that serialize identically.
                                            ServerPlayer p = ctx.getSource().m_81375_();
                                            ItemStack hand = p.m_21205_();
                                            if (hand.m_41619_()) {
                                                ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_103"));
                                                return 0;
                                            }
                                            // price is 0 or more; 0 is stored like any other
                                            // value.
                                            int price = IntegerArgumentType.getInteger(ctx, "price");
                                            
                                            // Written through CombatZoneMod.data but saved through
                                            // GameManager.getData(). The reload command assigns
                                            // one loaded object to both CombatZoneMod.data and
                                            // GameManager.data.
                                            CombatZoneMod.data.globalShopPrices.put(
                                                GameData.stackToNbt(hand), price
                                            );
                                            GameManager.getData().save();
                                            // msg_104 shows the price and the held item's display
                                            // name.
                                            ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_104", price, hand.m_41786_().getString()), true);
                                            return 1;
                                            })))
                                        .then(Commands.m_82127_("register").then(Commands.m_82129_("map", StringArgumentType.string())
                                                .executes(ctx -> {
                                                    // Without a wave argument the enemy is registered
                                                    // with minimum wave 1.
                                                    return registerVDEnemyFromHand(ctx.getSource(), StringArgumentType.getString(ctx, "map"), 1);
                                                })
                                                .then(Commands.m_82129_("wave", IntegerArgumentType.integer(1))
                                                    .executes(ctx -> {
                                                        // The wave argument is at least 1. Registering the
                                                        // same egg again only changes its minimum wave.
                                                        return registerVDEnemyFromHand(ctx.getSource(), StringArgumentType.getString(ctx, "map"), IntegerArgumentType.getInteger(ctx, "wave"));
                                                    })
                                                )
                                            ))
                                        .then(Commands.m_82127_("inspect")
                                            .executes(ctx -> inspectVDEnemy(ctx.getSource())))
                        .then(Commands.m_82127_("boss").requires(source -> source.m_6761_(2))
                                        .then(Commands.m_82127_("spawnpoint").then(Commands.m_82129_("map", StringArgumentType.string()).executes(ctx -> {
                                                    // The boss spawn is the caller's position. Each map
                                                    // has a single bossSpawn, so this overwrites the
                                                    // previous one.
                                                    ServerPlayer p = ctx.getSource().m_81375_();
                                                    String map = StringArgumentType.getString(ctx, "map");
                                                    GameData.MapConfig mc = findExistingMapConfig(map, ctx.getSource());
                                                    if (mc == null) return 0;
                                                    
                                                    mc.bossSpawn = p.m_20183_();
                                                    GameManager.getData().save();
                                                    ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_105", map, p.m_20183_()), true);
                                                    return 1;
                                        })))
                                        .then(Commands.m_82127_("register").then(Commands.m_82129_("map", StringArgumentType.string()).executes(ctx -> {
                                                    ServerPlayer p = ctx.getSource().m_81375_();
                                                    String map = StringArgumentType.getString(ctx, "map");
                                                    
                                                    ItemStack hand = p.m_21205_();
                                                    // Only spawn eggs are accepted; the pattern variable
                                                    // egg holds the cast item used to find the entity
                                                    // type.
                                                    if (!(hand.m_41720_() instanceof SpawnEggItem egg)) {
                                                        ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_106"));
                                                        return 0;
                                                    }
                                                    
                                                    // The type comes from egg.m_43228_ with the stack's
                                                    // m_41783_ value, then its registry key as a string,
                                                    // for example minecraft:zombie.
                                                    EntityType<?> eType = egg.m_43228_(hand.m_41783_());
                                                    String typeId = ForgeRegistries.ENTITY_TYPES.getKey(eType).toString();
                                                    
                                                    // The egg is checked before the map, so when both
                                                    // are wrong the egg error is the one reported.
                                                    GameData.MapConfig mc = findExistingMapConfig(map, ctx.getSource());
                                                    if (mc == null) return 0;
                                                    
                                                    if (mc.registeredBosses == null) mc.registeredBosses = new ArrayList<>();
                                                    // Each boss type is stored once. Registering it
                                                    // again still saves and reports, with result 1.
                                                    if (!mc.registeredBosses.contains(typeId)) {
                                                        mc.registeredBosses.add(typeId);
                                                    }
                                                    
                                                    GameManager.getData().save();
                                                    ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_107", typeId, map), true);
                                                    return 1;
                                        }))))) ;

                                    // PS4 DISPLAY COMMANDS
                                    csCommand.then(Commands.m_82127_("ps4").requires(source -> source.m_6761_(2))
                                        .then(Commands.m_82127_("create")
                                            .executes(ctx -> {
                                                // create without a size passes 1.0; the float
                                                // argument is limited to 0.1..10.0.
                                                GameManager.createPs4Display(ctx.getSource().m_81375_(), 1.0f);
                                                return 1;
                                            })
                                            .then(Commands.m_82129_("size", FloatArgumentType.floatArg(0.1f, 10.0f))
                                                .executes(ctx -> {
                                                    GameManager.createPs4Display(ctx.getSource().m_81375_(), FloatArgumentType.getFloat(ctx, "size"));
                                                    return 1;
                                                })))
                                        .then(Commands.m_82127_("remove")
                                            .executes(ctx -> {
                                                // The remove call receives only the caller; the
                                                // result is 1 regardless of outcome.
                                                GameManager.removeNearestPs4Display(ctx.getSource().m_81375_());
                                                return 1;
                                            })));

                                    // LOBBY ZONE COMMANDS
                                    csCommand.then(Commands.m_82127_("lobbyzone").requires(source -> source.m_6761_(2))
                                            .then(Commands.m_82127_("pos1")
                                                .executes(ctx -> {
                                                    // The two lobby zone corners are global, not per
                                                    // map. Each is set independently from the caller's
                                                    // position.
                                                    ServerPlayer p = ctx.getSource().m_81375_();
                                                    CombatZoneMod.data.lobbyZonePos1 = p.m_20183_();
                                                    GameManager.getData().save();
                                                    ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_108", p.m_20183_()), true);
                                                    return 1;
                                                }))
                                            .then(Commands.m_82127_("pos2")
                                                .executes(ctx -> {
                                                    ServerPlayer p = ctx.getSource().m_81375_();
                                                    CombatZoneMod.data.lobbyZonePos2 = p.m_20183_();
                                                    GameManager.getData().save();
                                                    ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_109", p.m_20183_()), true);
                                                    return 1;
                                                }))
                                            .then(Commands.m_82127_("clear")
                                                .executes(ctx -> {
                                                    // Clearing writes BlockPos.f_121853_ to both corners
                                                    // instead of null, the same value other handlers
                                                    // here treat as not set.
                                                    CombatZoneMod.data.lobbyZonePos1 = BlockPos.f_121853_;
                                                    CombatZoneMod.data.lobbyZonePos2 = BlockPos.f_121853_;
                                                    GameManager.getData().save();
                                                    ctx.getSource().m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_110"), true);
                                                    return 1;
                                                })));
        
                        // SHOOTING RANGE COMMANDS
                        csCommand.then(Commands.m_82127_("shootingrange").requires(source -> source.m_6761_(2))
                                .executes(ctx -> sendHelpPage(ctx.getSource(), "shootingrange", 1))
                                .then(Commands.m_82127_("pos1")
                                        .executes(ctx -> setShootingRangeCorner(ctx.getSource(), 1, 1))
                                        .then(Commands.m_82129_("nr", IntegerArgumentType.integer(1))
                                            .executes(ctx -> setShootingRangeCorner(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "nr"), 1))))
                                .then(Commands.m_82127_("pos2")
                                        .executes(ctx -> setShootingRangeCorner(ctx.getSource(), 1, 2))
                                        .then(Commands.m_82129_("nr", IntegerArgumentType.integer(1))
                                            .executes(ctx -> setShootingRangeCorner(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "nr"), 2))))
                                .then(Commands.m_82127_("clear")
                                        .executes(ctx -> clearShootingRange(ctx.getSource(), 1))
                                        .then(Commands.m_82129_("nr", IntegerArgumentType.integer(1))
                                            .executes(ctx -> clearShootingRange(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "nr")))))
                                .then(Commands.m_82127_("saveinventory")
                                        .executes(ctx -> saveShootingRangeExtras(ctx.getSource(), 1))
                                        .then(Commands.m_82129_("nr", IntegerArgumentType.integer(1))
                                            .executes(ctx -> saveShootingRangeExtras(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "nr")))))
                                .then(Commands.m_82127_("chest")
                                        .executes(ctx -> registerShootingRangeChest(ctx.getSource(), 1))
                                        .then(Commands.m_82129_("nr", IntegerArgumentType.integer(1))
                                            .executes(ctx -> registerShootingRangeChest(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "nr")))))
                                .then(Commands.m_82129_("nr", IntegerArgumentType.integer(1))
                                    .executes(ctx -> registerShootingRangeChest(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "nr")))));

                        // GLOBAL LOBBY / MATCH CONTROL
                        csCommand.then(Commands.m_82127_("lobby").requires(source -> source.m_6761_(2))
                                .executes(ctx -> {
                                    // Second definition of the lobby literal, with the same
                                    // global-lobby body as the first. Brigadier merges it onto the
                                    // existing node, so the map and mode child added earlier stays
                                    // reachable.
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    GameManager.getData().globalLobby = p.m_20183_();
                                    GameManager.getData().save();
                                    ctx.getSource().m_288197_(
                                            () -> Component.m_237115_("combat_zone.command.global_lobby_set"), true);
                                    return 1;
                                }));

                        csCommand.then(Commands.m_82127_("start").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("map", StringArgumentType.string()).executes(ctx -> {
                                    // Starts the named match without a check here; the result is 1
                                    // whether or not the name exists.
                                    GameManager.forceStartMatch(StringArgumentType.getString(ctx, "map"));
                                    return 1;
                                })));

                        csCommand.then(Commands.m_82127_("stop").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("map", StringArgumentType.string()).executes(ctx -> {
                                    // Stops the named arena; as with start, the result is 1
                                    // regardless of the outcome.
                                    GameManager.stopArena(StringArgumentType.getString(ctx, "map"));
                                    return 1;
                                })));

                        csCommand.then(Commands.m_82127_("dummy").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("map", StringArgumentType.string()).executes(ctx -> {
                                    // The dummy is spawned for the caller and the named map, and
                                    // msg_111 follows whatever spawnDummy did.
                                    GameManager.spawnDummy(ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "map"));
                                    ctx.getSource().m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_111"), true);
                                    return 1;
                                })));

                        // tdm, dm and gungame each store a kill limit under a fixed upper-case key
                        // in modeKillLimits. armsrace limit uses ARMS_RACE, the spelling that
                        // modeKey produces.
                        csCommand.then(Commands.m_82127_("tdm").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("kills", IntegerArgumentType.integer(1))
                                        .executes(ctx -> setModeLimit("TDM",
                                                IntegerArgumentType.getInteger(ctx, "kills"), ctx.getSource()))));

                        // Stored under the key DM; kills must be at least 1.
                        csCommand.then(Commands.m_82127_("dm").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("kills", IntegerArgumentType.integer(1))
                                        .executes(ctx -> setModeLimit("DM", IntegerArgumentType.getInteger(ctx, "kills"),
                                                ctx.getSource()))));

                        // Stored under the key GUNGAME; kills must be at least 1.
                        csCommand.then(Commands.m_82127_("gungame").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("kills", IntegerArgumentType.integer(1))
                                        .executes(ctx -> setModeLimit("GUNGAME",
                                                IntegerArgumentType.getInteger(ctx, "kills"), ctx.getSource()))));

                        // ARMS RACE (Tier-level Weapon Pools + Settings)
                        csCommand.then(Commands.m_82127_("armsrace").requires(source -> source.m_6761_(2))
                                // Weapon pool management
                                .then(Commands.m_82127_("weapons")
                                        // /cz armsrace weapons
                                        .executes(ctx -> saveArmsRaceWeaponsGlobal(ctx.getSource(), null))
                                        // /cz armsrace weapons add [name]
                                        .then(Commands.m_82127_("add")
                                                .executes(ctx -> addArmsRaceWeaponPool(ctx.getSource(), null))
                                                .then(Commands.m_82129_("name", StringArgumentType.string())
                                                        .executes(ctx -> addArmsRaceWeaponPool(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                                        // /cz armsrace weapons clear [name]
                                        .then(Commands.m_82127_("clear")
                                                .executes(ctx -> clearArmsRaceWeapons(ctx.getSource(), null))
                                                .then(Commands.m_82129_("name", StringArgumentType.string())
                                                        .executes(ctx -> clearArmsRaceWeapons(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                                        // /cz armsrace weapons list [name]
                                        .then(Commands.m_82127_("list")
                                                .executes(ctx -> listArmsRaceWeapons(ctx.getSource(), null))
                                                .then(Commands.m_82129_("name", StringArgumentType.string())
                                                        .executes(ctx -> listArmsRaceWeapons(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                                        // /cz armsrace weapons [name]
                                        .then(Commands.m_82129_("name", StringArgumentType.string())
                                                .executes(ctx -> saveArmsRaceWeaponsGlobal(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                                // ARMOR management
                                .then(Commands.m_82127_("armor")
                                        // /cz armsrace armor
                                        .executes(ctx -> saveArmsRaceArmorGlobal(ctx.getSource(), null))
                                        // /cz armsrace armor clear [name]
                                        .then(Commands.m_82127_("clear")
                                                .executes(ctx -> clearArmsRaceArmorGlobal(ctx.getSource()))
                                                .then(Commands.m_82129_("name", StringArgumentType.string())
                                                        .executes(ctx -> clearArmsRaceArmorNamed(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                                        // /cz armsrace armor [name]
                                        .then(Commands.m_82129_("name", StringArgumentType.string())
                                                .executes(ctx -> saveArmsRaceArmorGlobal(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                                // Kill limit
                                .then(Commands.m_82127_("limit")
                                    .then(Commands.m_82129_("kills", IntegerArgumentType.integer(1))
                                        .executes(ctx -> setModeLimit("ARMS_RACE", IntegerArgumentType.getInteger(ctx, "kills"), ctx.getSource()))))
                                // Show config
                                .then(Commands.m_82127_("info")
                                    .executes(ctx -> showArmsRaceInfo(ctx.getSource(), null))
                                    .then(Commands.m_82129_("name", StringArgumentType.string())
                                        .executes(ctx -> showArmsRaceInfo(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                                // Non-subcommand fallback: /cz armsrace 10 -> set limit to 10
                                .then(Commands.m_82129_("kills", IntegerArgumentType.integer(1))
                                        .executes(ctx -> setModeLimit("ARMS_RACE", IntegerArgumentType.getInteger(ctx, "kills"), ctx.getSource()))));

                        // PLAY TIME
                        csCommand.then(Commands.m_82127_("playtime").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("map", StringArgumentType.string())
                                    .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(10))
                                        .executes(ctx -> {
                                            // The name is looked up as an exact arena key such as
                                            // harbor_TDM, not as a map name. seconds must be at
                                            // least 10.
                                            String arena = StringArgumentType.getString(ctx, "map");
                                            int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
                                            GameData.ArenaData data = GameManager.getData().arenas.get(arena);
                                            if (data == null) {
                                                ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_112"));
                                                return 0;
                                            }
                                            // playTime is set on this arena only; create copies it
                                            // to modes of the same map that are created later.
                                            data.playTime = seconds;
                                            GameManager.getData().save();
                                            ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_113", arena, seconds), true);
                                            return 1;
                                        }))));

                        // SAVE INVENTORY
                        csCommand.then(Commands.m_82127_("saveinventory").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("arg1", StringArgumentType.string())
                                        .executes(ctx -> {
                                            // With one argument the inventory is stored globally
                                            // under GLOBAL:<MODE>, for example GLOBAL:TDM for
                                            // saveinventory tdm.
                                            ServerPlayer p = ctx.getSource().m_81375_();
                                            String mode = StringArgumentType.getString(ctx, "arg1").toUpperCase();
                                            // Global: Save current inventory slots
                                            List<String> items = new ArrayList<>();
                                            // Walks every slot index below m_6643_() and keeps
                                            // only non-empty stacks. Slot positions are lost; only
                                            // the order of the items is kept.
                                            for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
                                                ItemStack slot = p.m_150109_().m_8020_(i);
                                                if (!slot.m_41619_()) items.add(GameData.stackToNbt(slot));
                                            }
                                            // put replaces any list stored earlier under the same
                                            // key.
                                            GameManager.getData().mapModeInventories.put("GLOBAL:" + mode, items);
                                            GameManager.getData().save();
                                            ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_114", mode), true);
                                            return 1;
                                        })
                                        .then(Commands.m_82129_("arg2", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    ServerPlayer p = ctx.getSource().m_81375_();
                                                    // The map part of the key keeps the typed case while
                                                    // the mode is upper-cased: saveinventory Harbor tdm
                                                    // stores under Harbor:TDM.
                                                    String map = StringArgumentType.getString(ctx, "arg1");
                                                    String mode = StringArgumentType.getString(ctx, "arg2").toUpperCase();
                                                    // Save current inventory slots
                                                    List<String> items = new ArrayList<>();
                                                    for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
                                                        ItemStack slot = p.m_150109_().m_8020_(i);
                                                        if (!slot.m_41619_()) items.add(GameData.stackToNbt(slot));
                                                    }
                                                    // Store the inventory for this map and mode
                                                    GameManager.getData().mapModeInventories.put(map + ":" + mode, items);
                                                    GameManager.getData().save();
                                                    ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_115", map, mode), true);
                                                    return 1;
                                            }))));

                        // KITS
                        csCommand.then(Commands.m_82127_("kit").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("map", StringArgumentType.string())
                                        .then(Commands.m_82129_("name", StringArgumentType.string()).executes(ctx -> {
                                            // Kits belong to a map config found by exact key.
                                            // Unlike most map commands this does not use
                                            // findExistingMapConfig, so the case must match and no
                                            // config is created from an arena.
                                            ServerPlayer p = ctx.getSource().m_81375_();
                                            String mapName = StringArgumentType.getString(ctx, "map");
                                            String kitName = StringArgumentType.getString(ctx, "name");
                                            GameData.MapConfig mc = GameManager.getData().maps.get(mapName);
                                            if (mc == null) {
                                                ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_116"));
                                                return 0;
                                            }

                                            // A missing or empty container gives msg_118 and 0. A
                                            // kit with the same name is replaced.
                                            List<String> items = getChestItems(p);
                                            if (items != null && !items.isEmpty()) {
                                                mc.kits.put(kitName, items);
                                                GameManager.getData().save();
                                                ctx.getSource().m_288197_(
                                                        () -> Component.m_237110_("combat_zone.cmd.msg_117", kitName, mapName),
                                                        true);
                                                return 1;
                                            }
                                            ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_118"));
                                            return 0;
                                        }))));

                        // GUN GAME ARMOR
                        csCommand.then(Commands.m_82127_("gungamearmor").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82127_("clear")
                                        .then(Commands.m_82129_("name", StringArgumentType.string()).executes(ctx -> {
                                            // The name is tried as a pool category first, then as
                                            // an arena key. A name present in both clears only the
                                            // category's list.
                                            String name = StringArgumentType.getString(ctx, "name");
                                            GameData.MapPoolCategory poolCat = GameManager.getData().poolCategories.get(name);
                                            if (poolCat != null) {
                                                poolCat.gunGameArmor.clear();
                                                GameManager.getData().save();
                                                ctx.getSource().m_288197_(
                                                        () -> Component.m_237110_("combat_zone.cmd.msg_119", name),
                                                        true);
                                                return 1;
                                            }
                                            // Fallback for a specific arena
                                            GameData.ArenaData ad = GameManager.getData().arenas.get(name);
                                            if (ad != null) {
                                                ad.gunGameArmor.clear();
                                                GameManager.getData().save();
                                                ctx.getSource().m_288197_(
                                                        () -> Component.m_237110_("combat_zone.cmd.msg_120", name),
                                                        true);
                                                return 1;
                                            }
                                            // Neither matched: result 0 with no message.
                                            return 0;
                                        })))
                                .then(Commands.m_82129_("name", StringArgumentType.string()).executes(ctx -> {
                                    // The container must exist (msg_121) and hold items (msg_122).
                                    // The items are then appended to the gunGameArmor list of the
                                    // category, or else of the arena.
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    String name = StringArgumentType.getString(ctx, "name");
                                    List<String> items = getChestItems(p);
                                    if (items == null) {
                                        ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_121"));
                                        return 0;
                                    } else if (items.isEmpty()) {
                                        ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_122"));
                                        return 0;
                                    }
                                    
                                    GameData.MapPoolCategory poolCat = GameManager.getData().poolCategories.get(name);
                                    if (poolCat != null) {
                                        // addAll appends, so running the command twice with the
                                        // same chest doubles every entry. The clear form empties
                                        // the list when replacing is wanted.
                                        poolCat.gunGameArmor.addAll(items);
                                        GameManager.getData().save();
                                        ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_123", items.size(), name), true);
                                        return 1;
                                    }
                                    
                                    GameData.ArenaData ad = GameManager.getData().arenas.get(name);
                                    if (ad != null) {
                                        ad.gunGameArmor.addAll(items);
                                        GameManager.getData().save();
                                        ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_124", items.size(), name), true);
                                        return 1;
                                    }
                                    return 0;
                                })));

                        // GUNS POOL (pool category, else arena)
                        csCommand.then(Commands.m_82127_("guns").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82127_("clear")
                                        .then(Commands.m_82129_("name", StringArgumentType.string()).executes(ctx -> {
                                            // Same lookup order as gungamearmor clear: category,
                                            // then arena key, otherwise 0 with no message.
                                            String name = StringArgumentType.getString(ctx, "name");
                                            GameData.MapPoolCategory poolCat = GameManager.getData().poolCategories.get(name);
                                            if (poolCat != null) {
                                                poolCat.gunPool.clear();
                                                GameManager.getData().save();
                                                ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_125", name), true);
                                                return 1;
                                            }
                                            GameData.ArenaData ad = GameManager.getData().arenas.get(name);
                                            if (ad != null) {
                                                ad.gunPool.clear();
                                                GameManager.getData().save();
                                                ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_126", name), true);
                                                return 1;
                                            }
                                            return 0;
                                        })))
                                .then(Commands.m_82129_("name", StringArgumentType.string()).executes(ctx -> {
                                    // Appends the container's items to gunPool of the category, or
                                    // else of the arena. The message key tells which: msg_129 for
                                    // a category, msg_130 for an arena.
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    String name = StringArgumentType.getString(ctx, "name");
                                    List<String> items = getChestItems(p);
                                    if (items == null) {
                                        ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_127"));
                                        return 0;
                                    } else if (items.isEmpty()) {
                                        ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_128"));
                                        return 0;
                                    }
                                    
                                    // A category with the same name as an arena wins, so the
                                    // arena's own pool is left unchanged.
                                    GameData.MapPoolCategory poolCat = GameManager.getData().poolCategories.get(name);
                                    if (poolCat != null) {
                                        poolCat.gunPool.addAll(items);
                                        GameManager.getData().save();
                                        ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_129", items.size(), name), true);
                                        return 1;
                                    }
                                    
                                    GameData.ArenaData ad = GameManager.getData().arenas.get(name);
                                    if (ad != null) {
                                        ad.gunPool.addAll(items);
                                        GameManager.getData().save();
                                        ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_130", items.size(), name), true);
                                        return 1;
                                    }
                                    return 0;
                                })));

                        // ARMOR POOL (pool category, else arena)
                        csCommand.then(Commands.m_82127_("armor").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82127_("clear")
                                        .then(Commands.m_82129_("name", StringArgumentType.string()).executes(ctx -> {
                                            // Same shared pattern, applied to armorPool.
                                            String name = StringArgumentType.getString(ctx, "name");
                                            GameData.MapPoolCategory poolCat = GameManager.getData().poolCategories.get(name);
                                            if (poolCat != null) {
                                                poolCat.armorPool.clear();
                                                GameManager.getData().save();
                                                ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_131", name), true);
                                                return 1;
                                            }
                                            GameData.ArenaData ad = GameManager.getData().arenas.get(name);
                                            if (ad != null) {
                                                ad.armorPool.clear();
                                                GameManager.getData().save();
                                                ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_132", name), true);
                                                return 1;
                                            }
                                            return 0;
                                        })))
                                .then(Commands.m_82129_("name", StringArgumentType.string()).executes(ctx -> {
                                    // armorPool receives the container's items the same way
                                    // gunPool does, with null and empty container checked
                                    // separately.
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    String name = StringArgumentType.getString(ctx, "name");
                                    List<String> items = getChestItems(p);
                                    if (items == null) {
                                        ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_133"));
                                        return 0;
                                    } else if (items.isEmpty()) {
                                        ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_134"));
                                        return 0;
                                    }

                                    GameData.MapPoolCategory poolCat = GameManager.getData().poolCategories.get(name);
                                    if (poolCat != null) {
                                        poolCat.armorPool.addAll(items);
                                        GameManager.getData().save();
                                        ctx.getSource()
                                                .m_288197_(
                                                        () -> Component.m_237110_("combat_zone.cmd.msg_135", items.size(), name),
                                                        true);
                                        return 1;
                                    }
                                    GameData.ArenaData ad = GameManager.getData().arenas.get(name);
                                    if (ad != null) {
                                        ad.armorPool.addAll(items);
                                        GameManager.getData().save();
                                        ctx.getSource().m_288197_(
                                                () -> Component.m_237110_("combat_zone.cmd.msg_136", items.size(), name),
                                                true);
                                        return 1;
                                    }
                                    return 0;
                                })));

                        // ITEMS POOL (pool category, else arena)
                        csCommand.then(Commands.m_82127_("items").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82127_("clear")
                                        .then(Commands.m_82129_("name", StringArgumentType.string()).executes(ctx -> {
                                            // Same shared pattern, applied to itemPool.
                                            String name = StringArgumentType.getString(ctx, "name");
                                            GameData.MapPoolCategory poolCat = GameManager.getData().poolCategories.get(name);
                                            if (poolCat != null) {
                                                poolCat.itemPool.clear();
                                                GameManager.getData().save();
                                                ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_137", name), true);
                                                return 1;
                                            }
                                            GameData.ArenaData ad = GameManager.getData().arenas.get(name);
                                            if (ad != null) {
                                                ad.itemPool.clear();
                                                GameManager.getData().save();
                                                ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_138", name), true);
                                                return 1;
                                            }
                                            return 0;
                                        })))
                                .then(Commands.m_82129_("name", StringArgumentType.string()).executes(ctx -> {
                                    // itemPool is filled like the other pools, by appending, with
                                    // the category checked before the arena.
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    String name = StringArgumentType.getString(ctx, "name");
                                    List<String> items = getChestItems(p);
                                    if (items == null) {
                                        ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_139"));
                                        return 0;
                                    } else if (items.isEmpty()) {
                                        ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_140"));
                                        return 0;
                                    }

                                    GameData.MapPoolCategory poolCat = GameManager.getData().poolCategories.get(name);
                                    if (poolCat != null) {
                                        poolCat.itemPool.addAll(items);
                                        GameManager.getData().save();
                                        ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_141", items.size(), name),
                                                true);
                                        return 1;
                                    }
                                    GameData.ArenaData ad = GameManager.getData().arenas.get(name);
                                    if (ad != null) {
                                        ad.itemPool.addAll(items);
                                        GameManager.getData().save();
                                        ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_142", items.size(), name), true);
                                        return 1;
                                    }
                                    return 0;
                                })));

                        // SAVE MAP BLOCKS
                        csCommand.then(Commands.m_82127_("savemap").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("map", StringArgumentType.string()).executes(ctx -> {
                                    // The argument may be an arena key or a map name; the exact
                                    // key is tried first.
                                    String arenaName = StringArgumentType.getString(ctx, "map");
                                    
                                    // 1. Identify the Arena
                                    GameData.ArenaData ad = GameManager.getData().arenas.get(arenaName);
                                    if (ad == null) {
                                        // Fallback: any arena whose map name matches the input
                                        for (GameData.ArenaData a : GameManager.getData().arenas.values()) {
                                            // The fallback compares map names ignoring case and
                                            // takes the first arena found for that map.
                                            if (a.mapName.equalsIgnoreCase(arenaName)) {
                                                ad = a;
                                                break;
                                            }
                                        }
                                    }

                                    // No arena matched: msg_143 with the input, and 0.
                                    if (ad == null) {
                                        ctx.getSource().m_81352_(Component.m_237110_("combat_zone.cmd.msg_143", arenaName));
                                        return 0;
                                    }

                                    // 2. Identify the Map Coordinates
                                    // Priority: map config of the arena -> map config by input name -> map config by the arena's map name
                                    GameData.MapConfig mc = GameManager.getMapConfig(ad);
                                    
                                    // Each fallback step runs while mc is still unusable, that is,
                                    // missing or with a pos1 that is null or BlockPos.f_121853_.
                                    if (mc == null || mc.pos1 == null || mc.pos1.equals(BlockPos.f_121853_)) {
                                        mc = GameManager.getData().maps.get(arenaName);
                                    }
                                    
                                    if (mc == null || mc.pos1 == null || mc.pos1.equals(BlockPos.f_121853_)) {
                                        mc = GameManager.getData().maps.get(ad.mapName);
                                    }

                                    // The final check also requires pos2, so a config with only
                                    // one corner set ends here with msg_146.
                                    if (mc == null || mc.pos1 == null || mc.pos2 == null || mc.pos1.equals(BlockPos.f_121853_) || mc.pos2.equals(BlockPos.f_121853_)) {
                                        ctx.getSource().m_81352_(Component.m_237110_("combat_zone.cmd.msg_146", arenaName));
                                        return 0;
                                    }
                                    
                                    // 3. Save
                                    int blocks = MapBackup.saveMap(ad.mapName, mc.pos1, mc.pos2, ctx.getSource().m_81372_());
                                    // saveMap signals failure with a negative count; a result of 0
                                    // blocks counts as success.
                                    if (blocks < 0) {
                                        ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_144"));
                                        return 0;
                                    }
                                    
                                    // The backup is stored under ad.mapName, even when the corners
                                    // came from the config found by the typed name.
                                    String mapName = ad.mapName;
                                    ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_145", mapName), true);
                                    return 1;
                                })));

                        // MAP SOUNDTRACK
                        csCommand.then(Commands.m_82127_("soundtrack").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("map", StringArgumentType.string())
                                    .then(Commands.m_82129_("sound", StringArgumentType.string())
                                        .executes(ctx -> {
                                            // The sound string is stored as typed, with no check
                                            // against registered sounds.
                                            String map = StringArgumentType.getString(ctx, "map");
                                            String sound = StringArgumentType.getString(ctx, "sound");
                                            GameData.MapConfig mc = findExistingMapConfig(map, ctx.getSource());
                                            if (mc == null) return 0;
                                            mc.soundtrack = sound;
                                            GameManager.getData().save();
                                            ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_147", map, sound), true);
                                            return 1;
                                        }))));

                        // DEBUG & UTILS
                        csCommand.then(Commands.m_82127_("debug").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82127_("entities").executes(ctx -> {
                                    // Counts the entities from the source level's m_8583_() that
                                    // are Mob instances; other entities are skipped.
                                    int mobs = 0;
                                    for (Entity e : ctx.getSource().m_81372_().m_8583_()) {
                                        if (e instanceof Mob)
                                            mobs++;
                                    }
                                    final int finalMobs = mobs;
                                    ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_148", finalMobs), false);
                                    return 1;
                                }))
                                .then(Commands.m_82127_("pool").then(Commands.m_82129_("name", StringArgumentType.string())
                                        .executes(ctx -> {
                                            // Shows the gun pool of a category, or else of an
                                            // arena key, so each stored entry can be checked for
                                            // whether it still decodes to an item.
                                            String name = StringArgumentType.getString(ctx, "name");
                                            List<String> pool;
                                            
                                            GameData.MapPoolCategory poolCat = GameManager.getData().poolCategories.get(name);
                                            if (poolCat != null) {
                                                pool = poolCat.gunPool;
                                                ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_149", name), false);
                                            } else {
                                                GameData.ArenaData ad = GameManager.getData().arenas.get(name);
                                                if (ad == null) {
                                                    ctx.getSource().m_81352_(Component.m_237110_("combat_zone.cmd.msg_150", name));
                                                    return 0;
                                                }
                                                pool = ad.gunPool;
                                                ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_151", name), false);
                                            }

                                            if (pool.isEmpty()) {
                                                ctx.getSource().m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_152"), false);
                                            } else {
                                                for (int i = 0; i < pool.size(); i++) {
                                                    String nbt = pool.get(i);
                                                    // An entry whose nbtToStack result is empty is
                                                    // reported as an error with its index and at most
                                                    // its first 50 characters. Math.min keeps substring
                                                    // inside shorter strings.
                                                    ItemStack stack = GameData.nbtToStack(nbt);
                                                    final int idx = i;
                                                    if (stack.m_41619_()) {
                                                        ctx.getSource().m_81352_(Component.m_237110_("combat_zone.cmd.msg_153", idx, 
                                                            nbt.substring(0, Math.min(nbt.length(), 50))));
                                                    } else {
                                                        // Entries that decode show their index, the item's
                                                        // registry id and the length of the stored string.
                                                        String id = ForgeRegistries.ITEMS
                                                                .getKey(stack.m_41720_()).toString();
                                                        ctx.getSource().m_288197_(
                                                                () -> Component.m_237110_("combat_zone.cmd.msg_154", idx, id, nbt.length()), false);
                                                    }
                                                }
                                            }
                                            return 1;
                                        })))
                                .then(Commands.m_82127_("nbt").executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    ItemStack hand = p.m_21205_();
                                    if (hand.m_41619_()) {
                                        ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_155"));
                                        return 0;
                                    }
                                    // The full NBT string goes to standard output, not to chat;
                                    // chat gets only its length through msg_156.
                                    String nbt = GameData.stackToNbt(hand);
                                    System.out.println("--- ITEM NBT DEBUG ---");
                                    System.out.println("Item: " + ForgeRegistries.ITEMS.getKey(hand.m_41720_()));
                                    System.out.println("NBT: " + nbt);
                                    ctx.getSource().m_288197_(
                                            () -> Component.m_237110_("combat_zone.cmd.msg_156", nbt.length()), false);
                                    return 1;
                                })));
                        
                        // RESET COMMAND (Admin utility)
                        csCommand.then(Commands.m_82127_("reset").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82127_("all")
                                    .executes(ctx -> {
                                        // reset all makes the same four calls as the word all
                                        // typed through the stats argument. Brigadier prefers a
                                        // literal child over an argument, so msg_157 is the
                                        // message sent for that input.
                                        CombatZoneMod.stats.resetAll("all");
                                        AchievementManager.resetAll();
                                        RankManager.resetAllAndSync();
                                        SkinManager.resetAllAndSync();
                                        ctx.getSource().m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_157"), true);
                                        return 1;
                                    }))
                                .then(Commands.m_82127_("achievement")
                                    .then(Commands.m_82127_("all")
                                        .executes(ctx -> {
                                            // The literal achievement needs its all child. The
                                            // plural achievements is parsed by the stats argument
                                            // below instead.
                                            AchievementManager.resetAll();
                                            ctx.getSource().m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_158"), true);
                                            return 1;
                                        })))
                                .then(Commands.m_82129_("stats", StringArgumentType.word())
                                    .suggests((ctx, b) -> {
                                        // Suggestions only: the argument accepts any word, and
                                        // rank and level are handled as well, although they are
                                        // not suggested.
                                        b.suggest("all");
                                        b.suggest("kills");
                                        b.suggest("wins");
                                        b.suggest("killstreak");
                                        b.suggest("maps");
                                        b.suggest("xp");
                                        b.suggest("achievements");
                                        b.suggest("coins");
                                        b.suggest("skins");
                                        return b.buildFuture();
                                    })
                                    .executes(ctx -> {
                                        String type = StringArgumentType.getString(ctx, "stats");
                                        // Types are compared ignoring case. xp, rank and level
                                        // reset the xp stat and ranks. coins and skins reset their
                                        // stat and resync skins. Any other word goes to resetAll
                                        // as given.
                                        if ("all".equalsIgnoreCase(type)) {
                                            CombatZoneMod.stats.resetAll("all");
                                            AchievementManager.resetAll();
                                            RankManager.resetAllAndSync();
                                            SkinManager.resetAllAndSync();
                                            ctx.getSource().m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_159"), true);
                                        } else if ("xp".equalsIgnoreCase(type) || "rank".equalsIgnoreCase(type) || "level".equalsIgnoreCase(type)) {
                                            CombatZoneMod.stats.resetAll("xp");
                                            RankManager.resetAllAndSync();
                                            ctx.getSource().m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_160"), true);
                                        } else if ("achievements".equalsIgnoreCase(type) || "achievement".equalsIgnoreCase(type)) {
                                            AchievementManager.resetAll();
                                            ctx.getSource().m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_161"), true);
                                        } else if ("coins".equalsIgnoreCase(type)) {
                                            CombatZoneMod.stats.resetAll("coins");
                                            SkinManager.resetAllAndSync();
                                            ctx.getSource().m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_162"), true);
                                        } else if ("skins".equalsIgnoreCase(type)) {
                                            CombatZoneMod.stats.resetAll("skins");
                                            SkinManager.resetAllAndSync();
                                            ctx.getSource().m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_163"), true);
                                        } else {
                                            // An unlisted type such as kills is passed on
                                            // unchanged, so resetAll decides what it covers.
                                            CombatZoneMod.stats.resetAll(type);
                                            ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_164", type), true);
                                        }
                                        return 1;
                                    })));

                        // GKIT COMMANDS - Global Kits System
                        csCommand.then(Commands.m_82127_("gkit").requires(source -> source.m_6761_(2))
                                // /cs gkit create <name>
                                .then(Commands.m_82127_("create")
                                    .then(Commands.m_82129_("name", StringArgumentType.string())
                                        .executes(ctx -> {
                                            // Global kit names use string(), so quoted names with
                                            // spaces work. An existing name is refused with
                                            // msg_165.
                                            String kitName = StringArgumentType.getString(ctx, "name");
                                            if (GameManager.getData().globalKits.containsKey(kitName)) {
                                                ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_165"));
                                                return 0;
                                            }
                                            GameManager.getData().globalKits.put(kitName, new GameData.GlobalKit(kitName));
                                            GameManager.getData().save();
                                            ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_166", kitName), true);
                                            return 1;
                                        })))
                                // /cs gkit set_icon <name> (hold item in hand)
                                .then(Commands.m_82127_("set_icon")
                                    .then(Commands.m_82129_("name", StringArgumentType.string())
                                        .executes(ctx -> {
                                            ServerPlayer p = ctx.getSource().m_81375_();
                                            String kitName = StringArgumentType.getString(ctx, "name");
                                            // The kit must exist and the hand must hold something.
                                            // The icon is stored as the held stack's NBT string.
                                            GameData.GlobalKit kit = GameManager.getData().globalKits.get(kitName);
                                            if (kit == null) {
                                                ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_167"));
                                                return 0;
                                            }
                                            ItemStack hand = p.m_21205_();
                                            if (hand.m_41619_()) {
                                                ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_168"));
                                                return 0;
                                            }
                                            kit.iconStackNbt = GameData.stackToNbt(hand);
                                            GameManager.getData().save();
                                            ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_169", kitName), true);
                                            return 1;
                                        })))
                                // /cs gkit add_item <name> <category> <req_kills> (hold item in hand)
                                .then(Commands.m_82127_("add_item")
                                    .then(Commands.m_82129_("name", StringArgumentType.string())
                                        .then(Commands.m_82129_("category", StringArgumentType.word())
                                            .then(Commands.m_82129_("req_kills", IntegerArgumentType.integer(0))
                                                .executes(ctx -> {
                                                    // add_item takes the kit name, a category word and a
                                                    // kill requirement of 0 or more.
                                                    ServerPlayer p = ctx.getSource().m_81375_();
                                                    String kitName = StringArgumentType.getString(ctx, "name");
                                                    String catName = StringArgumentType.getString(ctx, "category");
                                                    int reqKills = IntegerArgumentType.getInteger(ctx, "req_kills");
                                                    
                                                    GameData.GlobalKit kit = GameManager.getData().globalKits.get(kitName);
                                                    if (kit == null) {
                                                        ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_170"));
                                                        return 0;
                                                    }
                                                    ItemStack hand = p.m_21205_();
                                                    if (hand.m_41619_()) {
                                                        ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_171"));
                                                        return 0;
                                                    }
                                                    // computeIfAbsent creates the kit category on first
                                                    // use, so add_item also defines categories. Items
                                                    // are appended with their own reqKills, in the order
                                                    // they are added.
                                                    GameData.KitCategory kitCat = kit.categories.computeIfAbsent(catName, k -> new GameData.KitCategory());
                                                    kitCat.items.add(new GameData.KitItem(
                                                        GameData.stackToNbt(hand), reqKills
                                                    ));
                                                    GameManager.getData().save();
                                                    ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_172", kitName, catName, reqKills), true);
                                                    return 1;
                                                }))))
                                    )
                                // /cs gkit clear <name> <category>
                                .then(Commands.m_82127_("clear")
                                    .then(Commands.m_82129_("name", StringArgumentType.string())
                                        .then(Commands.m_82129_("category", StringArgumentType.word())
                                            .executes(ctx -> {
                                                // Clears one category's items but keeps the category
                                                // itself. An unknown category returns 1 with no
                                                // message.
                                                String kitName = StringArgumentType.getString(ctx, "name");
                                                String catName = StringArgumentType.getString(ctx, "category");
                                                GameData.GlobalKit kit = GameManager.getData().globalKits.get(kitName);
                                                if (kit == null) {
                                                    ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_173"));
                                                    return 0;
                                                }
                                                GameData.KitCategory kitCat = kit.categories.get(catName);
                                                if (kitCat != null) {
                                                    kitCat.items.clear();
                                                    GameManager.getData().save();
                                                    ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_174", catName, kitName), true);
                                                }
                                                return 1;
                                            }))))
                                // /cs gkit delete <name>
                                .then(Commands.m_82127_("delete")
                                    .then(Commands.m_82129_("name", StringArgumentType.string())
                                        .executes(ctx -> {
                                            // The result is 1 in both branches; only the message
                                            // tells whether the kit existed.
                                            String kitName = StringArgumentType.getString(ctx, "name");
                                            if (GameManager.getData().globalKits.remove(kitName) != null) {
                                                GameManager.getData().save();
                                                ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_175", kitName), true);
                                            } else {
                                                ctx.getSource().m_81352_(Component.m_237115_("combat_zone.cmd.msg_176"));
                                            }
                                            return 1;
                                        })))
                                // /cs gkit list
                                .then(Commands.m_82127_("list")
                                    .executes(ctx -> {
                                        CommandSourceStack source = ctx.getSource();
                                        Map<String, GameData.GlobalKit> kitsMap = GameManager.getData().globalKits;
                                        // A null or empty kit map gives msg_177 and still returns
                                        // 1.
                                        if (kitsMap == null || kitsMap.isEmpty()) {
                                            source.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_177"), false);
                                            return 1;
                                        }
                                        source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_178", kitsMap.size()), false);
                                        for (Map.Entry<String, GameData.GlobalKit> entry : kitsMap.entrySet()) {
                                            GameData.GlobalKit k = entry.getValue();
                                            // categories may be null, in which case the counts
                                            // fall back to 0 and the names to an empty string.
                                            // itemCount sums over all categories: two categories
                                            // with 3 and 4 items give 7.
                                            int catCount = k.categories != null ? k.categories.size() : 0;
                                            int itemCount = 0;
                                            if (k.categories != null) {
                                                for (GameData.KitCategory kitCat : k.categories.values()) {
                                                    itemCount += kitCat.items.size();
                                                }
                                            }
                                            String catNames = k.categories != null ? String.join(", ", k.categories.keySet()) : "";
                                            String lineMsg = "§e• " + entry.getKey() + " §7- " + catCount + " categories (" + catNames + "), " + itemCount + " items";
                                            source.m_288197_(() -> Component.m_237113_(lineMsg), false);
                                        }
                                        return 1;
                                    }))
                                // /cs gkit export [filename]
                                .then(Commands.m_82127_("export")
                                    .executes(ctx -> {
                                        // With no kits, export is refused with msg_179 and 0.
                                        // Otherwise every kit goes into one file, named all_gkits
                                        // by default.
                                        CommandSourceStack source = ctx.getSource();
                                        Map<String, GameData.GlobalKit> kitsMap = GameManager.getData().globalKits;
                                        if (kitsMap == null || kitsMap.isEmpty()) {
                                            source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_179"));
                                            return 0;
                                        }
                                        boolean ok = GKitExporter.exportAll("all_gkits", kitsMap);
                                        if (ok) {
                                            source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_180", kitsMap.size()), true);
                                            return 1;
                                        }
                                        source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_181"));
                                        return 0;
                                    })
                                    .then(Commands.m_82129_("filename", StringArgumentType.string())
                                        .executes(ctx -> {
                                            CommandSourceStack source = ctx.getSource();
                                            String fn = StringArgumentType.getString(ctx, "filename");
                                            Map<String, GameData.GlobalKit> kitsMap = GameManager.getData().globalKits;
                                            if (kitsMap == null || kitsMap.isEmpty()) {
                                                source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_182"));
                                                return 0;
                                            }
                                            boolean ok = GKitExporter.exportAll(fn, kitsMap);
                                            if (ok) {
                                                // The success message shows
                                                // GKitExporter.getFile(fn).getName() rather than the
                                                // typed name.
                                                source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_183", kitsMap.size(), GKitExporter.getFile(fn).getName()), true);
                                                return 1;
                                            }
                                            source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_184"));
                                            return 0;
                                        })))
                                // /cs gkit export_one <kit> [filename]
                                .then(Commands.m_82127_("export_one")
                                    .then(Commands.m_82129_("kit", StringArgumentType.string())
                                        .executes(ctx -> {
                                            CommandSourceStack source = ctx.getSource();
                                            String kitName = StringArgumentType.getString(ctx, "kit");
                                            GameData.GlobalKit kit = GameManager.getData().globalKits.get(kitName);
                                            if (kit == null) {
                                                source.m_81352_(Component.m_237110_("combat_zone.cmd.msg_185", kitName));
                                                return 0;
                                            }
                                            // With no filename argument the kit name is also used
                                            // as the file name.
                                            boolean ok = GKitExporter.exportSingle(kitName, kitName, kit);
                                            if (ok) {
                                                source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_186", kitName, kitName), true);
                                                return 1;
                                            }
                                            source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_187"));
                                            return 0;
                                        })
                                        .then(Commands.m_82129_("filename", StringArgumentType.string())
                                            .executes(ctx -> {
                                                CommandSourceStack source = ctx.getSource();
                                                String kitName = StringArgumentType.getString(ctx, "kit");
                                                String fn = StringArgumentType.getString(ctx, "filename");
                                                GameData.GlobalKit kit = GameManager.getData().globalKits.get(kitName);
                                                if (kit == null) {
                                                    source.m_81352_(Component.m_237110_("combat_zone.cmd.msg_188", kitName));
                                                    return 0;
                                                }
                                                boolean ok = GKitExporter.exportSingle(kitName, fn, kit);
                                                if (ok) {
                                                    source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_189", kitName, GKitExporter.getFile(fn).getName()), true);
                                                    return 1;
                                                }
                                                source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_190"));
                                                return 0;
                                            }))))
                                // /cs gkit import <filename>
                                .then(Commands.m_82127_("import")
                                    .then(Commands.m_82129_("filename", StringArgumentType.string())
                                        .executes(ctx -> {
                                            CommandSourceStack source = ctx.getSource();
                                            String fn = StringArgumentType.getString(ctx, "filename");
                                            // loadAndApply returns how many kits were imported. 0
                                            // or less counts as failure and gives msg_192.
                                            int imported = GKitExporter.loadAndApply(fn);
                                            if (imported > 0) {
                                                source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_191", imported, fn), true);
                                                return 1;
                                            }
                                            source.m_81352_(Component.m_237110_("combat_zone.cmd.msg_192", fn));
                                            return 0;
                                        })))
                        );

        // Operator screen
        csCommand.then(Commands.m_82127_("operator")
            .executes(ctx -> {
                // operator, skins and skinshop all send the same OpenOperatorScreenPacket to the
                // caller, with no permission gate.
                ServerPlayer p = ctx.getSource().m_81375_();
                PacketHandler.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> p),
                    new OpenOperatorScreenPacket()
                );
                return 1;
            })
        );

        // Aliases for the operator screen
        csCommand.then(Commands.m_82127_("skins")
            .executes(ctx -> {
                ServerPlayer p = ctx.getSource().m_81375_();
                PacketHandler.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> p),
                    new OpenOperatorScreenPacket()
                );
                return 1;
            })
        );

        csCommand.then(Commands.m_82127_("skinshop")
            .executes(ctx -> {
                ServerPlayer p = ctx.getSource().m_81375_();
                PacketHandler.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> p),
                    new OpenOperatorScreenPacket()
                );
                return 1;
            })
        );

        // Skin management (Admin Only)
        csCommand.then(Commands.m_82127_("skin").requires(source -> source.m_6761_(2))
            .then(Commands.m_82127_("setprice")
                .then(Commands.m_82129_("skinId", StringArgumentType.word())
                    .then(Commands.m_82129_("price", IntegerArgumentType.integer(0))
                        .executes(ctx -> {
                            // setprice and price are two spellings with the same call; only the
                            // message key differs.
                            String id = StringArgumentType.getString(ctx, "skinId");
                            int price = IntegerArgumentType.getInteger(ctx, "price");
                            SkinManager.setSkinPrice(id, price);
                            ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_193", id, price), true);
                            return 1;
                        }))))
            .then(Commands.m_82127_("price")
                .then(Commands.m_82129_("skinId", StringArgumentType.word())
                    .then(Commands.m_82129_("price", IntegerArgumentType.integer(0))
                        .executes(ctx -> {
                            String id = StringArgumentType.getString(ctx, "skinId");
                            int price = IntegerArgumentType.getInteger(ctx, "price");
                            SkinManager.setSkinPrice(id, price);
                            ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_194", id, price), true);
                            return 1;
                        }))))
            .then(Commands.m_82127_("delete")
                .then(Commands.m_82129_("skinId", StringArgumentType.word())
                    .executes(ctx -> {
                        // deleteSkin is called without checking the id first; msg_195 and result 1
                        // follow in all cases.
                        String id = StringArgumentType.getString(ctx, "skinId");
                        SkinManager.deleteSkin(id);
                        ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_195", id), true);
                        return 1;
                    })))
            .then(Commands.m_82127_("reload")
                .executes(ctx -> {
                    // scanAndReloadSkins returns how many skins were added, and msg_196 shows that
                    // count.
                    int added = SkinManager.scanAndReloadSkins();
                    ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_196", added), true);
                    return 1;
                }))
            .then(Commands.m_82127_("add")
                .then(Commands.m_82129_("skinId", StringArgumentType.word())
                    .then(Commands.m_82129_("displayName", StringArgumentType.string())
                        .then(Commands.m_82129_("price", IntegerArgumentType.integer(0))
                            .executes(ctx -> {
                                // Without the model argument the skin uses the model default. The
                                // longer form passes the typed model instead.
                                String id = StringArgumentType.getString(ctx, "skinId");
                                String name = StringArgumentType.getString(ctx, "displayName");
                                int price = IntegerArgumentType.getInteger(ctx, "price");
                                SkinManager.addOrUpdateSkin(id, name, price, "default");
                                ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_197", name, id, price), true);
                                return 1;
                            })
                            .then(Commands.m_82129_("model", StringArgumentType.word())
                                .suggests((c, b) -> { b.suggest("default"); b.suggest("slim"); return b.buildFuture(); })
                                .executes(ctx -> {
                                    // The suggestions offer default and slim, but any single word
                                    // is accepted and stored.
                                    String id = StringArgumentType.getString(ctx, "skinId");
                                    String name = StringArgumentType.getString(ctx, "displayName");
                                    int price = IntegerArgumentType.getInteger(ctx, "price");
                                    String model = StringArgumentType.getString(ctx, "model");
                                    SkinManager.addOrUpdateSkin(id, name, price, model);
                                    ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_198", name, id, model, price), true);
                                    return 1;
                                })
                            )))))
            .then(Commands.m_82127_("list")
                .executes(ctx -> {
                    // One line per skin, with display name, id, price and model type, in the order
                    // getAllSkins returns them.
                    CommandSourceStack src = ctx.getSource();
                    src.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_199"), false);
                    for (OperatorSkin s : SkinManager.getAllSkins()) {
                        src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_200", s.getDisplayName(), s.getId(), s.getPrice(), s.getModelType()), false);
                    }
                    return 1;
                }))
        );

        // Coins Commands (Admin Only)
        csCommand.then(Commands.m_82127_("coins").requires(source -> source.m_6761_(2))
            .then(Commands.m_82127_("give")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            // give requires an amount of at least 1. Storage and syncing happen
                            // inside addCoins.
                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                            int amount = IntegerArgumentType.getInteger(ctx, "amount");
                            SkinManager.addCoins(target, amount);
                            ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_201", amount, target.m_7755_().getString()), true);
                            return 1;
                        }))))
            .then(Commands.m_82127_("set")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0))
                        .executes(ctx -> {
                            // set accepts 0 and writes the stats record directly instead of going
                            // through SkinManager.
                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                            int amount = IntegerArgumentType.getInteger(ctx, "amount");
                            // Stats are keyed by the string form of target.m_20148_(). A missing
                            // record is created, so coins can be set for a player with no stats
                            // yet.
                            StatsData.PlayerStats ps = CombatZoneMod.stats.playerStats.computeIfAbsent(target.m_20148_().toString(), k -> new StatsData.PlayerStats());
                            ps.coins = amount;
                            CombatZoneMod.stats.save();
                            // The new coin count is sent to the target only; no other player
                            // receives a packet.
                            PacketHandler.INSTANCE.send(
                                PacketDistributor.PLAYER.with(() -> target),
                                new CoinsSyncPacket(ps.coins)
                            );
                            ctx.getSource().m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_202", target.m_7755_().getString(), amount), true);
                            return 1;
                        }))))
        );

        // Party Commands
        LiteralArgumentBuilder<CommandSourceStack> partyBase = Commands.m_82127_("party")
            .executes(ctx -> {
                // The bare party command opens the party menu for the caller.
                ServerPlayer p = ctx.getSource().m_81375_();
                PartyManager.sendPartyMenu(p);
                return 1;
            })
            .then(Commands.m_82127_("accept")
                .then(Commands.m_82129_("leader", StringArgumentType.string())
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().m_81375_();
                        String leader = StringArgumentType.getString(ctx, "leader");
                        // The leader is passed as the typed string, and acceptInvite resolves it.
                        PartyManager.acceptInvite(p, leader);
                        return 1;
                    })))
            .then(Commands.m_82127_("leave")
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().m_81375_();
                    PartyManager.leaveParty(p);
                    return 1;
                }))
            .then(Commands.m_82127_("disband")
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().m_81375_();
                    PartyManager.disbandParty(p);
                    return 1;
                }));

        // then builds a node from partyBase at this point. The standalone registration below
        // builds another node from the same builder, so /party and /combatzone party are separate
        // nodes that share the same lambdas.
        csCommand.then(partyBase);
        
        // Also register a standalone /party
        dispatcher.register(partyBase);
        // Register the full command tree
        dispatcher.register(csCommand);

        // Register Aliases
        dispatcher.register(Commands.m_82127_("cz").redirect(csCommand.build()));
        // Each alias redirects to a node freshly built from csCommand after all children were
        // attached, so input after cz or cs is parsed against the same subcommands.
        dispatcher.register(Commands.m_82127_("cs").redirect(csCommand.build()));

    }

    /**
     * Resolves a map config by trying the exact key, then a case-insensitive key, then arenas. It
     * sends its own error messages to source, so callers only test for null; a null source
     * suppresses the messages.
     */
    public static GameData.MapConfig findExistingMapConfig(String name, CommandSourceStack source) {
        if (name == null || name.trim().isEmpty()) {
            if (source != null) {
                source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_203"));
            }
            return null;
        }

        // The exact lookup comes first, so a correctly cased name never reaches the scans below.
        GameData.MapConfig mc = GameManager.getData().maps.get(name);
        if (mc != null) {
            return mc;
        }

        // Case-insensitive scan of the map keys. If two keys differ only in case, the first in
        // iteration order wins.
        for (Map.Entry<String, GameData.MapConfig> entry : GameManager.getData().maps.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }

        // Arena fallback: an arena whose key or map name matches creates and stores a config on
        // demand through computeIfAbsent. No save happens here, so the new config persists only if
        // the caller saves.
        for (GameData.ArenaData ad : GameManager.getData().arenas.values()) {
            if (ad.name.equalsIgnoreCase(name))
                return GameManager.getData().maps.computeIfAbsent(ad.name, k -> new GameData.MapConfig(ad.name));
            // Example: with only arena harbor_TDM on map harbor, input HARBOR misses both map
            // lookups and creates maps[harbor], while input harbor_tdm creates maps[harbor_TDM],
            // keyed by the arena name.
            if (ad.mapName.equalsIgnoreCase(name))
                return GameManager.getData().maps.computeIfAbsent(ad.mapName, k -> new GameData.MapConfig(ad.mapName));
        }

        // Nothing matched: msg_204 with the typed name, and null.
        if (source != null) {
            source.m_81352_(Component.m_237110_("combat_zone.cmd.msg_204", name));
        }
        return null;
    }

    /**
     * Reached from armsrace weapons and armsrace weapons <name>. Brigadier prefers a literal child
     * for the same word, so a category named add, clear or list cannot be given here. Prior tiers
     * are dropped and replaced by a single tier.
     */
    private static int saveArmsRaceWeaponsGlobal(CommandSourceStack src, String optionalName) {
        try {
            ServerPlayer p = src.m_81375_();
            List<String> items = getChestItems(p);
            // null means no container was found (msg_205); an empty list means an empty container
            // (msg_206). Both return before anything is changed.
            if (items == null) {
                src.m_81352_(Component.m_237115_("combat_zone.cmd.msg_205"));
                return 0;
            }
            if (items.isEmpty()) {
                src.m_81352_(Component.m_237115_("combat_zone.cmd.msg_206"));
                return 0;
            }

            // The global list is cleared and receives one copy, so globalArmsRaceWeaponPools ends
            // with size 1.
            GameManager.getData().globalArmsRaceWeaponPools.clear();
            GameManager.getData().globalArmsRaceWeaponPools.add(new ArrayList<>(items));

            int updatedArenas = 0;
            // The mode is compared ignoring case. Each ARMS_RACE arena gets its own copy, and its
            // earlier tiers are cleared.
            for (GameData.ArenaData ad : GameManager.getData().arenas.values()) {
                if ("ARMS_RACE".equalsIgnoreCase(ad.mode)) {
                    ad.armsRaceWeaponPools.clear();
                    ad.armsRaceWeaponPools.add(new ArrayList<>(items));
                    updatedArenas++;
                }
            }
            // optionalName only selects one extra category to update. The global list and the
            // arenas are replaced whether or not a name is given, and an unknown category name is
            // ignored without a message.
            if (optionalName != null && !optionalName.isEmpty()) {
                GameData.MapPoolCategory cat = GameManager.getData().poolCategories.get(optionalName);
                if (cat != null) {
                    cat.armsRaceWeaponPools.clear();
                    cat.armsRaceWeaponPools.add(new ArrayList<>(items));
                }
            }
            GameManager.getData().save();

            // count is the number of ARMS_RACE arenas updated; msg_207 reports it together with
            // the item count.
            final int count = updatedArenas;
            src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_207", count, items.size()),
                    true);

            // Lists the new tier's weapons, numbered from 1, with display names decoded again from
            // the stored NBT strings.
            for (int i = 0; i < items.size(); i++) {
                final int num = i + 1;
                ItemStack st = GameData.nbtToStack(items.get(i));
                final String wName = st.m_41786_().getString();
                src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_208", num, wName),
                        false);
            }
            return 1;
        } catch (Exception e) {
            src.m_81352_(Component.m_237110_("combat_zone.cmd.msg_209", e.getMessage()));
            return 0;
        }
    }

    /**
     * The armor version of saveArmsRaceWeaponsGlobal: a flat list rather than tiers, replaced
     * globally, on every ARMS_RACE arena and on the named category when it exists. Because of the
     * armor clear literal, a category named clear cannot be given here.
     */
    private static int saveArmsRaceArmorGlobal(CommandSourceStack src, String optionalName) {
        try {
            ServerPlayer p = src.m_81375_();
            List<String> items = getChestItems(p);
            if (items == null) {
                src.m_81352_(Component.m_237115_("combat_zone.cmd.msg_210"));
                return 0;
            }
            if (items.isEmpty()) {
                src.m_81352_(Component.m_237115_("combat_zone.cmd.msg_211"));
                return 0;
            }

            GameManager.getData().globalArmsRaceArmor.clear();
            // addAll keeps the container's slot order.
            GameManager.getData().globalArmsRaceArmor.addAll(items);

            int updatedArenas = 0;
            for (GameData.ArenaData ad : GameManager.getData().arenas.values()) {
                if ("ARMS_RACE".equalsIgnoreCase(ad.mode)) {
                    ad.armsRaceArmor.clear();
                    ad.armsRaceArmor.addAll(items);
                    updatedArenas++;
                }
            }
            if (optionalName != null && !optionalName.isEmpty()) {
                GameData.MapPoolCategory cat = GameManager.getData().poolCategories.get(optionalName);
                if (cat != null) {
                    cat.armsRaceArmor.clear();
                    cat.armsRaceArmor.addAll(items);
                }
            }
            GameManager.getData().save();

            final int count = updatedArenas;
            // msg_212 takes the item count first and the arena count second, the reverse of the
            // argument order of msg_207.
            src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_212", items.size(), count),
                    true);
            return 1;
        } catch (Exception e) {
            src.m_81352_(Component.m_237110_("combat_zone.cmd.msg_213", e.getMessage()));
            return 0;
        }
    }

    /**
     * Appends one more weapon tier instead of replacing. With a name it targets one arena found by
     * getArmsRaceArena, or else one category. Without a name it appends to the global list and to
     * every ARMS_RACE arena.
     */
    private static int addArmsRaceWeaponPool(CommandSourceStack src, String optionalName) {
        try {
            ServerPlayer p = src.m_81375_();
            List<String> items = getChestItems(p);
            if (items == null) {
                src.m_81352_(Component.m_237115_("combat_zone.cmd.msg_214"));
                return 0;
            }
            if (items.isEmpty()) {
                src.m_81352_(Component.m_237115_("combat_zone.cmd.msg_215"));
                return 0;
            }

            if (optionalName != null && !optionalName.isEmpty()) {
                // The arena is tried before the category, so a name that resolves to both updates
                // only the arena.
                GameData.ArenaData ad = getArmsRaceArena(optionalName);
                if (ad != null) {
                    if (ad.armsRaceWeaponPools == null)
                        ad.armsRaceWeaponPools = new ArrayList<>();
                    ad.armsRaceWeaponPools.add(new ArrayList<>(items));
                    // poolNum is the new tier count, which is also the number of the tier just
                    // added: an arena that had 2 tiers reports 3.
                    final int poolNum = ad.armsRaceWeaponPools.size();
                    GameManager.getData().save();
                    src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_216", poolNum, items.size(), ad.name, poolNum),
                            true);
                    return 1;
                }

                GameData.MapPoolCategory cat = GameManager.getData().poolCategories.get(optionalName);
                if (cat != null) {
                    if (cat.armsRaceWeaponPools == null) {
                        cat.armsRaceWeaponPools = new ArrayList<>();
                    }
                    cat.armsRaceWeaponPools.add(new ArrayList<>(items));
                    final int poolNum = cat.armsRaceWeaponPools.size();
                    GameManager.getData().save();
                    src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_217", poolNum, items.size(), optionalName, poolNum),
                            true);
                    return 1;
                }
                // Neither an arena nor a category: msg_218 with the name, result 0, nothing saved.
                src.m_81352_(Component.m_237110_("combat_zone.cmd.msg_218", optionalName));
                return 0;
            } else {
                if (GameManager.getData().globalArmsRaceWeaponPools == null) {
                    GameManager.getData().globalArmsRaceWeaponPools = new ArrayList<>();
                }
                // Global and per-arena tier numbers are counted separately. An arena that had 1
                // tier gets tier 2 even when the global list now has 4.
                GameManager.getData().globalArmsRaceWeaponPools.add(new ArrayList<>(items));
                final int poolNum = GameManager.getData().globalArmsRaceWeaponPools.size();

                int updatedArenas = 0;
                for (GameData.ArenaData ad : GameManager.getData().arenas.values()) {
                    if ("ARMS_RACE".equalsIgnoreCase(ad.mode)) {
                        if (ad.armsRaceWeaponPools == null)
                            ad.armsRaceWeaponPools = new ArrayList<>();
                        ad.armsRaceWeaponPools.add(new ArrayList<>(items));
                        updatedArenas++;
                    }
                }
                GameManager.getData().save();
                final int count = updatedArenas;
                // The message reports the global tier number and how many arenas received the
                // tier.
                src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_219", poolNum, items.size(), count, poolNum),
                        true);
                return 1;

            }
        } catch (Exception e) {
            // Exceptions are caught as in the save helpers and reported with their message.
            src.m_81352_(Component.m_237110_("combat_zone.cmd.msg_220", e.getMessage()));
            return 0;
        }
    }

    /**
     * Clears weapon tiers: with a name, those of one arena or else of one category; without a
     * name, those of everything.
     */
    private static int clearArmsRaceWeapons(CommandSourceStack src, String optionalName) {
        if (optionalName != null && !optionalName.isEmpty()) {
            // getArmsRaceArena tries the exact key, then name_ARMS_RACE, then a scan by map name.
            // So clear harbor empties harbor_ARMS_RACE when no arena is keyed harbor.
            GameData.ArenaData ad = getArmsRaceArena(optionalName);
            if (ad != null) {
                ad.armsRaceWeaponPools.clear();
                GameManager.getData().save();
                src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_221", ad.name), true);
                return 1;
            }

            GameData.MapPoolCategory cat = GameManager.getData().poolCategories.get(optionalName);
            if (cat != null) {
                cat.armsRaceWeaponPools.clear();
                GameManager.getData().save();
                src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_222", optionalName), true);
                return 1;
            }

            src.m_81352_(Component.m_237110_("combat_zone.cmd.msg_223", optionalName));
            return 0;
        } else {
            // The form without a name clears the global tiers, the tiers of every ARMS_RACE arena
            // and those of every category, then saves once.
            GameManager.getData().globalArmsRaceWeaponPools.clear();
            for (GameData.ArenaData ad : GameManager.getData().arenas.values()) {
                if ("ARMS_RACE".equalsIgnoreCase(ad.mode))
                    ad.armsRaceWeaponPools.clear();
            }
            for (GameData.MapPoolCategory cat : GameManager.getData().poolCategories.values()) {
                cat.armsRaceWeaponPools.clear();
            }
            GameManager.getData().save();
            src.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_224"), true);
            return 1;

        }
    }

    /**
     * Resolves the name like clearArmsRaceWeapons, arena before category, and clears only that
     * armor list.
     */
    private static int clearArmsRaceArmorNamed(CommandSourceStack src, String name) {
        // getArmsRaceArena returns an arena of any mode when the name is an exact arena key, so
        // armor clear harbor_TDM empties that arena's armsRaceArmor.
        GameData.ArenaData ad = getArmsRaceArena(name);
        if (ad != null) {
            ad.armsRaceArmor.clear();
            GameManager.getData().save();
            src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.armsrace.armor_cleared_arena", ad.name), true);
            return 1;
        }
        GameData.MapPoolCategory cat = GameManager.getData().poolCategories.get(name);
        if (cat != null) {
            cat.armsRaceArmor.clear();
            GameManager.getData().save();
            src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.armsrace.armor_cleared_category", name), true);
            return 1;
        }
        src.m_81352_(Component.m_237110_("combat_zone.cmd.armsrace.armor_not_found", name));
        return 0;
    }

    /**
     * Always wipes armor everywhere. The per-name form is clearArmsRaceArmorNamed.
     */
    private static int clearArmsRaceArmorGlobal(CommandSourceStack src) {
        // Clears the global armor list, the armor of every ARMS_RACE arena and the armor of every
        // category, then saves once.
        GameManager.getData().globalArmsRaceArmor.clear();
        for (GameData.ArenaData ad : GameManager.getData().arenas.values()) {
            if ("ARMS_RACE".equalsIgnoreCase(ad.mode))
                ad.armsRaceArmor.clear();
        }
        for (GameData.MapPoolCategory cat : GameManager.getData().poolCategories.values()) {
            cat.armsRaceArmor.clear();
        }
        GameManager.getData().save();
        src.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_225"), true);
        return 1;

    }

    /**
     * The lookup order differs from add and clear: a category is used first, but only if it
     * already has tiers; otherwise the name is tried as an arena. An unknown name falls back to
     * the global tiers under the label Global.
     */
    private static int listArmsRaceWeapons(CommandSourceStack src, String optionalName) {
        List<List<String>> pools = GameManager.getData().globalArmsRaceWeaponPools;
        String displayName = "Global";
        if (optionalName != null && !optionalName.isEmpty()) {
            GameData.MapPoolCategory cat = GameManager.getData().poolCategories.get(optionalName);
            if (cat != null && !cat.armsRaceWeaponPools.isEmpty()) {
                pools = cat.armsRaceWeaponPools;
                displayName = "Category '" + optionalName + "'";
            } else {
                GameData.ArenaData ad = getArmsRaceArena(optionalName);
                if (ad != null) {
                    // For an arena, the tiers come from GameManager.getAllArmsRaceWeaponPools
                    // rather than from the arena's own field, so the listing shows what that
                    // method returns for the arena.
                    pools = GameManager.getAllArmsRaceWeaponPools(ad);
                    displayName = "Arena '" + ad.name + "'";
                }
            }
        }
        final String dName = displayName;
        final List<List<String>> fPools = pools;
        src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_226", dName), false);
        src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_227", fPools.size()),
                false);
        // Each tier prints a header with its number, counted from 1, and its size, then its
        // weapons numbered from 1 by display name.
        for (int pi = 0; pi < fPools.size(); pi++) {
            List<String> pool = fPools.get(pi);
            final int pNum = pi + 1;
            src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_228", pNum, pool.size()),
                    false);
            for (int wi = 0; wi < pool.size(); wi++) {
                final int wNum = wi + 1;
                ItemStack st = GameData.nbtToStack(pool.get(wi));
                final String wName = st.m_41786_().getString();
                src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_229", wNum, wName),
                        false);
            }
        }
        // An empty tier list gets msg_230 after the count line.
        if (fPools.isEmpty()) {
            src.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_230"), false);

        }
        return 1;

    }

    /**
     * Only arenas are looked up here, not categories. An unknown name shows the global tiers and
     * armor under the label Global Pool.
     */
    private static int showArmsRaceInfo(CommandSourceStack src, String optionalName) {
        List<List<String>> pools = GameManager.getData().globalArmsRaceWeaponPools;
        List<String> armors = GameManager.getData().globalArmsRaceArmor;
        String arenaDisplay = "Global Pool";
        if (optionalName != null && !optionalName.isEmpty()) {
            GameData.ArenaData ad = getArmsRaceArena(optionalName);
            if (ad != null) {
                arenaDisplay = "Arena " + ad.name;
                // The arena's tiers and armor come from GameManager's getters rather than directly
                // from the arena's fields.
                pools = GameManager.getAllArmsRaceWeaponPools(ad);
                armors = GameManager.getArmsRaceArmor(ad);
            }
        }

        final String aDisp = arenaDisplay;
        final List<List<String>> fPools = pools;
        final List<String> fArmors = armors;
        src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_231", aDisp), false);
        src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_232", fPools.size()),
                false);
        for (int pi = 0; pi < fPools.size(); pi++) {
            List<String> pool = fPools.get(pi);
            final int pNum = pi + 1;
            src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_233", pNum, pool.size()),
                    false);
            for (int wi = 0; wi < pool.size(); wi++) {
                final int wNum = wi + 1;
                ItemStack st = GameData.nbtToStack(pool.get(wi));
                src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_234", wNum, st.m_41786_().getString()),
                        false);
            }
        }
        // The armor section is shown whether or not any tiers exist.
        if (fPools.isEmpty())
            src.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_235"), false);
        src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_236", fArmors.size()),
                false);
        for (String an : fArmors) {
            ItemStack st = GameData.nbtToStack(an);
            src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_237", st.m_41786_().getString()),
                    false);
        }
        return 1;

    }

    /**
     * Returns the config stored under the exact name, creating and storing one if absent. It does
     * not save; that is left to the caller, as create does right after.
     */
    private static GameData.MapConfig getOrCreateMap(String name) {
        GameData.MapConfig mc = GameManager.getData().maps.get(name);
        if (mc == null) {
            mc = new GameData.MapConfig(name);
            GameManager.getData().maps.put(name, mc);
        }
        return mc;
    }

    // --- MODUS-LIMITS ---
    private static int setModeLimit(String mode, int limit, CommandSourceStack source) {
        // The mode key is stored as passed; the callers pass TDM, DM, GUNGAME or ARMS_RACE. An
        // existing limit for that mode is overwritten.
        GameManager.getData().modeKillLimits.put(mode, limit);
        GameManager.getData().save();
        source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_238", mode, limit), true);
        return 1;
    }

    // --- RESOURCE CHEST HELFER ---
    private static BlockEntity getChestBlockEntity(ServerPlayer player) {
        // 1. Versuch: Block unter den Füßen
        BlockPos below = player.m_20183_().m_7495_();
        // The first probe is the block below p.m_20183_(). A block entity counts only if it offers
        // the item-handler capability, so block entities without that capability are passed over.
        BlockEntity beBelow = player.m_9236_().m_7702_(below);
        if (beBelow != null && beBelow.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent()) return beBelow;

        // 2. Versuch: Block auf Kniehöhe/Körperhöhe
        BlockPos feet = player.m_20183_();
        BlockEntity beFeet = player.m_9236_().m_7702_(feet);
        // The second probe is the block at p.m_20183_() itself, with the same capability test.
        if (beFeet != null && beFeet.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent()) return beFeet;

        // 3. Versuch: Blickrichtung Raycast
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(
                player.m_146892_(),
                player.m_146892_().m_82549_(player.m_20252_(1.0F).m_82490_(5.0D)),
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
        // hit.m_82425_() is read without checking the hit type, so whatever position the trace
        // returns is probed; only a block entity with the capability is accepted.
        BlockPos pos = hit.m_82425_();
        BlockEntity beLook = player.m_9236_().m_7702_(pos);
        if (beLook != null && beLook.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent()) return beLook;

        // null when none of the three positions holds a container; getChestItems then returns null
        // too.
        return null;
    }

    /**
     * A typed mode as arena keys hold it: upper-cased, with ARMSRACE and ARMS-RACE written as
     * ARMS_RACE. Create, delete and lobby all build the key this way.
     */
    private static String modeKey(String typed) {
        // Example: armsrace and Arms-Race both become ARMS_RACE, tdm becomes TDM, and arms_race is
        // already ARMS_RACE after upper-casing.
        String mode = typed.toUpperCase();
        return "ARMSRACE".equals(mode) || "ARMS-RACE".equals(mode) ? "ARMS_RACE" : mode;
    }

    // Hilfsmethode, die nach dem richtigen ArmsRace Arena-Eintrag sucht
    private static GameData.ArenaData getArmsRaceArena(String name) {
        // An exact key returns the arena it names, whatever its mode.
        GameData.ArenaData arena = GameManager.getData().arenas.get(name);
        if (arena != null) return arena;
        // The second try appends the ARMS_RACE suffix that create uses, so the bare map name
        // harbor finds harbor_ARMS_RACE.
        arena = GameManager.getData().arenas.get(name + "_ARMS_RACE");
        if (arena != null) return arena;

        // Letzter Fallback: Suche in der gesamten Liste nach passendem Mapnamen und Modus
        for (GameData.ArenaData existing : GameManager.getData().arenas.values()) {
            // The last try matches the map name ignoring case and requires the mode ARMS_RACE,
            // also ignoring case. The first match in iteration order is returned.
            if (existing.mapName.equalsIgnoreCase(name) && (existing.mode != null && "ARMS_RACE".equalsIgnoreCase(existing.mode))) {
                return existing;
            }
        }
        return null;
    }

    /**
     * Returns null when no container is found and a list, possibly empty, otherwise. Callers can
     * thus tell "no container" from "empty container" and send different messages.
     */
    private static List<String> getChestItems(ServerPlayer player) {
        BlockEntity be = getChestBlockEntity(player);
        if (be != null) {
            LazyOptional<IItemHandler> cap = be.getCapability(ForgeCapabilities.ITEM_HANDLER);
            if (cap.isPresent()) {
                List<String> list = new ArrayList<>();
                // orElseThrow cannot throw here, because isPresent was checked just before.
                IItemHandler handler = cap.orElseThrow(NullPointerException::new);
                // Walks every slot the handler reports and skips empty stacks, so the list is
                // packed in slot order with no gaps.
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
     * Same search as getChestItems, but each item keeps its slot number in a LinkedHashMap: items
     * in slots 0 and 5 give keys 0 and 5, in that order.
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
        // The whole body, including the player lookup, is inside try, so any exception ends with
        // msg_241 and 0.
        try {
            ServerPlayer player = source.m_81375_();
            ItemStack hand = player.m_21205_();
            // An empty hand or an item that is not a spawn egg gives msg_240.
            if (hand.m_41619_() || !(hand.m_41720_() instanceof SpawnEggItem)) {
                source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_240"));
                return 0;
            }
            SpawnEggItem egg = (SpawnEggItem) hand.m_41720_();
            EntityType<?> type = egg.m_43228_(hand.m_41783_());
            String entityId = ForgeRegistries.ENTITY_TYPES.getKey(type).toString();

            // The map is checked after the egg; a missing map is reported by
            // findExistingMapConfig, and the result is 0.
            GameData.MapConfig mapConfig = findExistingMapConfig(map, source);
            if (mapConfig == null) return 0;

            // The enemy id is listed once, but its minimum wave is overwritten each time.
            // Registering a zombie egg for wave 3 and then for wave 5 leaves one entry with wave
            // 5.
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

    /**
     * Finds the first entity in front of the caller within 5 blocks and reports its type id, the
     * value of m_21233_() and the value of attribute Attributes.f_22281_.
     */
    private static int inspectVDEnemy(CommandSourceStack source) {
        try {
            ServerPlayer player = source.m_81375_();
            Entity target = null;
            double range = 5.0D;
            Vec3 eyePos = player.m_146892_();
            Vec3 viewVec = player.m_20252_(1.0F);
            Vec3 reachVec = eyePos.m_82549_(viewVec.m_82490_(range));

            // Candidates come from the caller's box, stretched 5 blocks along the view vector and
            // grown by 1. The player is passed as the first argument of m_45933_.
            for (Entity e : player.m_9236_().m_45933_(player, player.m_20191_().m_82369_(viewVec.m_82490_(range)).m_82400_(1.0D))) {
                // Each candidate's box, grown by 0.3, must intersect the segment from m_146892_()
                // to the reach point. The first match in list order wins, which need not be the
                // nearest.
                if (e.m_20191_().m_82400_(0.3D).m_82371_(eyePos, reachVec).isPresent()) {
                    target = e; break;
                }
            }
            // No entity intersected the segment: msg_242 and 0.
            if (target == null) {
                source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_242"));
                return 0;
            }

            String id = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_()).toString();
            // Entities that are not LivingEntity report 0. dmg is read only when m_21051_ returns
            // non-null for Attributes.f_22281_; otherwise it is 0.
            float hp = (target instanceof LivingEntity) ? ((LivingEntity) target).m_21233_() : 0f;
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
        // An unknown category or an empty list gives msg_245 and 0.
        List<String> lines = HELP_PAGES.get(category);
        if (lines == null || lines.isEmpty()) {
            source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_245"));
            return 0;
        }

        int pageSize = 10;
        // Pages hold 10 keys. Example: setup_map has 18 keys, so maxP = ceil(18/10) = 2. A request
        // for page 5 is clamped to 2, start = 10 and end = min(20, 18) = 18, which shows 8 lines.
        int maxP = (int) Math.ceil((double) lines.size() / pageSize);
        int pNum = page;
        // Clamping to maxP first and then to 1 keeps pNum inside 1..maxP for any input, including
        // 0 or negative pages from direct callers.
        if (pNum > maxP) pNum = maxP;
        if (pNum < 1) pNum = 1;
        int finalPage = pNum;
        int finalMax = maxP;

        // Header mit Kategorie und Seitenzahl
        source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_246", category.toUpperCase().replace("_", " "), finalPage, finalMax), false);

        int start = (finalPage - 1) * pageSize;
        int end = Math.min(start + pageSize, lines.size());

        for (int i = start; i < end; i++) {
            String line = lines.get(i);
            // Each key is sent as its own message rather than joined into one.
            source.m_288197_(() -> Component.m_237115_(line), false);
        }

        // The footer starts with seven spaces of padding; a back arrow, the page counter and a
        // forward arrow are appended in that order.
        MutableComponent footer = Component.m_237113_("       ");

        // The back arrow is clickable only after page 1; on page 1 it is grey and has no click
        // action.
        if (finalPage > 1) {
            // The click runs /combatzone help_<category> <page-1>, one of the nodes built from
            // HELP_PAGES, so paging works even when the first page was opened through a help
            // literal.
            footer.m_7220_(Component.m_237113_("[<] ")
                    .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.YELLOW).m_131136_(true)
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/combatzone help_" + category + " " + (finalPage - 1)))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237115_("combat_zone.cmd.msg_247")))));
        } else {
            footer.m_7220_(Component.m_237113_("[<] ").m_130940_(ChatFormatting.GRAY));
        }

        // Seitenzahl im Footer
        footer.m_7220_(Component.m_237110_("combat_zone.cmd.msg_248", finalPage, finalMax).m_130940_(ChatFormatting.WHITE));

        // The forward arrow is clickable only while finalPage < finalMax and runs help_<category>
        // <page+1>; on the last page it is grey. A category with one page shows both arrows grey.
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
        // m_81375_ is called inside try, so a failure there gives msg_250 and 0.
        ServerPlayer player;
        try { player = source.m_81375_(); } catch (Exception e) { source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_250")); return 0; }

        // getOrDefault gives a fresh ShootingRangeData for a new number, and the put below stores
        // it. Setting pos1 for range 3 creates range 3 with only that corner.
        GameData.ShootingRangeData data = GameManager.getData().shootingRanges.getOrDefault(nr, new GameData.ShootingRangeData());
        // corner 1 sets pos1 and any other value sets pos2; the callers pass only 1 or 2.
        if (corner == 1) data.pos1 = player.m_20183_(); else data.pos2 = player.m_20183_();

        GameManager.getData().shootingRanges.put(nr, data);
        GameManager.getData().save();
        source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_251", nr, corner, player.m_20183_()), true);
        return 1;
    }

    /**
     * Removes the numbered range and all its data. An unknown number gives msg_253 and 0.
     */
    private static int clearShootingRange(CommandSourceStack source, int nr) {
        if (GameManager.getData().shootingRanges.containsKey(nr)) {
            GameManager.getData().shootingRanges.remove(nr);
            GameManager.getData().save();
            source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_252", nr), true);
            return 1;
        }
        source.m_81352_(Component.m_237110_("combat_zone.cmd.msg_253", nr)); return 0;
    }

    /**
     * Registers the block the caller looks at as the range's chest; the bare shootingrange <nr>
     * form also ends here. Like the corner command, it creates the range entry when the number is
     * new.
     */
    private static int registerShootingRangeChest(CommandSourceStack source, int nr) {
        ServerPlayer player;
        try { player = source.m_81375_(); } catch (Exception e) { source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_254")); return 0; }

        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(
                player.m_146892_(),
                player.m_146892_().m_82549_(player.m_20252_(1.0F).m_82490_(5.0D)),
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));

        // Any block type is accepted, because only the hit type is checked. A miss gives msg_256
        // and 0.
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

    /**
     * Stores the caller's other inventory items as extras for the held item, inside one existing
     * range.
     */
    private static int saveShootingRangeExtras(CommandSourceStack source, int nr) {
        ServerPlayer player;
        try { player = source.m_81375_(); } catch (Exception e) { source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_257")); return 0; }

        ItemStack hand = player.m_21205_();
        if (hand.m_41619_()) { source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_258")); return 0; }

        // Unlike the corner and chest commands, this one requires the range to exist already
        // (msg_259).
        GameData.ShootingRangeData data = GameManager.getData().shootingRanges.get(nr);
        if (data == null) { source.m_81352_(Component.m_237110_("combat_zone.cmd.msg_259", nr)); return 0; }

        List<String> items = new ArrayList<>();
        // Example: with handSlot 0 and stacks in slots 0, 4 and 9, only slots 4 and 9 are saved,
        // giving two entries.
        int handSlot = player.m_150109_().f_35977_;

        // alle Inventar-Slots außer dem gewählten Hotbar-Slot
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (i != handSlot) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (!stack.m_41619_()) items.add(GameData.stackToNbt(stack));
            }
        }

        // Extras are keyed by item type, not by the exact stack, so two held items of the same
        // type share one entry, for example examplemod:rifle, and saving again replaces that list.
        String key = ForgeRegistries.ITEMS.getKey(hand.m_41720_()).toString();
        data.weaponExtras.put(key, items);
        GameManager.getData().save();

        // msg_260 gets the number of saved extras, the held item's display name and the range
        // number.
        source.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_260", items.size(), hand.m_41786_().getString(), nr), true);
        return 1;
    }
}
