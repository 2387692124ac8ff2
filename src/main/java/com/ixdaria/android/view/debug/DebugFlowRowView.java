/*
 * Builds one row of a debug panel: an optional title label followed by widgets for each item of a
 * DebugFlowRow, laid out by FlowLayout. Switch items become toggle chips, choice items become an
 * optional label plus one chip per option, info items become monospace text, and action items
 * become tappable chips. Each toggle and choice chip keeps its selected state in its view tag.
 * Click handlers flip or move that state, restyle the chips and then report the new value back to
 * the item.
 */
package com.ixdaria.android.view.debug;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.R;
import com.ixdaria.android.view.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class DebugFlowRowView extends FlowLayout {

    private static final int TitleTextColor = 0xffffffff;
    private static final int TintedChipTextColor = 0xff9fcbff;
    private static final int FilledChipTextColor = 0xffffffff;

    public DebugFlowRowView(Context context, DebugFlowRow row) {
        super(context);
        setBackgroundResource(R.drawable.debug_row_bg);
        setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
        setItemSpacingPx(dpToPx(8));
        setLineSpacingPx(dpToPx(8));
        // The row title is shown only when it is non-null and non-empty.
        if (row.getTitle() != null && row.getTitle().length() > 0) {
            addView(createInlineLabel(row.getTitle()));
        }

        for (DebugItem item : row.getItems()) {
            // Types are checked in this order, so an item implementing several interfaces is shown
            // as the first match, and items matching none add nothing.
            if (item instanceof SwitchDebugItem) {
                addView(createToggleChip((SwitchDebugItem) item));
            } else if (item instanceof ChoiceDebugItem) {
                addChoiceChips((ChoiceDebugItem) item);
            } else if (item instanceof InfoDebugItem) {
                // Info text requests the full row width rather than wrapping to its content.
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                addView(createInfoText((InfoDebugItem) item), params);
            } else if (item instanceof ActionDebugItem) {
                addView(createActionChip((ActionDebugItem) item));
            }
        }
    }

    private TextView createInfoText(InfoDebugItem item) {
        TextView text = new TextView(getContext());
        text.setText(item.getTitle());
        text.setTextColor(TitleTextColor);
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return text;
    }

    private TextView createInlineLabel(String title) {
        TextView label = new TextView(getContext());
        label.setText(title);
        label.setTextColor(TitleTextColor);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        return label;
    }

    private TextView createActionChip(ActionDebugItem item) {
        TextView chip = createChip(item.getTitle());
        chip.setBackgroundResource(R.drawable.debug_chip_tinted_bg);
        chip.setTextColor(TintedChipTextColor);
        chip.setOnClickListener(view -> item.onActivate());
        return chip;
    }

    private TextView createToggleChip(SwitchDebugItem item) {
        TextView chip = createChip(item.getTitle());
        chip.setCompoundDrawablePadding(dpToPx(5));
        // isEnabled is read only here. After construction, the tag set by applyToggleChipState is
        // the chip's state.
        applyToggleChipState(chip, item.isEnabled());
        chip.setOnClickListener(view -> {
            // Reads the Boolean tag, which applyToggleChipState set before any click. The chip is
            // restyled before the callback, so the UI already shows the new state while onChanged
            // runs.
            boolean nextState = !((boolean) chip.getTag());
            applyToggleChipState(chip, nextState);
            item.onChanged(nextState);
        });
        return chip;
    }

    private void applyToggleChipState(TextView chip, boolean enabled) {
        // The tag holds the state that the click handlers read back.
        chip.setTag(enabled);
        chip.setBackgroundResource(enabled ? R.drawable.debug_chip_filled_bg : R.drawable.debug_chip_tinted_bg);
        chip.setTextColor(enabled ? FilledChipTextColor : TintedChipTextColor);
        chip.setCompoundDrawablesRelativeWithIntrinsicBounds(
                enabled ? R.drawable.debug_toggle_check_circle : R.drawable.debug_circle,
                0,
                0,
                0);
        chip.setCompoundDrawableTintList(ColorStateList.valueOf(enabled ? FilledChipTextColor : TintedChipTextColor));
    }

    private void addChoiceChips(ChoiceDebugItem item) {
        if (item.getTitle() != null && item.getTitle().length() > 0) {
            addView(createInlineLabel(item.getTitle()));
        }
        List<String> options = item.getOptions();
        // Filled as the loop runs. Click handlers capture this list, and it is complete by the
        // time any chip can be clicked.
        List<TextView> chips = new ArrayList<>(options.size());
        int selectedIndex = item.getSelectedIndex();
        for (int childIndex = 0; childIndex < options.size(); childIndex++) {
            TextView chip = createChip(options.get(childIndex));
            chip.setCompoundDrawablePadding(dpToPx(5));
            // An out-of-range selectedIndex, such as -1, leaves every chip unselected.
            applyChoiceChipState(chip, childIndex == selectedIndex);
            final int selectedOption = childIndex;
            chip.setOnClickListener(view -> {
                // Clicking the already selected chip does nothing and does not call onChanged.
                boolean selected = (boolean) view.getTag();
                if (selected) {
                    return;
                }
                // Example: with options A, B, C and B selected, clicking C sets the tags to false,
                // false, true and then calls onChanged(2).
                for (int child = 0; child < chips.size(); child++) {
                    applyChoiceChipState(chips.get(child), child == selectedOption);
                }
                item.onChanged(selectedOption);
            });
            chips.add(chip);
            addView(chip);
        }
    }

    private void applyChoiceChipState(TextView chip, boolean selected) {
        chip.setTag(selected);
        chip.setBackgroundResource(selected ? R.drawable.debug_chip_filled_bg : R.drawable.debug_chip_tinted_bg);
        chip.setTextColor(selected ? FilledChipTextColor : TintedChipTextColor);
        chip.setCompoundDrawablesRelativeWithIntrinsicBounds(
                selected ? R.drawable.debug_choice_dot_circle : R.drawable.debug_circle,
                0,
                0,
                0);
        chip.setCompoundDrawableTintList(ColorStateList.valueOf(selected ? FilledChipTextColor : TintedChipTextColor));
    }

    private TextView createChip(String text) {
        TextView chip = new TextView(getContext());
        chip.setText(text);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        chip.setSingleLine(true);
        chip.setEllipsize(TextUtils.TruncateAt.END);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
        chip.setClickable(true);
        chip.setFocusable(true);
        return chip;
    }

    /**
     * Rounds the float dp conversion to whole pixels for padding and spacing.
     */
    private static int dpToPx(float dp) {
        return Math.round(AndroidUtils.dpToPx(dp));
    }
}
