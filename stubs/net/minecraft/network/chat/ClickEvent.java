// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.network.chat;

public record ClickEvent(ClickEvent.Action action, String value) {
    public enum Action { RUN_COMMAND }
}
