/*
 * Vertical list that renders debug sections, each as an all-caps title followed by one
 * DebugFlowRowView per row. setSections replaces all existing content, so it can be called again
 * to rebuild the panel.
 */
package com.ixdaria.android.view.debug;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.R;

import java.util.List;

public class DebugSectionsView extends LinearLayout {

    public DebugSectionsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public DebugSectionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public DebugSectionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public void setSections(List<DebugSection> sections) {
        // Clears previous content first, so repeated calls replace the sections rather than
        // appending to them.
        removeAllViews();
        for (DebugSection section : sections) {
            addSectionViews(section);
        }
    }

    private void addSectionViews(DebugSection section) {
        TextView categoryTitle = new TextView(getContext());
        categoryTitle.setTextAppearance(R.style.AstarPreferenceCategoryTitleTextAppearance);
        categoryTitle.setText(section.getTitle());
        categoryTitle.setAllCaps(true);
        categoryTitle.setPadding(dpToPx(4), dpToPx(18), dpToPx(4), dpToPx(6));
        addView(categoryTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        List<DebugFlowRow> rows = section.getRows();
        for (int childIndex = 0; childIndex < rows.size(); childIndex++) {
            DebugFlowRowView rowView = new DebugFlowRowView(getContext(), rows.get(childIndex));
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Rows after the first get a small gap. The first row sits directly under the title,
            // whose bottom padding spaces it.
            if (childIndex > 0) {
                lp.topMargin = dpToPx(3);
            }
            addView(rowView, lp);
        }
    }

    private static int dpToPx(float dp) {
        return Math.round(AndroidUtils.dpToPx(dp));
    }
}
