package com.ixdaria.cardgame.ui.options;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.ixdaria.cardgame.ui.R;

/**
 * A preference row with a title, a summary and a button. Subclasses set the button's click
 * listener in onBindViewHolder, after calling this one (button is null before the first bind).
 */
public class ButtonPreference extends Preference {

    protected Button button;
    private String buttonText;

    public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.cardgame_preference_button);
    }

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.cardgame_preference_button);
    }

    public ButtonPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.cardgame_preference_button);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        button = (Button) holder.findViewById(R.id.preferenceButton);
        button.setText(buttonText);
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;

        if (button != null) {
            button.setText(buttonText);
        }
    }
}
