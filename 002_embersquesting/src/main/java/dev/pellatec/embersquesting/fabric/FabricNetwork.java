/*
 * Wires this mod's networking into the Fabric API. The static register method declares the codec
 * for every custom payload in the play phase, in both directions. It then binds one server
 * receiver per serverbound type, which passes the sending player and the decoded payload to a
 * server-side handler. registerClient binds one receiver per clientbound type and forwards the
 * payload into client state or opens a screen. It only adds receivers for types that register()
 * puts in the registry, so register() has to run first. The instance methods implement the
 * platform NetworkHelper by handing payloads to Fabric's send calls.
 */
package dev.pellatec.embersquesting.fabric;

import dev.pellatec.embersquesting.block.QuestBlocks;
import dev.pellatec.embersquesting.client.ClickUses;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.Emergency;
import dev.pellatec.embersquesting.client.Fireworks;
import dev.pellatec.embersquesting.client.Glow;
import dev.pellatec.embersquesting.client.LocateResults;
import dev.pellatec.embersquesting.client.SceneCaptures;
import dev.pellatec.embersquesting.client.editor.ClientTemplates;
import dev.pellatec.embersquesting.client.ui.OutputPicker;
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
import dev.pellatec.embersquesting.net.C2SLinkPayload;
import dev.pellatec.embersquesting.net.C2SListenPayload;
import dev.pellatec.embersquesting.net.C2SLocatePayload;
import dev.pellatec.embersquesting.net.C2SOutputPayload;
import dev.pellatec.embersquesting.net.C2SProgressPayload;
import dev.pellatec.embersquesting.net.C2SSaveTemplatePayload;
import dev.pellatec.embersquesting.net.C2SSubmitTaskPayload;
import dev.pellatec.embersquesting.net.S2CCelebratePayload;
import dev.pellatec.embersquesting.net.S2CClickUsesPayload;
import dev.pellatec.embersquesting.net.S2CEditResultPayload;
import dev.pellatec.embersquesting.net.S2CEmergencyPayload;
import dev.pellatec.embersquesting.net.S2CGlowPayload;
import dev.pellatec.embersquesting.net.S2CLanguageReloadPayload;
import dev.pellatec.embersquesting.net.S2CLocateResultPayload;
import dev.pellatec.embersquesting.net.S2COpenBookPayload;
import dev.pellatec.embersquesting.net.S2COutputPayload;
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
 * The static methods do one-time wiring; an instance only carries the two send operations required
 * by NetworkHelper.
 */
public class FabricNetwork implements NetworkHelper {

    /**
     * Size cap in bytes, 0x200000 = 2,097,152, used for the serverbound payloads registered with
     * registerLarge below. Every other serverbound type keeps the default limit.
     */
    private static final int SERVERBOUND_JOINED = 0x200000;

