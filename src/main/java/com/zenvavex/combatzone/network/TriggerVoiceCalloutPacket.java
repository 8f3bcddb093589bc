/*
 * Handles a voice callout chosen by a client. The server rate-limits the sender, picks their
 * equipped voice pack, and sends a sound packet, a chat line and possibly a
 * SpawnCalloutMarkerPacket to players in the same dimension and arena. Three static maps keyed by
 * player UUID keep state across all packets. Checks run in a fixed order (lockout, then spam
 * window, then cooldown), and each can end the handler early. isGroundPing and isOverheadMarker
 * split actions into pings at a target point and markers over the sender.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.game.GameData;
import com.zenvavex.combatzone.game.GameManager;
import com.zenvavex.combatzone.game.StatsData;
import com.zenvavex.combatzone.game.VoicePackManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class TriggerVoiceCalloutPacket {
    /**
     * Both maps hold times in milliseconds per player: COOLDOWNS the last accepted callout,
     * LOCKOUTS the moment a spam lockout ends.
     */
    private static final Map<UUID, Long> COOLDOWNS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LOCKOUTS = new ConcurrentHashMap<>();
    /**
     * Keeps per-player times of recent calls, trimmed to the last 5 seconds on each call. A
     * copy-on-write list is used because removeIf and add run on it.
     */
    private static final Map<UUID, List<Long>> CALL_HISTORY = new ConcurrentHashMap<>();

    private final String action;
    private final boolean hasTarget;
    private final double targetX, targetY, targetZ;

    public TriggerVoiceCalloutPacket(String action) {
        this(action, false, 0D, 0D, 0D);
    }

    /**
     * The target coordinates matter only for ground pings with hasTarget true. The one-argument
     * constructor sends zeros with hasTarget false.
     */
    public TriggerVoiceCalloutPacket(String action, boolean hasTarget, double targetX, double targetY, double targetZ) {
        this.action = action != null ? action : "";
        this.hasTarget = hasTarget;
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }

    public static void encode(TriggerVoiceCalloutPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.action);
        buf.writeBoolean(msg.hasTarget);
        buf.writeDouble(msg.targetX);
        buf.writeDouble(msg.targetY);
        buf.writeDouble(msg.targetZ);
    }

    public static TriggerVoiceCalloutPacket decode(FriendlyByteBuf buf) {
        String action = buf.m_130277_();
        boolean hasTarget = buf.readBoolean();
        double targetX = buf.readDouble();
        double targetY = buf.readDouble();
        double targetZ = buf.readDouble();
        return new TriggerVoiceCalloutPacket(action, hasTarget, targetX, targetY, targetZ);
    }

    /**
     * Matching ignores case. isOverheadMarker treats every other non-empty action as overhead, so
     * the two tests never both hold and together cover every non-empty action.
     */
    public static boolean isGroundPing(String action) {
        return "Hold Position".equalsIgnoreCase(action) || "Objective Here".equalsIgnoreCase(action) || "Defend Here".equalsIgnoreCase(action) || "Enemy Here".equalsIgnoreCase(action);
    }

    public static boolean isOverheadMarker(String action) {
        if (action == null || action.isEmpty()) return false;
        return !isGroundPing(action);
    }

    public static void handle(TriggerVoiceCalloutPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Empty actions stop here, so in handle the empty check inside isOverheadMarker is
            // never the deciding case.
            if (player == null || msg.action.isEmpty()) return;

            long now = System.currentTimeMillis();
            // Check lockout
            Long lockUntil = LOCKOUTS.get(player.m_20148_());
            if (lockUntil != null) {
                if (now < lockUntil) {
                    // Rounds the remaining milliseconds up to whole seconds. For example, 1,001 ms
                    // left gives (1001 + 999) / 1000 = 2, and exactly 1,000 ms gives 1.
                    long remainingSec = (lockUntil - now + 999) / 1000;
                    player.m_240418_(Component.m_237110_("combat_zone.voice_wheel.spam_locked", remainingSec), true);
                    return;
                } else {
                    // An expired lockout is removed so later calls skip this branch.
                    LOCKOUTS.remove(player.m_20148_());
                }
            }

            // Anti-Spam tracking
            List<Long> history = CALL_HISTORY.computeIfAbsent(player.m_20148_(), k -> new CopyOnWriteArrayList<>());
            // A call exactly 5,000 ms old is kept, since only strictly greater ages are dropped.
            // This counting runs before the cooldown check, so calls later dropped by the 1,200 ms
            // cooldown still count toward spam.
            history.removeIf(t -> now - t > 5000); // Remove calls older than 5 seconds
            history.add(now);
            // The current call is already in the list. For example, calls at 0, 1, 2, 3 and 4
            // seconds lock the player out on the fifth call.
            if (history.size() >= 5) {
                LOCKOUTS.put(player.m_20148_(), now + 60000); // Lock for 60 seconds
                // Clearing the history means that once the lockout ends, the count starts again
                // from zero.
                history.clear();
                player.m_240418_(Component.m_237115_("combat_zone.voice_wheel.spam_triggered"), false);
                return;
            }

            // Regular cooldown
            Long last = COOLDOWNS.get(player.m_20148_());
            // A call less than 1,200 ms after the last accepted one is dropped silently. Only
            // accepted calls update the stored time.
            if (last != null && (now - last) < 1200) return;
            COOLDOWNS.put(player.m_20148_(), now);

            // Stays "Default" when stats are missing, the player has no entry, or equippedVoice is
            // null or empty.
            String voicePack = "Default";
            if (CombatZoneMod.stats != null && CombatZoneMod.stats.playerStats != null) {
                StatsData.PlayerStats ps = CombatZoneMod.stats.playerStats.get(player.m_20148_().toString());
                if (ps != null && ps.equippedVoice != null && !ps.equippedVoice.isEmpty()) {
                    voicePack = ps.equippedVoice;
                }
            }

            double x = player.m_20185_();
            double y = player.m_20188_();
            double z = player.m_20189_();

            String senderArena = GameManager.getPlayerArena(player.m_20148_());
            final String colorCode;
            // INFO is checked first, so an action in both lists gets green. An action in neither
            // list falls through to aqua.
            if (Arrays.asList(VoicePackManager.CATEGORY_INFO).contains(msg.action)) {
                colorCode = "§a"; // Green
            } else if (Arrays.asList(VoicePackManager.CATEGORY_CONFIRM).contains(msg.action)) {
                colorCode = "§e"; // Yellow
            } else {
                colorCode = "§b"; // Aqua
            }
            Component msgChat = Component.m_237110_("combat_zone.voice.callout_chat", player.m_36316_().getName(), colorCode, VoicePackManager.getActionComponent(msg.action));

            PlayVoiceSoundPacket soundPacket = new PlayVoiceSoundPacket(player.m_20148_(), player.m_36316_().getName(), x, y, z, voicePack, msg.action);

            // Team mode applies when the upper-cased arena mode contains any listed substring
            // anywhere in it. A player outside any arena always counts as non-team.
            boolean isTeamMode = false;
            String senderTeam = null;
            if (senderArena != null && GameManager.getData() != null && GameManager.getData().arenas != null) {
                GameData.ArenaData ad = GameManager.getData().arenas.get(senderArena);
                if (ad != null && ad.mode != null) {
                    String m = ad.mode.toUpperCase();
                    if (m.contains("TDM") || m.contains("TEAM") || m.contains("DOM") || m.contains("KC") || m.contains("CTF") || m.contains("INFECTED") || m.contains("VILLAGE_DEFENSE")) {
                        isTeamMode = true;
                        // senderTeam may be null. In that case the team branch below gives no chat
                        // or marker to anyone, the sender included.
                        senderTeam = GameManager.getPlayerTeam(player.m_20148_());
                    }
                }
            }

            SpawnCalloutMarkerPacket markerPacket = null;
            if (isGroundPing(msg.action)) {
                double pingX = msg.targetX;
                double pingY = msg.targetY;
                double pingZ = msg.targetZ;

                // Missing or too distant target: raycast from the player's view on the server instead
                if (!msg.hasTarget || Math.abs(pingX - player.m_20185_()) > 80.0 || Math.abs(pingZ - player.m_20189_()) > 80.0) {
                    Vec3 eye = player.m_146892_();
                    Vec3 look = player.m_20252_(1.0F);
                    // The ray runs 64 blocks along the view direction. Only block collision shapes
                    // stop it, and fluids are ignored.
                    Vec3 reach = eye.m_82549_(look.m_82490_(64.0));
                    BlockHitResult bHit = player.m_9236_().m_45547_(new ClipContext(
                        eye, reach, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                    if (bHit.m_6662_() == HitResult.Type.BLOCK) {
                        pingX = bHit.m_82450_().f_82479_;
                        pingY = bHit.m_82450_().f_82480_;
                        pingZ = bHit.m_82450_().f_82481_;
                    } else {
                        // When the ray hits no block, the ping uses the player's own x and z, with
                        // y from m_20186_() plus 0.1.
                        pingX = player.m_20185_();
                        pingY = player.m_20186_() + 0.1;
                        pingZ = player.m_20189_();
                    }
                }
                // Ground markers last 15,000 ms, the same as overhead markers.
                markerPacket = new SpawnCalloutMarkerPacket(
                    SpawnCalloutMarkerPacket.TYPE_GROUND,
                    player.m_20148_(), player.m_36316_().getName(),
                    msg.action, pingX, pingY, pingZ, 15000
                );
            } else if (isOverheadMarker(msg.action)) {
                // The overhead marker sits 0.5 above the sender's m_20188_() height, the same
                // height source used for the sound position.
                markerPacket = new SpawnCalloutMarkerPacket(
                    SpawnCalloutMarkerPacket.TYPE_OVERHEAD,
                    player.m_20148_(), player.m_36316_().getName(),
                    msg.action, player.m_20185_(), player.m_20188_() + 0.5, player.m_20189_(), 15000
                );
            }

            for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
                // Players in another dimension are skipped. Two players who are both outside any
                // arena count as sharing a context.
                if (!other.m_9236_().m_46472_().equals(player.m_9236_().m_46472_())) continue;
                
                String otherArena = GameManager.getPlayerArena(other.m_20148_());
                boolean sameContext = (senderArena == null && otherArena == null) || (senderArena != null && senderArena.equals(otherArena));
                if (!sameContext) continue;

                // The distance is measured from the position captured before the loop, and 324.0
                // is 18 squared, giving an 18-block radius.
                double distSq = other.m_20275_(x, y, z);
                boolean isSelf = other.m_20148_().equals(player.m_20148_());

                // 1. Sound Proximity (18 blocks radius) or self
                if (distSq <= 324.0 || isSelf) {
                    // The sound reaches every nearby player in the same context, opponents
                    // included. Only chat and markers are restricted below.
                    PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> other), soundPacket);
                }

                // 2. Chat and Marker privacy
                boolean showChat = false;
                boolean isMarkerRecipient = false;

                // In team mode, teammates get the marker at any distance but see the chat only
                // within 18 blocks. Players on other teams get only the sound.
                if (isTeamMode) {
                    String otherTeam = GameManager.getPlayerTeam(other.m_20148_());
                    if (senderTeam != null && senderTeam.equalsIgnoreCase(otherTeam)) {
                        showChat = (distSq <= 324.0 || isSelf);
                        isMarkerRecipient = true;
                    }
                } else {
                    // FFA: only sender sees chat & markers
                    showChat = isSelf;
                    isMarkerRecipient = isSelf;
                }

                if (showChat) {
                    other.m_213846_(msgChat);
                }
                if (markerPacket != null && isMarkerRecipient) {
                    PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> other), markerPacket);
                }
            }
        });
        ctx.setPacketHandled(true);
    }
}
