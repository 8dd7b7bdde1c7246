/*
 * Connects the mod's network payloads to Fabric's networking API. register declares a codec and
 * size limit for each clientbound and serverbound payload type, then binds each serverbound type
 * to a server-side handler that gets the sending player from the context. registerClient binds
 * each clientbound type to a client-side consumer that stores or shows the data. The two instance
 * methods implement NetworkHelper by passing outgoing payloads straight to Fabric's send calls.
 * register has to run before any of these payloads is sent or received, and registerClient uses
 * client-only API.
 */
package dev.pellatec.embersquesting.fabric;

import dev.pellatec.embersquesting.client.ClickUses;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.Emergency;
import dev.pellatec.embersquesting.client.Glow;
import dev.pellatec.embersquesting.client.LocateResults;
import dev.pellatec.embersquesting.client.SceneCaptures;
import dev.pellatec.embersquesting.client.editor.ClientTemplates;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.edit.QuestEditor;
import dev.pellatec.embersquesting.net.C2SAbandonPayload;
import dev.pellatec.embersquesting.net.C2SAcceptPayload;
import dev.pellatec.embersquesting.net.C2SClaimAllPayload;
import dev.pellatec.embersquesting.net.C2SClaimPayload;
import dev.pellatec.embersquesting.net.C2SClickActionPayload;
import dev.pellatec.embersquesting.net.C2SEditPayload;
import dev.pellatec.embersquesting.net.C2SEditorModePayload;
import dev.pellatec.embersquesting.net.C2SEmergencyPayload;
import dev.pellatec.embersquesting.net.C2SGiveItemPayload;
import dev.pellatec.embersquesting.net.C2SListenPayload;
import dev.pellatec.embersquesting.net.C2SLocatePayload;
import dev.pellatec.embersquesting.net.C2SProgressPayload;
import dev.pellatec.embersquesting.net.C2SSaveTemplatePayload;
import dev.pellatec.embersquesting.net.C2SSubmitTaskPayload;
import dev.pellatec.embersquesting.net.S2CClickUsesPayload;
import dev.pellatec.embersquesting.net.S2CEditResultPayload;
import dev.pellatec.embersquesting.net.S2CEmergencyPayload;
import dev.pellatec.embersquesting.net.S2CGlowPayload;
import dev.pellatec.embersquesting.net.S2CLanguageReloadPayload;
import dev.pellatec.embersquesting.net.S2CLocateResultPayload;
import dev.pellatec.embersquesting.net.S2COpenBookPayload;
import dev.pellatec.embersquesting.net.S2CProgressPayload;
import dev.pellatec.embersquesting.net.S2CQuestBookPayload;
import dev.pellatec.embersquesting.net.S2CRefusalPayload;
import dev.pellatec.embersquesting.net.S2CSceneCapturePayload;
import dev.pellatec.embersquesting.net.S2CStagesPayload;
import dev.pellatec.embersquesting.net.S2CStartsPayload;
import dev.pellatec.embersquesting.net.S2CTemplatesPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.server.ClickActionRunner;
import dev.pellatec.embersquesting.server.EmergencyItems;
import dev.pellatec.embersquesting.server.GiveItem;
import dev.pellatec.embersquesting.server.Locator;
import dev.pellatec.embersquesting.server.ProgressAdmin;
import dev.pellatec.embersquesting.server.QuestEngine;
import dev.pellatec.embersquesting.server.Refusal;
import dev.pellatec.embersquesting.server.RewardEngine;
import dev.pellatec.embersquesting.server.TaskEvents;
import dev.pellatec.embersquesting.server.TaskRunner;

import java.util.OptionalInt;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds no fields: the static methods only register types and receivers, and an instance only
 * forwards sends, so any instance sends the same way.
 */
public class FabricNetwork implements NetworkHelper {

    /** Size limit for the large serverbound payloads. */
    private static final int SERVERBOUND_JOINED = 2 * 1024 * 1024;

