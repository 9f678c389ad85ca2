package dev.eyw.chatutils;

/**
 * Drives the eased width animation of the chat box. State is kept in static fields.
 */
public final class ChatBoxAnimation {

    /**
     * A negative width means the animation has not started yet. The next advance() then starts it
     * from the collapsed width. reset() returns it to this state.
     */
    private static float current = -1f;
    private static int lastTarget = -1;
    private static int lastBarRight = -1;

    private ChatBoxAnimation() {}

    public static void reset() {
        current = -1f;
        lastTarget = -1;
        lastBarRight = -1;
    }

    /** The width the box shrinks to when there is nothing to show. */
    public static int collapsedWidth(int full) {
        return Math.min(90, full);
    }

    /**
     * Where the box should be heading. The target grows with the text width, but never dips below
     * {@link #collapsedWidth(int)} or above the full size.
     */
    public static int targetWidth(int full, int textWidth) {
        int collapsed = collapsedWidth(full);
        if (textWidth <= 0) {
            return collapsed;
        }
        // The extra 20 is padding past the text. Example: full 320, text 100 gives 90 + 100 + 20 =
        // 210. The result is kept within [90, 320]. The minimum never exceeds the maximum, because
        // collapsedWidth() is at most full.
        return Math.clamp(collapsed + textWidth + 20, collapsed, full);
    }

    /**
     * Moves the animation one frame towards its target and returns the current width. The
     * step is clamped to a fixed range and the width snaps to the target once it is close.
     */
    public static int advance(int full, int textWidth, float step) {
        int target = targetWidth(full, textWidth);
        if (current < 0f) {
            current = collapsedWidth(full);
        }
        float delta = target - current;
        // Each frame covers 5% to 60% of the remaining distance, whatever step is passed in.
        current += delta * Math.clamp(step, 0.05f, 0.6f);
        // Easing only ever approaches the target. This snap lets the width actually reach it
        // instead of creeping forever.
        if (Math.abs(target - current) < 2f) {
            current = target;
        }
        lastTarget = target;
        return Math.round(current);
    }

    public static int current() {
        return current < 0f ? -1 : Math.round(current);
    }

    public static int lastTarget() {
        return lastTarget;
    }

    public static void recordBarRight(int value) {
        lastBarRight = value;
    }

    public static int lastBarRight() {
        return lastBarRight;
    }
}
