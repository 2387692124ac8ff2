package com.ixdaria.android.view;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixdaria.android.ColorUtils;

/**
 * A GameMenuButton as a fragment, for menu layouts that place it by id. The button shows the title
 * with the left label as a smaller second line, and the right label sits at the right end, before
 * the arrow. Values set before the view exists are kept and applied when it is created.
 */
public class GameMenuButtonFragment extends Fragment {

    /**
     * Size of the labels relative to the button's text size.
     */
    private static final float LabelRelativeSize = 0.6f;

    private String title;
    private String leftLabel;
    private String rightLabel;
    private boolean hasArrow = true;
    private View.OnClickListener onClickListener;

    private GameMenuButton button;
    private TextView rightLabelView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());

        button = new GameMenuButton(inflater.getContext());
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        root.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Not clickable, so touches fall through to the button underneath.
        rightLabelView = new TextView(inflater.getContext());
        rightLabelView.setTextColor(Color.WHITE);
        rightLabelView.setShadowLayer(2.0f, 0.0f, 2.0f, ColorUtils.colorFromNormalizedArgb(1.0, 0.07, 0.07, 0.07));
        rightLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize() * LabelRelativeSize);
        rightLabelView.setMaxLines(1);

        FrameLayout.LayoutParams rightLabelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        // The button's own right padding keeps its text clear of the arrow; the label uses the same.
        rightLabelParams.setMarginEnd(button.getPaddingRight());
        root.addView(rightLabelView, rightLabelParams);

        updateViews();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        button = null;
        rightLabelView = null;
    }

    public void setTitle(String title) {
        this.title = title;
        updateViews();
    }

    public void setLeftLabel(String leftLabel) {
        this.leftLabel = leftLabel;
        updateViews();
    }

    public void setRightLabel(String rightLabel) {
        this.rightLabel = rightLabel;
        updateViews();
    }

    public void setHasArrow(boolean hasArrow) {
        this.hasArrow = hasArrow;
        updateViews();
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        updateViews();
    }

    private void updateViews() {
        if (button == null) {
            return;
        }

        SpannableStringBuilder text = new SpannableStringBuilder();
        if (title != null) {
            text.append(title);
        }

        if (leftLabel != null && !leftLabel.isEmpty()) {
            int start = text.length();
            text.append('\n').append(leftLabel);
            text.setSpan(new RelativeSizeSpan(LabelRelativeSize), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        button.setText(text);
        button.setArrow(hasArrow);

        // GameMenuButton calls the listener without a null check, so none is set until one is given.
        if (onClickListener != null) {
            button.setOnClickListener(onClickListener);
        }

        boolean showRightLabel = (rightLabel != null && !rightLabel.isEmpty());
        rightLabelView.setText(showRightLabel ? rightLabel : "");
        rightLabelView.setVisibility(showRightLabel ? View.VISIBLE : View.GONE);
    }
}
