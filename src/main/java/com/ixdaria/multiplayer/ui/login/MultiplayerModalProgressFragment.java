package com.ixdaria.multiplayer.ui.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixdaria.multiplayer.ui.R;

/**
 * A spinner with a message over the whole screen, taking every touch while it shows (logging in,
 * connecting, joining a game). The message may be set before the view exists; it is shown once
 * it does.
 */
public class MultiplayerModalProgressFragment extends Fragment {

    private static final String MessageKey = "MultiplayerModalProgressMessage";

    private String message;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (message == null && savedInstanceState != null) {
            message = savedInstanceState.getString(MessageKey);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.multiplayer_modal_progress_fragment, container, false);

        // Touches stop here instead of reaching the screen below.
        view.setClickable(true);
        view.setFocusable(true);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateMessage();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(MessageKey, message);
    }

    public void setMessage(String message) {
        this.message = message;

        updateMessage();
    }

    public String getMessage() {
        return message;
    }

    private void updateMessage() {
        View view = getView();
        if (view != null) {
            TextView messageTextView = view.findViewById(R.id.textViewProgressMessage);
            messageTextView.setText((message != null) ? message : "");
        }
    }
}
