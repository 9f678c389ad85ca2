// Stand-in for Minecraft's keyboard handler: the clipboard, printed when it changes.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String value) {
        clipboard = value;
        System.out.println("[clipboard] " + value);
    }

    public String getClipboard() {
        return clipboard;
    }
}
