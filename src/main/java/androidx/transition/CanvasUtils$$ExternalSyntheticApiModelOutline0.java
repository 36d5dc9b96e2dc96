/*
 * Three overloaded static helpers each do one platform API step: casting an object to an
 * insets-control listener, building touch-delegate info from a map, and setting an editor's
 * accepted content MIME types.
 */
package androidx.transition;

import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

public final class CanvasUtils$$ExternalSyntheticApiModelOutline0 {
    public static WindowInsetsController.OnControllableInsetsChangedListener m(Object value) {
        // A non-null value of another type throws ClassCastException here.
        return (WindowInsetsController.OnControllableInsetsChangedListener) value;
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static void m(EditorInfo info, String[] contentMimeTypes) {
        // Assigns the array reference itself, so later changes to the array show through this
        // EditorInfo.
        info.contentMimeTypes = contentMimeTypes;
    }
}