    /**
     * Declares both directions here because each side needs a type's codec to encode what it sends
     * and to decode what it receives. After that it adds the server receivers, so on a dedicated
     * server no client classes are touched.
     */
    public static void register() {

        //Clientbound
        PayloadTypeRegistry.clientboundPlay().registerLarge(S2CQuestBookPayload.TYPE,
                S2CQuestBookPayload.STREAM_CODEC, Integer.MAX_VALUE);
        // The large variant replaces the default size limit. The quest book, progress, stages,
        // templates, scene capture and starts payloads all pass Integer.MAX_VALUE, so the server
        // can send them at any size the connection accepts.
        PayloadTypeRegistry.clientboundPlay().registerLarge(S2CProgressPayload.TYPE,
                S2CProgressPayload.STREAM_CODEC, Integer.MAX_VALUE);
        PayloadTypeRegistry.clientboundPlay().registerLarge(S2CStagesPayload.TYPE,
                S2CStagesPayload.STREAM_CODEC, Integer.MAX_VALUE);
        // Result, UI and event messages use plain register and so stay under the default payload
        // size limit.
        PayloadTypeRegistry.clientboundPlay().register(S2CEditResultPayload.TYPE,
                S2CEditResultPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(S2COpenBookPayload.TYPE,
                S2COpenBookPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().registerLarge(S2CTemplatesPayload.TYPE,
                S2CTemplatesPayload.STREAM_CODEC, Integer.MAX_VALUE);
        PayloadTypeRegistry.clientboundPlay().register(S2CLocateResultPayload.TYPE,
                S2CLocateResultPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(S2CGlowPayload.TYPE,
                S2CGlowPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(S2CCelebratePayload.TYPE,
                S2CCelebratePayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().registerLarge(S2CSceneCapturePayload.TYPE,
                S2CSceneCapturePayload.STREAM_CODEC, Integer.MAX_VALUE);
        PayloadTypeRegistry.clientboundPlay().register(S2CEmergencyPayload.TYPE,
                S2CEmergencyPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(S2CRefusalPayload.TYPE,
                S2CRefusalPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(S2CLanguageReloadPayload.TYPE,
                S2CLanguageReloadPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(S2CClickUsesPayload.TYPE,
                S2CClickUsesPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(S2COutputPayload.TYPE,
                S2COutputPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().registerLarge(S2CStartsPayload.TYPE,
                S2CStartsPayload.STREAM_CODEC, Integer.MAX_VALUE);

        //Serverbound
        PayloadTypeRegistry.serverboundPlay().register(C2SSubmitTaskPayload.TYPE,
                C2SSubmitTaskPayload.STREAM_CODEC);
        // Listen, progress, edit and save-template are the only client-sent types given a larger
        // cap, so they can carry bodies beyond the default limit up to SERVERBOUND_JOINED.
        // Shrinking the constant would make bigger edits or template saves fail to decode.
        PayloadTypeRegistry.serverboundPlay().registerLarge(C2SListenPayload.TYPE,
                C2SListenPayload.STREAM_CODEC, SERVERBOUND_JOINED);
        PayloadTypeRegistry.serverboundPlay().register(C2SAcceptPayload.TYPE,
                C2SAcceptPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SAbandonPayload.TYPE,
                C2SAbandonPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().registerLarge(C2SProgressPayload.TYPE,
                C2SProgressPayload.STREAM_CODEC, SERVERBOUND_JOINED);
        PayloadTypeRegistry.serverboundPlay().register(C2SGiveItemPayload.TYPE,
                C2SGiveItemPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SClaimPayload.TYPE,
                C2SClaimPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SClaimAllPayload.TYPE,
                C2SClaimAllPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().registerLarge(C2SEditPayload.TYPE,
                C2SEditPayload.STREAM_CODEC, SERVERBOUND_JOINED);
        PayloadTypeRegistry.serverboundPlay().register(C2SEditorModePayload.TYPE,
                C2SEditorModePayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().registerLarge(C2SSaveTemplatePayload.TYPE,
                C2SSaveTemplatePayload.STREAM_CODEC, SERVERBOUND_JOINED);
        PayloadTypeRegistry.serverboundPlay().register(C2SClickActionPayload.TYPE,
                C2SClickActionPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SLocatePayload.TYPE,
                C2SLocatePayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SEmergencyPayload.TYPE,
                C2SEmergencyPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SLinkPayload.TYPE,
                C2SLinkPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SOutputPayload.TYPE,
                C2SOutputPayload.STREAM_CODEC);

        //Server-side handlers
        ServerPlayNetworking.registerGlobalReceiver(C2SSubmitTaskPayload.TYPE, (payload, context) ->
                Refusal.tell(context.player(), TaskRunner.submit(context.player(),
                        payload.questId(), payload.taskIndex()))
        );
        // Every receiver takes the acting player from context.player(), the connection that sent
        // the payload, never from the payload itself. Submit, accept and abandon return a result
        // that goes to Refusal.tell together with that player. Listen and the receivers below it
        // ignore any return value.
        ServerPlayNetworking.registerGlobalReceiver(C2SListenPayload.TYPE, (payload, context) ->
                TaskEvents.listen(context.player(), payload)
        );
        ServerPlayNetworking.registerGlobalReceiver(C2SAcceptPayload.TYPE, (payload, context) ->
                Refusal.tell(context.player(), QuestEngine.tryAccept(context.player(), payload.questId()))
        );
        ServerPlayNetworking.registerGlobalReceiver(C2SAbandonPayload.TYPE, (payload, context) ->
                Refusal.tell(context.player(), QuestEngine.tryAbandon(context.player(), payload.questId(), false))
        );
        // The progress, give-item, edit and save-template receivers hand over the whole decoded
        // payload with the sender, rather than single fields.
        ServerPlayNetworking.registerGlobalReceiver(C2SProgressPayload.TYPE, (payload, context) ->
                ProgressAdmin.apply(context.player(), payload)
        );
        ServerPlayNetworking.registerGlobalReceiver(C2SGiveItemPayload.TYPE, (payload, context) ->
                GiveItem.apply(context.player(), payload)
        );
        // A negative choice means no choice was made. For example, choice -1 becomes
        // OptionalInt.empty(), while choice 2 becomes OptionalInt.of(2). So 0 is a real selection,
        // and only values below 0 mean "none".
        ServerPlayNetworking.registerGlobalReceiver(C2SClaimPayload.TYPE, (payload, context) ->
                RewardEngine.claim(context.player(), payload.questId(),
                        payload.choice() < 0 ? OptionalInt.empty() : OptionalInt.of(payload.choice()))
        );
        // Carries no data; claimAll works from the player alone.
        ServerPlayNetworking.registerGlobalReceiver(C2SClaimAllPayload.TYPE, (payload, context) ->
                RewardEngine.claimAll(context.player())
        );
        ServerPlayNetworking.registerGlobalReceiver(C2SEditPayload.TYPE, (payload, context) ->
                QuestEditor.apply(context.player(), payload)
        );
        // Passes only the boolean from the payload, so turning editor mode on or off is a single
        // message with no further state.
        ServerPlayNetworking.registerGlobalReceiver(C2SEditorModePayload.TYPE, (payload, context) ->
                QuestEditor.mode(context.player(), payload.enabled())
        );
        ServerPlayNetworking.registerGlobalReceiver(C2SSaveTemplatePayload.TYPE, (payload, context) ->
                QuestEditor.saveTemplate(context.player(), payload)
        );
        // Click actions and locate requests both send a quest id plus a key, and go to separate
        // server handlers.
        ServerPlayNetworking.registerGlobalReceiver(C2SClickActionPayload.TYPE, (payload, context) ->
                ClickActionRunner.run(context.player(), payload.questId(), payload.key())
        );
        ServerPlayNetworking.registerGlobalReceiver(C2SLocatePayload.TYPE, (payload, context) ->
                Locator.run(context.player(), payload.questId(), payload.key())
        );
        // Only the book field of the payload reaches EmergencyItems.claim.
        ServerPlayNetworking.registerGlobalReceiver(C2SEmergencyPayload.TYPE, (payload, context) ->
                EmergencyItems.claim(context.player(), payload.book())
        );
        // Link and output requests for the quest blocks go to QuestBlocks with the full payload
        // and the sender.
        ServerPlayNetworking.registerGlobalReceiver(C2SLinkPayload.TYPE,
                        (payload, context) -> QuestBlocks.link(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(C2SOutputPayload.TYPE,
                        (payload, context) -> QuestBlocks.output(context.player(), payload));
    }

    /**
     * Binds handlers for the clientbound types declared in register(). Seven of them go to
     * ClientQuests.accept; Java picks the matching overload at compile time from each payload's
     * static type, so each type needs its own accept method there.
     */
    public static void registerClient() {
        ClientPlayNetworking.registerGlobalReceiver(S2CQuestBookPayload.TYPE, (payload, context) ->
                ClientQuests.accept(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(S2CProgressPayload.TYPE, (payload, context) ->
                ClientQuests.accept(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(S2CStagesPayload.TYPE, (payload, context) ->
                ClientQuests.accept(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(S2CEditResultPayload.TYPE, (payload, context) ->
                ClientQuests.accept(payload)
        );
        // Opening the book is driven by the server: the payload names both the book and the
        // chapter to show.
        ClientPlayNetworking.registerGlobalReceiver(S2COpenBookPayload.TYPE, (payload, context) ->
                QuestScreen.open(payload.book(), payload.chapter())
        );
        // Templates, locate results, glow, fireworks, scene captures, emergency items and click
        // uses each have their own client holder rather than going through ClientQuests.
        ClientPlayNetworking.registerGlobalReceiver(S2CTemplatesPayload.TYPE, (payload, context) ->
                ClientTemplates.accept(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(S2CLocateResultPayload.TYPE, (payload, context) ->
                LocateResults.accept(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(S2CGlowPayload.TYPE, (payload, context) ->
                Glow.accept(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(S2CCelebratePayload.TYPE, (payload, context) ->
                Fireworks.accept(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(S2CSceneCapturePayload.TYPE, (payload, context) ->
                SceneCaptures.accept(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(S2CEmergencyPayload.TYPE, (payload, context) ->
                Emergency.accept(payload)
        );
        // Refusals and language reloads also land in ClientQuests, next to the quest data they
        // relate to.
        ClientPlayNetworking.registerGlobalReceiver(S2CRefusalPayload.TYPE, (payload, context) ->
                ClientQuests.accept(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(S2CLanguageReloadPayload.TYPE, (payload, context) ->
                ClientQuests.accept(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(S2CClickUsesPayload.TYPE, (payload, context) ->
                ClickUses.accept(payload)
        );
        // Unlike the other receivers, this one opens a screen directly with the payload instead of
        // storing it.
        ClientPlayNetworking.registerGlobalReceiver(S2COutputPayload.TYPE, (payload, context) ->
                OutputPicker.open(payload)
        );
        // Starts is registered as a large payload above and is stored in ClientQuests like the
        // book and progress data.
        ClientPlayNetworking.registerGlobalReceiver(S2CStartsPayload.TYPE, (payload, context) ->
                ClientQuests.accept(payload)
        );
    }

    /**
     * Sends to this one player's connection. Only payload types declared as clientbound in
     * register() have a codec to encode them.
     */
    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    /**
     * Goes over the client's current play connection, so the payload type must be one declared as
     * serverbound in register().
     */
    @Override
    public void sendToServer(CustomPacketPayload payload) {
        ClientPlayNetworking.send(payload);
    }
}
