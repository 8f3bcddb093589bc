/*
 * Creates the mod's one Forge network channel and binds each message class to a numeric
 * discriminator, an encoder, a decoder and a handler. INSTANCE stays null until register() runs,
 * and other packet classes, such as RequestShopActionPacket, send through that static field.
 * Discriminators come from registration order alone: KillSyncPacket takes 0 and each later call
 * takes the next integer, so the 59 registrations here span 0 to 58. Client and server must both
 * run this method with the same list in the same order, because the receiving side matches a
 * message only by its number.
 */
package com.zenvavex.combatzone.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class PacketHandler {
    /**
     * Compared as a plain string on both sides: a peer is accepted only when it reports exactly
     * "1". Two builds that both report "1" but register messages in a different order are not told
     * apart by this check.
     */
    private static final String PROTOCOL_VERSION = "1";
    /**
     * Public, mutable and null until register() assigns it; callers such as
     * RequestShopActionPacket.handle send through it directly.
     */
    public static SimpleChannel INSTANCE;

    /**
     * Must run before any code sends through INSTANCE; each run assigns a fresh channel to
     * INSTANCE and numbers the messages again from 0.
     */
    public static void register() {
        // The channel is named combat_zone:main; the supplier gives the local version, and the two
        // predicates decide which remote client and server versions are accepted, both requiring
        // an exact match with "1".
        INSTANCE = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("combat_zone", "main"),
                () -> PROTOCOL_VERSION,
                PROTOCOL_VERSION::equals,
                PROTOCOL_VERSION::equals
        );

        // Usamos un contador para el ID de paquete, de esta forma 
        // siempre estará sincronizado y nunca se salteará un ID.
        int id = 0;
        // nextId starts at 1 because the first registration below uses id 0 directly; each later
        // call uses nextId++ and so takes 1, 2, 3 and onward with no gap or repeat.
        int nextId = id + 1;

        // KillSyncPacket gets discriminator 0. registerMessage sets no direction, so these
        // messages are accepted whichever way they travel, and the handlers must check which side
        // they run on, as PartyActionPacket and RankSyncPacket do.
        INSTANCE.registerMessage(id, KillSyncPacket.class, KillSyncPacket::encode, KillSyncPacket::decode, KillSyncPacket::handle);
        // Post-increment hands out the current value and then advances it: OpenKitMenuPacket gets
        // 1, OpenAdminKitMenuPacket 2, and so on down the list.
        INSTANCE.registerMessage(nextId++, OpenKitMenuPacket.class, OpenKitMenuPacket::encode, OpenKitMenuPacket::decode, OpenKitMenuPacket::handle);
        INSTANCE.registerMessage(nextId++, OpenAdminKitMenuPacket.class, OpenAdminKitMenuPacket::encode, OpenAdminKitMenuPacket::decode, OpenAdminKitMenuPacket::handle);
        INSTANCE.registerMessage(nextId++, DeleteKitPacket.class, DeleteKitPacket::encode, DeleteKitPacket::decode, DeleteKitPacket::handle);
        INSTANCE.registerMessage(nextId++, CreateKitFromInvPacket.class, CreateKitFromInvPacket::encode, CreateKitFromInvPacket::decode, CreateKitFromInvPacket::handle);
        INSTANCE.registerMessage(nextId++, SelectKitPacket.class, SelectKitPacket::encode, SelectKitPacket::decode, SelectKitPacket::handle);
        INSTANCE.registerMessage(nextId++, KillFeedPacket.class, KillFeedPacket::encode, KillFeedPacket::decode, KillFeedPacket::handle);
        INSTANCE.registerMessage(nextId++, KillcamPacket.class, KillcamPacket::encode, KillcamPacket::decode, KillcamPacket::handle);
        INSTANCE.registerMessage(nextId++, MatchTimerSyncPacket.class, MatchTimerSyncPacket::encode, MatchTimerSyncPacket::decode, MatchTimerSyncPacket::handle);
        INSTANCE.registerMessage(nextId++, JoinTimerSyncPacket.class, JoinTimerSyncPacket::encode, JoinTimerSyncPacket::decode, JoinTimerSyncPacket::handle);
        INSTANCE.registerMessage(nextId++, ArenaStatePacket.class, ArenaStatePacket::encode, ArenaStatePacket::decode, ArenaStatePacket::handle);
        INSTANCE.registerMessage(nextId++, ArenaPlayerListPacket.class, ArenaPlayerListPacket::encode, ArenaPlayerListPacket::decode, ArenaPlayerListPacket::handle);
        INSTANCE.registerMessage(nextId++, VDStatusPacket.class, VDStatusPacket::encode, VDStatusPacket::decode, VDStatusPacket::handle);
        INSTANCE.registerMessage(nextId++, ArenaListPacket.class, ArenaListPacket::encode, ArenaListPacket::decode, ArenaListPacket::handle);
        INSTANCE.registerMessage(nextId++, RequestArenaListPacket.class, RequestArenaListPacket::encode, RequestArenaListPacket::decode, RequestArenaListPacket::handle);
        INSTANCE.registerMessage(nextId++, JoinArenaPacket.class, JoinArenaPacket::encode, JoinArenaPacket::decode, JoinArenaPacket::handle);
        INSTANCE.registerMessage(nextId++, OpenTeamMenuPacket.class, OpenTeamMenuPacket::encode, OpenTeamMenuPacket::decode, OpenTeamMenuPacket::handle);
        INSTANCE.registerMessage(nextId++, SelectTeamPacket.class, SelectTeamPacket::encode, SelectTeamPacket::decode, SelectTeamPacket::handle);
        INSTANCE.registerMessage(nextId++, OpenVoteMenuPacket.class, OpenVoteMenuPacket::encode, OpenVoteMenuPacket::decode, OpenVoteMenuPacket::handle);
        INSTANCE.registerMessage(nextId++, SubmitVotePacket.class, SubmitVotePacket::encode, SubmitVotePacket::decode, SubmitVotePacket::handle);
        INSTANCE.registerMessage(nextId++, OpenShopPacket.class, OpenShopPacket::encode, OpenShopPacket::decode, OpenShopPacket::handle);
        INSTANCE.registerMessage(nextId++, BuyItemPacket.class, BuyItemPacket::encode, BuyItemPacket::decode, BuyItemPacket::handle);
        INSTANCE.registerMessage(nextId++, NewEnemyPacket.class, NewEnemyPacket::encode, NewEnemyPacket::decode, NewEnemyPacket::handle);
        INSTANCE.registerMessage(nextId++, RequestUpgradeShopPacket.class, RequestUpgradeShopPacket::encode, RequestUpgradeShopPacket::decode, RequestUpgradeShopPacket::handle);
        INSTANCE.registerMessage(nextId++, OpenUpgradeShopPacket.class, OpenUpgradeShopPacket::encode, OpenUpgradeShopPacket::decode, OpenUpgradeShopPacket::handle);
        INSTANCE.registerMessage(nextId++, BuyUpgradePacket.class, BuyUpgradePacket::encode, BuyUpgradePacket::decode, BuyUpgradePacket::handle);
        INSTANCE.registerMessage(nextId++, OpenAtmPacket.class, OpenAtmPacket::encode, OpenAtmPacket::decode, OpenAtmPacket::handle);
        INSTANCE.registerMessage(nextId++, TransferPointsPacket.class, TransferPointsPacket::encode, TransferPointsPacket::decode, TransferPointsPacket::handle);
        INSTANCE.registerMessage(nextId++, OpenVDCategoryMenuPacket.class, OpenVDCategoryMenuPacket::encode, OpenVDCategoryMenuPacket::decode, OpenVDCategoryMenuPacket::handle);
        INSTANCE.registerMessage(nextId++, SelectVDCategoryPacket.class, SelectVDCategoryPacket::encode, SelectVDCategoryPacket::decode, SelectVDCategoryPacket::handle);
        INSTANCE.registerMessage(nextId++, OpenShootingRangeMenuPacket.class, OpenShootingRangeMenuPacket::encode, OpenShootingRangeMenuPacket::decode, OpenShootingRangeMenuPacket::handle);
        INSTANCE.registerMessage(nextId++, SelectShootingRangeWeaponPacket.class, SelectShootingRangeWeaponPacket::encode, SelectShootingRangeWeaponPacket::decode, SelectShootingRangeWeaponPacket::handle);
        // AchievementUnlockPacket takes 32; blank lines and grouping have no effect on numbering.
        INSTANCE.registerMessage(nextId++, AchievementUnlockPacket.class, AchievementUnlockPacket::encode, AchievementUnlockPacket::decode, AchievementUnlockPacket::handle);        

        // Inserting a registration anywhere above shifts the number of every message after it;
        // AchievementSyncPacket is 33 only because 33 registrations come before it.
        INSTANCE.registerMessage(nextId++, AchievementSyncPacket.class, AchievementSyncPacket::encode, AchievementSyncPacket::decode, AchievementSyncPacket::handle);
        INSTANCE.registerMessage(nextId++, RequestAchievementSyncPacket.class, RequestAchievementSyncPacket::encode, RequestAchievementSyncPacket::decode, RequestAchievementSyncPacket::handle);

        INSTANCE.registerMessage(nextId++, MatchEndPacket.class, MatchEndPacket::encode, MatchEndPacket::decode, MatchEndPacket::handle);
        INSTANCE.registerMessage(nextId++, KillNotificationPacket.class, KillNotificationPacket::encode, KillNotificationPacket::decode, KillNotificationPacket::handle);
        INSTANCE.registerMessage(nextId++, KillstreakNotificationPacket.class, KillstreakNotificationPacket::encode, KillstreakNotificationPacket::decode, KillstreakNotificationPacket::handle);
        INSTANCE.registerMessage(nextId++, OpenAdminWikiPacket.class, OpenAdminWikiPacket::encode, OpenAdminWikiPacket::decode, OpenAdminWikiPacket::handle);
        // Built with messageBuilder instead of registerMessage so that it is tied to
        // PLAY_TO_CLIENT. It still draws its number from the same counter, 39 here, and
        // consumerMainThread runs the handler on the main thread without the handler having to
        // enqueue the work itself.
        INSTANCE.messageBuilder(OpenGlobalKitMenuPacket.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(OpenGlobalKitMenuPacket::decode)
                .encoder(OpenGlobalKitMenuPacket::encode)
                .consumerMainThread(OpenGlobalKitMenuPacket::handle)
                .add();

        // Same pattern in the other direction: number 40, restricted to PLAY_TO_SERVER.
        INSTANCE.messageBuilder(SelectGlobalKitLoadoutPacket.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(SelectGlobalKitLoadoutPacket::decode)
                .encoder(SelectGlobalKitLoadoutPacket::encode)
                .consumerMainThread(SelectGlobalKitLoadoutPacket::handle)
                .add();
        // Registration resumes with the plain form, starting at 41.
        INSTANCE.registerMessage(nextId++, OpenAdminMenuPacket.class, OpenAdminMenuPacket::encode, OpenAdminMenuPacket::decode, OpenAdminMenuPacket::handle);
        INSTANCE.registerMessage(nextId++, SaveVDShopPacket.class, SaveVDShopPacket::encode, SaveVDShopPacket::decode, SaveVDShopPacket::handle);
        INSTANCE.registerMessage(nextId++, SaveVDBossesPacket.class, SaveVDBossesPacket::encode, SaveVDBossesPacket::decode, SaveVDBossesPacket::handle);
        INSTANCE.registerMessage(nextId++, ArmsRacePoolPacket.class, ArmsRacePoolPacket::encode, ArmsRacePoolPacket::decode, ArmsRacePoolPacket::handle);
        INSTANCE.registerMessage(nextId++, RankSyncPacket.class, RankSyncPacket::encode, RankSyncPacket::decode, RankSyncPacket::handle);
        // The fully qualified name refers to the same class a short name would, since
        // CoinsSyncPacket is in this package; its number is 46.
        INSTANCE.registerMessage(nextId++, com.zenvavex.combatzone.network.CoinsSyncPacket.class, com.zenvavex.combatzone.network.CoinsSyncPacket::encode, com.zenvavex.combatzone.network.CoinsSyncPacket::decode, com.zenvavex.combatzone.network.CoinsSyncPacket::handle);
        INSTANCE.registerMessage(nextId++, OperatorShopActionPacket.class, OperatorShopActionPacket::encode, OperatorShopActionPacket::decode, OperatorShopActionPacket::handle);
        INSTANCE.registerMessage(nextId++, OpenOperatorScreenPacket.class, OpenOperatorScreenPacket::encode, OpenOperatorScreenPacket::decode, OpenOperatorScreenPacket::handle);
        INSTANCE.registerMessage(nextId++, VoiceSyncPacket.class, VoiceSyncPacket::encode, VoiceSyncPacket::decode, VoiceSyncPacket::handle);
        INSTANCE.registerMessage(nextId++, TriggerVoiceCalloutPacket.class, TriggerVoiceCalloutPacket::encode, TriggerVoiceCalloutPacket::decode, TriggerVoiceCalloutPacket::handle);
        INSTANCE.registerMessage(nextId++, PlayVoiceSoundPacket.class, PlayVoiceSoundPacket::encode, PlayVoiceSoundPacket::decode, PlayVoiceSoundPacket::handle);
        INSTANCE.registerMessage(nextId++, VoiceShopActionPacket.class, VoiceShopActionPacket::encode, VoiceShopActionPacket::decode, VoiceShopActionPacket::handle);
        INSTANCE.registerMessage(nextId++, SpawnCalloutMarkerPacket.class, SpawnCalloutMarkerPacket::encode, SpawnCalloutMarkerPacket::decode, SpawnCalloutMarkerPacket::handle);
        INSTANCE.registerMessage(nextId++, SyncDisabledKeybindsPacket.class, SyncDisabledKeybindsPacket::encode, SyncDisabledKeybindsPacket::decode, SyncDisabledKeybindsPacket::handle);
        INSTANCE.registerMessage(nextId++, MatchIntroPacket.class, MatchIntroPacket::encode, MatchIntroPacket::decode, MatchIntroPacket::handle);
        INSTANCE.registerMessage(nextId++, OpenPartyMenuPacket.class, OpenPartyMenuPacket::encode, OpenPartyMenuPacket::decode, OpenPartyMenuPacket::handle);
        INSTANCE.registerMessage(nextId++, PartyActionPacket.class, PartyActionPacket::encode, PartyActionPacket::decode, PartyActionPacket::handle);
        // Last registration, number 58. A message added after it would take 59 and leave every
        // existing number unchanged, whereas one inserted earlier renumbers everything that
        // follows.
        INSTANCE.registerMessage(nextId++, SkinSyncPacket.class, SkinSyncPacket::encode, SkinSyncPacket::decode, SkinSyncPacket::handle);
    }
}
