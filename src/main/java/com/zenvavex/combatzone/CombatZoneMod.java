/*
 * Mod entry point: the constructor loads config, game data, stats and achievements, starts the
 * skin and voice-pack managers, registers items and a common-setup listener on the mod bus, and
 * subscribes itself and several game handlers to the Forge event bus. The static data and stats
 * fields hold what the loaders return, and the login handler here reads stats from them. Common
 * setup registers network packets and makes sure the music and thumbnail config folders exist. On
 * login the mod pushes skins, voice pack, ranks and disabled keybinds to players, gives operators
 * an admin item, and restores party state.
 */
package com.zenvavex.combatzone;

import com.zenvavex.combatzone.commands.CodCommand;
import com.zenvavex.combatzone.game.ArenaPackExporter;
import com.zenvavex.combatzone.game.GameData;
import com.zenvavex.combatzone.game.GameManager;
import com.zenvavex.combatzone.game.SignHandler;
import com.zenvavex.combatzone.game.SkinManager;
import com.zenvavex.combatzone.game.StatsData;
import com.zenvavex.combatzone.game.VoicePackManager;
import com.zenvavex.combatzone.item.ModItems;
import com.zenvavex.combatzone.network.PacketHandler;

import java.io.File;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod(CombatZoneMod.MODID)
public class CombatZoneMod {
    public static final String MODID = "combat_zone";
    
    /**
     * Set once in the constructor from GameData.load(); public and static so other code can reach
     * the shared game state without an instance.
     */
    public static GameData data;
    /**
     * Player statistics keyed by UUID string, as onPlayerJoin looks them up; onPlayerJoin allows
     * this to be null and checks for it.
     */
    public static StatsData stats;

    /**
     * Registered when the class is initialised, each as a boolean rule in the player category that
     * defaults to true, under the quoted name.
     */
    public static final GameRules.Key<GameRules.BooleanValue> RULE_ANTIDROP = GameRules.m_46189_("antidrop", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
    public static final GameRules.Key<GameRules.BooleanValue> RULE_NOHUNGER = GameRules.m_46189_("noHunger", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
    public static final GameRules.Key<GameRules.BooleanValue> RULE_MAPPROTECTION = GameRules.m_46189_("mapProtection", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
    public static final GameRules.Key<GameRules.BooleanValue> RULE_KILLSTREAKS = GameRules.m_46189_("killstreaks", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
    public static final GameRules.Key<GameRules.BooleanValue> RULE_SHOW_KILLFEED = GameRules.m_46189_("showKillfeed", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));

    public CombatZoneMod() {
        // All loading runs in the constructor, before any Forge handler is registered, so data and
        // stats are filled by the time the login handler can fire.
        com.zenvavex.combatzone.config.CombatZoneConfig.load();
        data = GameData.load();
        stats = StatsData.load();
        com.zenvavex.combatzone.game.AchievementManager.load();
        SkinManager.init();
        VoicePackManager.init();
        
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModItems.register(modEventBus);
        // Setup is deferred to the common-setup event on the mod bus rather than run here in the
        // constructor.
        modEventBus.addListener(this::setup);

        // Registering an instance subscribes its non-static @SubscribeEvent methods; the two
        // managers passed as classes get only their static handlers subscribed.
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(new GameManager());
        MinecraftForge.EVENT_BUS.register(new SignHandler());
        MinecraftForge.EVENT_BUS.register(com.zenvavex.combatzone.game.LobbyZoneManager.class);
        MinecraftForge.EVENT_BUS.register(com.zenvavex.combatzone.game.ShootingRangeManager.class);
    }

    private void setup(final FMLCommonSetupEvent event) {
        PacketHandler.register();
        
        // Both folders sit under the config directory; mkdirs also creates a missing combat_zone
        // parent, and its boolean result is ignored.
        File musicDir = new File(FMLPaths.CONFIGDIR.get().toFile(), "combat_zone/music");
        if (!musicDir.exists()) {
            musicDir.mkdirs();
        }
        
        File thumbDir = new File(FMLPaths.CONFIGDIR.get().toFile(), "combat_zone/thumbnails");
        if (!thumbDir.exists()) {
            thumbDir.mkdirs();
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CodCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        // Anything that is not a ServerPlayer is ignored; the pattern variable gives the typed
        // player needed by the sync and packet calls below.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            // Sync THIS player's equipped skin to all other players
            String mySkin = "";
            // An empty string is sent when stats are not loaded, the player has no record, or no
            // skin is equipped.
            if (CombatZoneMod.stats != null && CombatZoneMod.stats.playerStats != null) {
                StatsData.PlayerStats ps = CombatZoneMod.stats.playerStats.get(player.m_20148_().toString());
                if (ps != null && ps.equippedSkin != null) mySkin = ps.equippedSkin;
            }
            SkinManager.syncPlayerSkinToAll(player.m_20148_(), mySkin);
            // Sync existing skins from server to new player
            SkinManager.syncAllToPlayer(player);
            
            // Sync current voice pack to new player
            VoicePackManager.handlePlayerJoin(player);
            
            // === Rank system sync ===
            com.zenvavex.combatzone.game.RankManager.syncAllRanksToPlayer(player);
            // Rank sync also goes both ways: every known rank goes to the newcomer first, then
            // this player's rank, computed from stored XP, goes to everyone.
            com.zenvavex.combatzone.game.RankManager.syncRankToAll(player, com.zenvavex.combatzone.game.RankManager.getPlayerXp(player.m_20148_()));
            
            // Sync disabled keybinds to client
            List<String> disabledKeys = com.zenvavex.combatzone.game.KeybindsConfigHelper
                    .getDisabledKeysForServer(player.m_20194_());
            // The disabled-key list is sent only to the joining player, through the PLAYER
            // distributor.
            com.zenvavex.combatzone.network.PacketHandler.INSTANCE.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                new com.zenvavex.combatzone.network.SyncDisabledKeybindsPacket(disabledKeys)
            );

            if (player.m_20310_(2)) { // level 2 = admin (OP)
                ItemStack wiki = new ItemStack(ModItems.ADMIN_WIKI.get());
                // The item is added only when the inventory check on it fails, so repeated logins
                // do not keep adding copies.
                if (!player.m_150109_().m_36063_(wiki)) {
                    player.m_150109_().m_36054_(wiki);
                }
            }

            // === PARTY SYSTEM: Reconnect support + Give Party item ===
            com.zenvavex.combatzone.party.PartyManager.handleReconnect(player);
            com.zenvavex.combatzone.party.PartyManager.givePartyItem(player);
        }
    }

    @SubscribeEvent
    public void onServerStarted(net.minecraftforge.event.server.ServerStartedEvent event) {
        // Auto-import runs only after the server has started, and only when both the server and
        // the level returned by m_129783_ are non-null.
        if (event.getServer() != null && event.getServer().m_129783_() != null) {
            ArenaPackExporter.checkAutoImport(event.getServer().m_129783_());
        }
    }
}
