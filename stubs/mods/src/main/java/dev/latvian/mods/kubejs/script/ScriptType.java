// Stand-in for KubeJS's ScriptType: which scripts a binding or event is for.
package dev.latvian.mods.kubejs.script;

public enum ScriptType {
    STARTUP, SERVER, CLIENT;

    public boolean isServer() {
        return this == SERVER;
    }
}
