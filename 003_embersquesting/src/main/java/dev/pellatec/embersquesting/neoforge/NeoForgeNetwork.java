/*
 * Wires the mod's network messages into NeoForge. The static register method takes NeoForge's
 * payload registration event and binds each payload type and its stream codec to a handler. Each
 * server-to-client payload is bound to a client-side class. Each client-to-server payload is bound
 * to a server-side routine that takes the sending player from the handler context, cast to
 * ServerPlayer. The instance methods implement NetworkHelper's two send operations through
 * NeoForge's distributors, so a payload has to be registered here before it can be sent through
 * them.
 */
package dev.pellatec.embersquesting.neoforge;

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

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** NeoForge packet wiring. */
public class NeoForgeNetwork implements NetworkHelper {

    /** Registers every payload type with its handler under protocol version "2". */
    public static void register(RegisterPayloadHandlersEvent event) {
        // All payloads below share the version string "2", which NeoForge compares between client
        // and server when it negotiates a connection. Changing the wire format of any codec here
        // calls for changing this string.
        PayloadRegistrar registrar = event.registrar("2");

        /* server -> client */
        registrar.playToClient(S2CQuestBookPayload.TYPE, S2CQuestBookPayload.STREAM_CODEC,
                (p, ctx) -> ClientQuests.accept(p));
        // Several clientbound types (progress, stages, edit results, refusals, language reload,
        // starts, and the quest book above) all go to ClientQuests.accept, which chooses its
        // handling by the payload's static type.
        registrar.playToClient(S2CProgressPayload.TYPE, S2CProgressPayload.STREAM_CODEC,
                (p, ctx) -> ClientQuests.accept(p));
        registrar.playToClient(S2CStagesPayload.TYPE, S2CStagesPayload.STREAM_CODEC,
                (p, ctx) -> ClientQuests.accept(p));
        registrar.playToClient(S2CEditResultPayload.TYPE, S2CEditResultPayload.STREAM_CODEC,
                (p, ctx) -> ClientQuests.accept(p));
        // Unlike the other clientbound handlers, this one passes the payload's book and chapter
        // fields rather than the whole payload.
        registrar.playToClient(S2COpenBookPayload.TYPE, S2COpenBookPayload.STREAM_CODEC,
                (p, ctx) -> QuestScreen.open(p.book(), p.chapter()));
        // Templates, locate results, glow, celebration, scene capture and emergency data each go
        // to their own client class, one class per payload type.
        registrar.playToClient(S2CTemplatesPayload.TYPE, S2CTemplatesPayload.STREAM_CODEC,
                (p, ctx) -> ClientTemplates.accept(p));
        registrar.playToClient(S2CLocateResultPayload.TYPE, S2CLocateResultPayload.STREAM_CODEC,
                (p, ctx) -> LocateResults.accept(p));
        registrar.playToClient(S2CGlowPayload.TYPE, S2CGlowPayload.STREAM_CODEC,
                (p, ctx) -> Glow.accept(p));
        registrar.playToClient(S2CCelebratePayload.TYPE, S2CCelebratePayload.STREAM_CODEC,
                (p, ctx) -> Fireworks.accept(p));
        registrar.playToClient(S2CSceneCapturePayload.TYPE, S2CSceneCapturePayload.STREAM_CODEC,
                (p, ctx) -> SceneCaptures.accept(p));
        registrar.playToClient(S2CEmergencyPayload.TYPE, S2CEmergencyPayload.STREAM_CODEC,
                (p, ctx) -> Emergency.accept(p));
        // Refusal payloads go to ClientQuests. On the server, Refusal.tell takes the results of
        // the submit, accept and abandon handlers below.
        registrar.playToClient(S2CRefusalPayload.TYPE, S2CRefusalPayload.STREAM_CODEC,
                (p, ctx) -> ClientQuests.accept(p));
        registrar.playToClient(S2CLanguageReloadPayload.TYPE, S2CLanguageReloadPayload.STREAM_CODEC,
                (p, ctx) -> ClientQuests.accept(p));
        // Click-use data goes to ClickUses. The click actions themselves arrive on the server
        // through C2SClickActionPayload.
        registrar.playToClient(S2CClickUsesPayload.TYPE, S2CClickUsesPayload.STREAM_CODEC,
                (p, ctx) -> ClickUses.accept(p));
        registrar.playToClient(S2CStartsPayload.TYPE, S2CStartsPayload.STREAM_CODEC,
                (p, ctx) -> ClientQuests.accept(p));
        // Output data opens OutputPicker. The picker's reply comes back as C2SOutputPayload, which
        // QuestBlocks.output handles at the end of this method.
        registrar.playToClient(S2COutputPayload.TYPE, S2COutputPayload.STREAM_CODEC,
                (p, ctx) -> OutputPicker.open(p));

        /* client -> server */
        registrar.playToServer(C2SSubmitTaskPayload.TYPE, C2SSubmitTaskPayload.STREAM_CODEC,
                (p, ctx) -> Refusal.tell((ServerPlayer) ctx.player(),
                        TaskRunner.submit((ServerPlayer) ctx.player(), p.questId(), p.taskIndex())));
        // Listen payloads are passed whole to TaskEvents.listen, along with the player who sent
        // them.
        registrar.playToServer(C2SListenPayload.TYPE, C2SListenPayload.STREAM_CODEC,
                (p, ctx) -> TaskEvents.listen((ServerPlayer) ctx.player(), p));
        // Accept and abandon follow the same pattern as task submission. The engine call runs
        // first, and its return value is then given to Refusal.tell for the same player.
        registrar.playToServer(C2SAcceptPayload.TYPE, C2SAcceptPayload.STREAM_CODEC,
                (p, ctx) -> Refusal.tell((ServerPlayer) ctx.player(),
                        QuestEngine.tryAccept((ServerPlayer) ctx.player(), p.questId())));
        // The third argument to tryAbandon is always false on this network path.
        registrar.playToServer(C2SAbandonPayload.TYPE, C2SAbandonPayload.STREAM_CODEC,
                (p, ctx) -> Refusal.tell((ServerPlayer) ctx.player(),
                        QuestEngine.tryAbandon((ServerPlayer) ctx.player(), p.questId(), false)));
        // Progress and give-item payloads are forwarded whole, with no checks in this class.
        // Whatever validation they get happens in ProgressAdmin.apply and GiveItem.apply.
        registrar.playToServer(C2SProgressPayload.TYPE, C2SProgressPayload.STREAM_CODEC,
                (p, ctx) -> ProgressAdmin.apply((ServerPlayer) ctx.player(), p));
        registrar.playToServer(C2SGiveItemPayload.TYPE, C2SGiveItemPayload.STREAM_CODEC,
                (p, ctx) -> GiveItem.apply((ServerPlayer) ctx.player(), p));
        // A negative choice means no reward choice was sent. For example, -1 becomes
        // OptionalInt.empty() and 2 becomes OptionalInt.of(2), so 0 is still a valid choice index.
        registrar.playToServer(C2SClaimPayload.TYPE, C2SClaimPayload.STREAM_CODEC,
                (p, ctx) -> RewardEngine.claim((ServerPlayer) ctx.player(), p.questId(),
                        p.choice() < 0 ? OptionalInt.empty() : OptionalInt.of(p.choice())));
        // Claim-all carries no fields the handler reads. Only the sending player is passed on.
        registrar.playToServer(C2SClaimAllPayload.TYPE, C2SClaimAllPayload.STREAM_CODEC,
                (p, ctx) -> RewardEngine.claimAll((ServerPlayer) ctx.player()));
        // All three editor payloads (edit, editor mode, save template) go to QuestEditor, keyed by
        // the sending player.
        registrar.playToServer(C2SEditPayload.TYPE, C2SEditPayload.STREAM_CODEC,
                (p, ctx) -> QuestEditor.apply((ServerPlayer) ctx.player(), p));
        registrar.playToServer(C2SEditorModePayload.TYPE, C2SEditorModePayload.STREAM_CODEC,
                (p, ctx) -> QuestEditor.mode((ServerPlayer) ctx.player(), p.enabled()));
        registrar.playToServer(C2SSaveTemplatePayload.TYPE, C2SSaveTemplatePayload.STREAM_CODEC,
                (p, ctx) -> QuestEditor.saveTemplate((ServerPlayer) ctx.player(), p));
        // Click actions and locate requests both send a quest id and a key, but they go to
        // separate server classes.
        registrar.playToServer(C2SClickActionPayload.TYPE, C2SClickActionPayload.STREAM_CODEC,
                (p, ctx) -> ClickActionRunner.run((ServerPlayer) ctx.player(), p.questId(), p.key()));
        registrar.playToServer(C2SLocatePayload.TYPE, C2SLocatePayload.STREAM_CODEC,
                (p, ctx) -> Locator.run((ServerPlayer) ctx.player(), p.questId(), p.key()));
        // The emergency claim passes the payload's book field. Its clientbound counterpart,
        // S2CEmergencyPayload, is handled by the client's Emergency class.
        registrar.playToServer(C2SEmergencyPayload.TYPE, C2SEmergencyPayload.STREAM_CODEC,
                (p, ctx) -> EmergencyItems.claim((ServerPlayer) ctx.player(), p.book()));
        // Link and output payloads both go to QuestBlocks, which receives the whole payload
        // together with the sender.
        registrar.playToServer(C2SLinkPayload.TYPE, C2SLinkPayload.STREAM_CODEC,
                (p, ctx) -> QuestBlocks.link((ServerPlayer) ctx.player(), p));
        registrar.playToServer(C2SOutputPayload.TYPE, C2SOutputPayload.STREAM_CODEC,
                (p, ctx) -> QuestBlocks.output((ServerPlayer) ctx.player(), p));
    }

    /**
     * Server-side send. The payload's type must have been registered with playToClient in register
     * for NeoForge to encode it with the matching codec.
     */
    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Sends only to this one player's connection.
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Client-side send. It pairs with the playToServer registrations, whose handlers receive the
     * sender from the context.
     */
    @Override
    public void sendToServer(CustomPacketPayload payload) {
        // Goes through NeoForge's client-side distributor, which sends over the local client's
        // connection to the server it is joined to.
        ClientPacketDistributor.sendToServer(payload);
    }
}
