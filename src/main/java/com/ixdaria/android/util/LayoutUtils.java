/*
 * Static helpers for laying views out around window insets and for measuring text.
 * applyWindowInsetsListener keeps the injector's shared "SafeArea" object current and notifies the
 * registered observers when it changes. The padding helpers copy inset values onto view padding,
 * for all sides at once or for chosen edges. Other helpers give the corner radius for a display
 * corner, re-point one ConstraintLayout constraint, and measure the tight box around a TextView's
 * text.
 */
package com.ixdaria.android.util;

import android.os.Build;
import android.text.Layout;
import android.util.Size;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;

import com.ixdaria.android.AppWindow;
import com.ixdaria.android.Edge;
import com.ixdaria.android.R;
import com.ixdaria.android.Resources;
import com.ixdaria.android.SafeArea;
import com.ixdaria.android.SafeAreaChangeObserver;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.List;
import java.util.function.Consumer;

public class LayoutUtils {

    public static void applyWindowInsetsListener(View view, Consumer<SafeArea> callback) {
        // On each insets dispatch a SafeArea is built from the app window and the insets. It
        // replaces the registered one and reaches every observer only when it differs, but the
        // callback gets it every time.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            SafeArea safeArea = SafeArea.build((AppWindow) DependencyInjector.getObjectWithGlobalId("AppWindow"), insets);

            if (!safeArea.equals(DependencyInjector.getObjectWithGlobalId("SafeArea"))) {
                DependencyInjector.registerObject(safeArea, "SafeArea");

                for (SafeAreaChangeObserver observer : (List<SafeAreaChangeObserver>) DependencyInjector.getObjectWithGlobalId("SafeAreaChangeObservers")) {
                    observer.onSafeAreaChanged(safeArea);
                }
            }

            callback.accept(safeArea);

            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });

        // Posting hands the callback the currently registered SafeArea once the view's message
        // queue runs, before any new dispatch may arrive.
        view.post(() -> {
            callback.accept((SafeArea) DependencyInjector.getObjectWithGlobalId("SafeArea"));
        });

        // Asks for a fresh insets pass so the listener above runs at least once.
        ViewCompat.requestApplyInsets(view);
    }

    public static int getTopLeftRoundedCornerRadius(WindowInsets insets) {
        return getRoundedCornerRadius(insets, RoundedCorner.POSITION_TOP_LEFT);
    }

    public static int getTopRightRoundedCornerRadius(WindowInsets insets) {
        return getRoundedCornerRadius(insets, RoundedCorner.POSITION_TOP_RIGHT);
    }

    /**
     * On API 31 and above the display's reported radius is used. When a corner has no rounding, or
     * on older releases, the same fallback dimension is returned, so callers always get a
     * positive-looking radius rather than zero.
     */
    public static int getRoundedCornerRadius(WindowInsets insets, int corner) {
        int cornerRadius;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            RoundedCorner roundedCorner = insets.getRoundedCorner(corner);

            if (roundedCorner != null) {
                cornerRadius = roundedCorner.getRadius();

            } else {
                cornerRadius = Resources.dimenPx(R.dimen.old_device_rounded_corner_simulated_radius);
            }

        } else {
            cornerRadius = Resources.dimenPx(R.dimen.old_device_rounded_corner_simulated_radius);
        }

        return cornerRadius;
    }

    public static void applyPaddingIfChanged(View view, Insets insets) {
        // setPadding is called only when at least one of the four sides differs from the insets.
        if (isPaddingChanged(view, insets)) {
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        }
    }

    /**
     * Only the listed edges are compared and set; the other sides keep their current padding, and
     * a duplicate edge is simply checked again.
     */
    public static void applyPaddingIfChanged(View view, Insets insets, Edge[] paddingEdges) {
        for (Edge e : paddingEdges) {
            int before = getPaddingForEdge(view, e);
            int now = getInsetForEdge(insets, e);

            if (before != now) {
                setPaddingForEdge(view, e, now);
            }
        }
    }

    public static boolean isPaddingChanged(View view, Insets insets) {
        boolean changedLeft = view.getPaddingLeft() != insets.left;
        boolean changedRight = view.getPaddingRight() != insets.right;
        boolean changedTop = view.getPaddingTop() != insets.top;
        boolean changedBottom = view.getPaddingBottom() != insets.bottom;

        return changedLeft || changedRight || changedTop || changedBottom;
    }

    private static int getPaddingForEdge(View view, Edge e) {
        int padding;

        if (e == Edge.Top) {
            padding = view.getPaddingTop();

        } else if (e == Edge.Left) {
            padding = view.getPaddingLeft();

        } else if (e == Edge.Right) {
            padding = view.getPaddingRight();

        } else {
            // Any Edge other than Top, Left or Right is treated as Bottom, here and in the two
            // helpers below.
            padding = view.getPaddingBottom();
        }

        return padding;
    }

    private static int getInsetForEdge(Insets insets, Edge e) {
        int padding;

        if (e == Edge.Top) {
            padding = insets.top;

        } else if (e == Edge.Left) {
            padding = insets.left;

        } else if (e == Edge.Right) {
            padding = insets.right;

        } else {
            padding = insets.bottom;
        }

        return padding;
    }

    private static void setPaddingForEdge(View view, Edge e, int value) {
        if (e == Edge.Top) {
            view.setPadding(view.getPaddingLeft(), value, view.getPaddingRight(), view.getPaddingBottom());

        } else if (e == Edge.Left) {
            view.setPadding(value, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());

        } else if (e == Edge.Right) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), value, view.getPaddingBottom());

        } else {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), value);
        }
    }

    /**
     * Starts from a copy of the layout's current constraints, so only the one anchor changes when
     * the set is applied back.
     */
    public static void swapConstraint(ConstraintLayout layout, int viewId, int sideToClear, int newTarget, int newSide, int marginPx) {
        ConstraintSet set = new ConstraintSet();

        // clone current constraints
        set.clone(layout);

        // clear the old connection
        set.clear(viewId, sideToClear);

        // create the new one
        set.connect(viewId, sideToClear, newTarget, newSide);

        // A negative marginPx skips setMargin, leaving the margin as it stands in the set.
        if (marginPx >= 0) {
            set.setMargin(viewId, sideToClear, marginPx);
        }

        // push changes back into the layout
        set.applyTo(layout);
    }

    @NonNull
    public static Size getBoundingSizePx(TextView textView, int maxWidthPx) {
        // Width may grow up to maxWidthPx and height is unbounded, so the text wraps at the limit
        // and the measured height covers every line.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(maxWidthPx, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthSpec, heightSpec);

        int actualHeight = textView.getMeasuredHeight();

        Layout layout = textView.getLayout();
        float maxLineWidth = 0f;

        if (layout != null) {
            for (int i = 0; i < layout.getLineCount(); i++) {
                maxLineWidth = Math.max(maxLineWidth, layout.getLineWidth(i));
            }
        }

        // Despite its name this value is the width: the widest laid-out line, rounded up, plus the
        // compound paddings. Lines of 120.3 and 98 px with 8 px on each side give 121 + 16 = 137;
        // with no layout only the paddings remain.
        int padding = (int) Math.ceil(maxLineWidth) + textView.getCompoundPaddingLeft() + textView.getCompoundPaddingRight();

        return new Size(padding, actualHeight);
    }
}
