// Stand-in for Minecraft's ClickEvent: what clicking styled text does.
package net.minecraft.network.chat;

/**
 * Only three actions exist here; the game's ClickEvent also opens URLs and suggests commands,
 * among others.
 */
public sealed interface ClickEvent {
    String action();

    record RunCommand(String command) implements ClickEvent {
        @Override
        public String action() {
            return "run_command";
        }
    }

    record OpenFile(String path) implements ClickEvent {
        @Override
        public String action() {
            return "open_file";
        }
    }

    record CopyToClipboard(String value) implements ClickEvent {
        @Override
        public String action() {
            return "copy_to_clipboard";
        }
    }
}