    /**
     * Registers all 14 clientbound types, then all 14 serverbound types, then the 14 server
     * receivers. Receivers come last because Fabric rejects a receiver for a payload type whose
     * codec has not been registered yet.
     */
    public static void register() {
        // ----- Clientbound (server -> client) -----
        PayloadTypeRegistry.clientboundPlay().registerLarge(S2CQuestBookPayload.TYPE, S2CQuestBookPayload.STREAM_CODEC, Integer.MAX_VALUE);
        // registerLarge with Integer.MAX_VALUE leaves these six clientbound types with no
        // practical size cap. Fabric splits a payload that is too big for one packet into parts
        // and joins them again on receipt.
        PayloadTypeRegistry.clientboundPlay().registerLarge(S2CProgressPayload.TYPE, S2CProgressPayload.STREAM_CODEC, Integer.MAX_VALUE);
        PayloadTypeRegistry.clientboundPlay().registerLarge(S2CStagesPayload.TYPE, S2CStagesPayload.STREAM_CODEC, Integer.MAX_VALUE);
        // Plain register keeps the default size limit for custom payloads, so these types must
        // stay small enough to fit in one packet.
        PayloadTypeRegistry.clientboundPlay().register(S2CEditResultPayload.TYPE, S2CEditResultPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(S2COpenBookPayload.TYPE, S2COpenBookPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().registerLarge(S2CTemplatesPayload.TYPE, S2CTemplatesPayload.STREAM_CODEC, Integer.MAX_VALUE);
        PayloadTypeRegistry.clientboundPlay().register(S2CLocateResultPayload.TYPE, S2CLocateResultPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(S2CGlowPayload.TYPE, S2CGlowPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().registerLarge(S2CSceneCapturePayload.TYPE, S2CSceneCapturePayload.STREAM_CODEC, Integer.MAX_VALUE);
        PayloadTypeRegistry.clientboundPlay().register(S2CEmergencyPayload.TYPE, S2CEmergencyPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(S2CRefusalPayload.TYPE, S2CRefusalPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(S2CLanguageReloadPayload.TYPE, S2CLanguageReloadPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(S2CClickUsesPayload.TYPE, S2CClickUsesPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().registerLarge(S2CStartsPayload.TYPE, S2CStartsPayload.STREAM_CODEC, Integer.MAX_VALUE);

        // ----- Serverbound (client -> server) -----
        PayloadTypeRegistry.serverboundPlay().register(C2SSubmitTaskPayload.TYPE, C2SSubmitTaskPayload.STREAM_CODEC);
        // The four large serverbound types are capped at SERVERBOUND_JOINED, 2 * 1024 * 1024 =
        // 2,097,152 bytes. This bounds how much the server will reassemble from one client
        // payload, while the other serverbound types keep the default limit.
        PayloadTypeRegistry.serverboundPlay().registerLarge(C2SListenPayload.TYPE, C2SListenPayload.STREAM_CODEC, SERVERBOUND_JOINED);
        PayloadTypeRegistry.serverboundPlay().register(C2SAcceptPayload.TYPE, C2SAcceptPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SAbandonPayload.TYPE, C2SAbandonPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().registerLarge(C2SProgressPayload.TYPE, C2SProgressPayload.STREAM_CODEC, SERVERBOUND_JOINED);
        PayloadTypeRegistry.serverboundPlay().register(C2SGiveItemPayload.TYPE, C2SGiveItemPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SClaimPayload.TYPE, C2SClaimPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SClaimAllPayload.TYPE, C2SClaimAllPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().registerLarge(C2SEditPayload.TYPE, C2SEditPayload.STREAM_CODEC, SERVERBOUND_JOINED);
        PayloadTypeRegistry.serverboundPlay().register(C2SEditorModePayload.TYPE, C2SEditorModePayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().registerLarge(C2SSaveTemplatePayload.TYPE, C2SSaveTemplatePayload.STREAM_CODEC, SERVERBOUND_JOINED);
        PayloadTypeRegistry.serverboundPlay().register(C2SClickActionPayload.TYPE, C2SClickActionPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SLocatePayload.TYPE, C2SLocatePayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SEmergencyPayload.TYPE, C2SEmergencyPayload.STREAM_CODEC);

        // ----- Server receivers -----
        ServerPlayNetworking.registerGlobalReceiver(C2SSubmitTaskPayload.TYPE,
                (payload, context) -> Refusal.tell(context.player(),
                        TaskRunner.submit(context.player(), payload.questId(), payload.taskIndex())));
        // TaskEvents.listen gets the whole payload rather than unpacked fields, as do
        // ProgressAdmin.apply, GiveItem.apply, QuestEditor.apply and QuestEditor.saveTemplate
        // below.
        ServerPlayNetworking.registerGlobalReceiver(C2SListenPayload.TYPE,
                (payload, context) -> TaskEvents.listen(context.player(), payload));
        // Accept, like submit above and abandon below, passes the value returned by the engine
        // call to Refusal.tell along with the same player. Whatever the attempt returns is
        // therefore handed on in the same way for all three actions.
        ServerPlayNetworking.registerGlobalReceiver(C2SAcceptPayload.TYPE,
                (payload, context) -> Refusal.tell(context.player(), QuestEngine.tryAccept(context.player(), payload.questId())));
        // This receiver always passes a fixed false as the third argument of tryAbandon.
        ServerPlayNetworking.registerGlobalReceiver(C2SAbandonPayload.TYPE,
                (payload, context) -> Refusal.tell(context.player(), QuestEngine.tryAbandon(context.player(), payload.questId(), false)));
        ServerPlayNetworking.registerGlobalReceiver(C2SProgressPayload.TYPE,
                (payload, context) -> ProgressAdmin.apply(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(C2SGiveItemPayload.TYPE,
                (payload, context) -> GiveItem.apply(context.player(), payload));
        // A negative choice means that no choice was sent. For example, choice -1 becomes
        // OptionalInt.empty(), while choice 2 becomes OptionalInt.of(2), so RewardEngine.claim
        // never sees a negative index.
        ServerPlayNetworking.registerGlobalReceiver(C2SClaimPayload.TYPE,
                (payload, context) -> RewardEngine.claim(context.player(), payload.questId(),
                        payload.choice() < 0 ? OptionalInt.empty() : OptionalInt.of(payload.choice())));
        // Claim-all carries nothing the handler reads; only the sending player is passed on.
        ServerPlayNetworking.registerGlobalReceiver(C2SClaimAllPayload.TYPE,
                (payload, context) -> RewardEngine.claimAll(context.player()));
        ServerPlayNetworking.registerGlobalReceiver(C2SEditPayload.TYPE,
                (payload, context) -> QuestEditor.apply(context.player(), payload));
        // Only the enabled flag is forwarded, so the payload can turn editor mode on or off and do
        // nothing else.
        ServerPlayNetworking.registerGlobalReceiver(C2SEditorModePayload.TYPE,
                (payload, context) -> QuestEditor.mode(context.player(), payload.enabled()));
        ServerPlayNetworking.registerGlobalReceiver(C2SSaveTemplatePayload.TYPE,
                (payload, context) -> QuestEditor.saveTemplate(context.player(), payload));
        // Click actions and locate requests are both addressed by questId plus key, each read from
        // its own payload.
        ServerPlayNetworking.registerGlobalReceiver(C2SClickActionPayload.TYPE,
                (payload, context) -> ClickActionRunner.run(context.player(), payload.questId(), payload.key()));
        ServerPlayNetworking.registerGlobalReceiver(C2SLocatePayload.TYPE,
                (payload, context) -> Locator.run(context.player(), payload.questId(), payload.key()));
        // The emergency claim passes only the payload's book value with the player.
        ServerPlayNetworking.registerGlobalReceiver(C2SEmergencyPayload.TYPE,
                (payload, context) -> EmergencyItems.claim(context.player(), payload.book()));
    }

    /**
     * Binds a consumer to each of the 14 clientbound types that register declares. It relies on
     * those type registrations and uses client-only Fabric classes, so it belongs on the client
     * side only.
     */
    public static void registerClient() {
        // Seven clientbound types go to ClientQuests.accept. Java picks which accept method each
        // call binds to at compile time, based on that payload's static type.
        ClientPlayNetworking.registerGlobalReceiver(S2CQuestBookPayload.TYPE,
                (payload, context) -> ClientQuests.accept(payload));
        ClientPlayNetworking.registerGlobalReceiver(S2CProgressPayload.TYPE,
                (payload, context) -> ClientQuests.accept(payload));
        ClientPlayNetworking.registerGlobalReceiver(S2CStagesPayload.TYPE,
                (payload, context) -> ClientQuests.accept(payload));
        ClientPlayNetworking.registerGlobalReceiver(S2CEditResultPayload.TYPE,
                (payload, context) -> ClientQuests.accept(payload));
        // Unlike the others, the open-book payload is not stored: its book and chapter are
        // unpacked and the screen opens at once.
        ClientPlayNetworking.registerGlobalReceiver(S2COpenBookPayload.TYPE,
                (payload, context) -> QuestScreen.open(payload.book(), payload.chapter()));
        // Templates, locate results, glow, scene captures, emergency data and click uses each have
        // a dedicated client holder instead of ClientQuests.
        ClientPlayNetworking.registerGlobalReceiver(S2CTemplatesPayload.TYPE,
                (payload, context) -> ClientTemplates.accept(payload));
        ClientPlayNetworking.registerGlobalReceiver(S2CLocateResultPayload.TYPE,
                (payload, context) -> LocateResults.accept(payload));
        ClientPlayNetworking.registerGlobalReceiver(S2CGlowPayload.TYPE,
                (payload, context) -> Glow.accept(payload));
        ClientPlayNetworking.registerGlobalReceiver(S2CSceneCapturePayload.TYPE,
                (payload, context) -> SceneCaptures.accept(payload));
        ClientPlayNetworking.registerGlobalReceiver(S2CEmergencyPayload.TYPE,
                (payload, context) -> Emergency.accept(payload));
        ClientPlayNetworking.registerGlobalReceiver(S2CRefusalPayload.TYPE,
                (payload, context) -> ClientQuests.accept(payload));
        ClientPlayNetworking.registerGlobalReceiver(S2CLanguageReloadPayload.TYPE,
                (payload, context) -> ClientQuests.accept(payload));
        ClientPlayNetworking.registerGlobalReceiver(S2CClickUsesPayload.TYPE,
                (payload, context) -> ClickUses.accept(payload));
        ClientPlayNetworking.registerGlobalReceiver(S2CStartsPayload.TYPE,
                (payload, context) -> ClientQuests.accept(payload));
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Sends to this one player's connection. The payload has to be one of the clientbound
        // types registered in register so Fabric can find its codec.
        ServerPlayNetworking.send(player, payload);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        // Sends over the client's current server connection. The payload has to be one of the
        // serverbound types registered in register.
        ClientPlayNetworking.send(payload);
    }
}
