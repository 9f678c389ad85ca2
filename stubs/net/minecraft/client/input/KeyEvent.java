// Stand-in for a key event: GLFW key code and modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }

    public boolean hasControlDown() {
        return (modifiers & 2) != 0;
    }

    public boolean isEscape() {
        return key == 256;
    }

    public boolean isSelectAll() {
        return key == 65 && hasControlDown() && !hasShiftDown();
    }

    public boolean isCopy() {
        return key == 67 && hasControlDown();
    }
}
