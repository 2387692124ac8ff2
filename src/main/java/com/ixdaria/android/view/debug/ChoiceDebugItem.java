/*
 * Debug item offering a list of options with one selected index.
 */
package com.ixdaria.android.view.debug;

import java.util.List;

public interface ChoiceDebugItem extends DebugItem {

    List<String> getOptions();

    int getSelectedIndex();

    void onChanged(int selectedIndex);
}
