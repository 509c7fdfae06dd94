/*
 * Stand-in (stubs/) for the KProgressHUD library, which no registry serves: a small dialog with a
 * spinner and a label. Written from this project's callers.
 */
package io.github.rupinderjeet.kprogresshud;

import android.content.Context;

/** SKELETON: to be written. */
public class KProgressHUD {
    public enum Style {
        SPIN_INDETERMINATE
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD();
    }

    public KProgressHUD setStyle(Style style) {
        return this;
    }

    public KProgressHUD setLabel(String label) {
        return this;
    }

    public KProgressHUD show() {
        return this;
    }

    public void dismiss() {
    }

    public boolean isShowing() {
        return false;
    }
}
