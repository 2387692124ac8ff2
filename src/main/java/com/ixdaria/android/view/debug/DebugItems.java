/*
 * Static factories that adapt lambdas to the debug item interfaces, so callers can declare
 * actions, toggles, choices and info lines inline. The returned items keep the suppliers and
 * consumers and call them each time a getter or callback runs. Values are therefore read live
 * rather than captured at creation.
 */
package com.ixdaria.android.view.debug;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class DebugItems {

    public static ActionDebugItem action(String title, Runnable onActivate) {
        return new ActionDebugItem() {
            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public void onActivate() {
                onActivate.run();
            }
        };
    }

    public static SwitchDebugItem toggle(String title, Supplier<Boolean> isEnabled, Consumer<Boolean> onChanged) {
        return new SwitchDebugItem() {
            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public boolean isEnabled() {
                // Unboxes the supplier's result, so a supplier returning null makes this throw
                // NullPointerException.
                return isEnabled.get();
            }

            @Override
            public void onChanged(boolean value) {
                onChanged.accept(value);
            }
        };
    }

    public static ChoiceDebugItem choice(
            String title,
            List<String> options,
            Supplier<Integer> selectedIndex,
            Consumer<Integer> onChanged) {
        return new ChoiceDebugItem() {
            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public List<String> getOptions() {
                // Returns the list it was given, not a copy.
                return options;
            }

            @Override
            public int getSelectedIndex() {
                // Unboxing again means a null from the supplier throws here.
                return selectedIndex.get();
            }

            @Override
            public void onChanged(int selectedIndex) {
                onChanged.accept(selectedIndex);
            }
        };
    }

    public static InfoDebugItem info(String title) {
        return new InfoDebugItem() {
            @Override
            public String getTitle() {
                return title;
            }
        };
    }
}
