/*
 * Connects the quest mod to KubeJS. init registers the event bridge as a quest listener, points
 * the condition and item-filter hooks at it, and adds the content callback only on the client
 * dist. registerEvents exposes the event group. registerBindings gives server scripts QuestApi
 * under the name EmbersQuesting.
 */
package dev.pellatec.embersquesting.kubejs;

import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingRegistry;
import dev.pellatec.embersquesting.server.QuestApi;
import dev.pellatec.embersquesting.server.QuestEvents;
import dev.pellatec.embersquesting.server.compat.Hooks;

import net.neoforged.fml.loading.FMLEnvironment;

public class EqKubeJSPlugin implements KubeJSPlugin {

    @Override
    public void init() {
        QuestEvents.register(new EqKubeEvents());
        Hooks.kubeCondition = EqKubeEvents::condition;
        Hooks.kubeItemFilter = EqKubeEvents::itemFilter;
        // The content callback is only registered on the client dist, where the content handler is
        // posted.
        if (FMLEnvironment.getDist().isClient()) EqKubeEvents.registerClient();
    }

    @Override
    public void registerEvents(EventGroupRegistry registry) {
        registry.register(EqKubeEvents.GROUP);
    }

    @Override
    public void registerBindings(BindingRegistry bindings) {
        // Only server script contexts get the QuestApi binding.
        if (bindings.type().isServer()) bindings.add("EmbersQuesting", QuestApi.class);
    }
}
