package com.ixdaria.cardgame.ui.options;

import android.os.Bundle;
import android.view.MenuItem;

import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.cardgame.ui.R;

import java.io.Serializable;

/**
 * Hosts the AvatarSelectionFragment outside the multiplayer menu. The Serializable extra
 * "delegate" (an AvatarSelectionUIDelegate) is passed on to the fragment as its "delegate"
 * argument; the fragment sets the title and reports the choice to the delegate. Up closes it.
 */
public class AvatarSelectionActivity extends AstarActivity {

    public static final String DelegateExtrasKey = "delegate";
    private static final String FragmentTag = "AvatarSelectionFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        setContentView(R.layout.cardgame_avatar_selection_activity);

        // On recreation the fragment manager restores the fragment with its arguments.
        if (savedInstanceState == null) {
            Serializable delegate = getIntent().getSerializableExtra(DelegateExtrasKey);
            if (delegate == null) {
                finish();
                return;
            }

            Bundle args = new Bundle();
            args.putSerializable(DelegateExtrasKey, delegate);

            AvatarSelectionFragment fragment = new AvatarSelectionFragment();
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.avatarSelectionFragmentContainer, fragment, FragmentTag)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
