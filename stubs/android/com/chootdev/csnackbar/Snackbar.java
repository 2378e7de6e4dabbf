// Stand-in for the com.chootdev.csnackbar library (not served by any registry): shows one content
// view over a parent ViewGroup, configured through static calls, until dismiss() or its duration ends.
package com.chootdev.csnackbar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class Snackbar {
    private static Context context;
    private static ViewGroup parent;
    private static Type type = Type.UPDATE;
    private static View content;
    private static int gravity;
    private static boolean fill;
    private static Duration duration = Duration.INFINITE;
    private static FrameLayout shown;

    private Snackbar() {
    }

    public static void with(Context context, ViewGroup parent) {
        Snackbar.context = context;
        Snackbar.parent = parent;
    }

    public static void type(Type type) {
        Snackbar.type = type;
    }

    public static void contentView(View content, int gravity) {
        Snackbar.content = content;
        Snackbar.gravity = gravity;
    }

    /**
     * true: the content takes the parent's full width.
     */
    public static void fillParent(boolean fill) {
        Snackbar.fill = fill;
    }

    public static void duration(Duration duration) {
        Snackbar.duration = duration;
    }

    /**
     * Replaces any snackbar still shown. The content sits in a frame covering the parent, at the
     * given gravity, on top of the parent's other children.
     */
    public static void show() {
        dismiss();
        if (content.getParent() != null) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        content.setBackgroundColor(type.color);
        final FrameLayout frame = new FrameLayout(context);
        frame.addView(content, new FrameLayout.LayoutParams(
                fill ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        parent.addView(frame, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shown = frame;
        if (duration.millis > 0) {
            frame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (shown == frame) {
                        dismiss();
                    }
                }
            }, duration.millis);
        }
    }

    public static void dismiss() {
        if (shown != null) {
            ((ViewGroup) shown.getParent()).removeView(shown);
            shown = null;
        }
    }
}
