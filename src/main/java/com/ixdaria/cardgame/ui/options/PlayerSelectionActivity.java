/*
 * Lets the user pick which AI personality plays at one seat, or switch that seat to a custom
 * player with an editable name, an avatar and an optional extra setting that subclasses define.
 * onCreate reads the seat from the launching intent and the skill level from the personality
 * database. onResume reloads the offered personalities and the current choice, and tile taps write
 * the choice back to the database. The inner adapter builds the list as rows of two personality
 * tiles, then a header, the custom tile, and editor rows that appear only while no personality is
 * selected. The custom name is saved to the key-value store on focus loss, on Done and on pause,
 * and an analytics event is sent when the screen pauses without a configuration change.
 */
package com.ixdaria.cardgame.ui.options;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.SafeArea;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.util.LayoutUtils;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonality;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityDatabase;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityPlayerLayout;
import com.ixdaria.cardgame.ui.avatars.AIAvatarSelectionUIDelegate;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.json.IntEnumerable;
import com.ixdaria.multiplayer.ui.CardGamePlayerImageService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An Activity that allows you to select the personality of a player.
 *
 * Subclasses that show the custom extra row need to implement several methods
 * to enable the extra (non-player) setting shown per position.
 */
public class PlayerSelectionActivity extends AstarActivity {
    /**
     * Length in milliseconds of the fade that applyCollapsedWithFade plays when an editor row is
     * first shown or hidden.
     */
    private static final long FADE_MS = 200L;

    /**
     * Extra to hold the position of this player
     */
    public static final String EXTRA_POSITION = "com.ixdaria.cardgame.ui.options.EXTRA_POSITION";

    /* Injected dependencies */
    protected AIPersonalityDatabase aiPersonalityDatabase;
    protected CardGamePlayerImageService cardGamePlayerImageService;
    protected AppKeyValueStore appKeyValueStore;
    protected Analytics analytics;

    /**
     * Created in onCreate and rebound through notifyDataSetChanged after every change to the
     * personalities, the selection or showCustomEditorRows.
     */
    private PlayerSelectionAdapter adapter;
    /**
     * Personalities offered for the current position and skill level, reloaded in onResume;
     * personality i is drawn in list row i / 2, left half when i is even.
     */
    private List<AIPersonality> personalities = new ArrayList<>();
    /**
     * Seat being edited, taken from EXTRA_POSITION with Bottom as fallback; it picks the name key,
     * the custom avatar and tile, and the analytics value.
     */
    private RelativePlayerPosition position;
    private AiLevel skillLevel;
    /**
     * Null means the custom player is chosen; this drives tile highlighting, scrolling, and
     * whether the avatar and extra rows react to taps.
     */
    private AIPersonality selectedPersonality;
    private ListView listView;

    /**
     * When true the adapter adds the name and image rows, plus the extra row if
     * showCustomExtraView returns true.
     */
    private boolean showCustomEditorRows = false;
    /**
     * Name field most recently wired by the adapter, or null until the name row is first bound;
     * commitOrRevertCustomNameIfNeeded returns at once while it is null.
     */
    private EditText customNameEditText;

    /**
     * Each call names a service and the field it fills; onCreate already reads
     * aiPersonalityDatabase, so that dependency has to be in place before onCreate runs.
     */
    public PlayerSelectionActivity() {
        DependencyInjector.requestInjection(this, "AIPersonalityDatabase", "aiPersonalityDatabase");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "CardGamePlayerImageService", "cardGamePlayerImageService");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_player_selection);
        super.onCreate(savedInstanceState);
        setupActionBar();
        this.listView = findViewById(R.id.playerListView);
        this.position = readPositionFromIntent(getIntent());
        // The skill level is read at creation and again whenever a new intent changes the
        // position, and reused for every lookup and selection for that position.
        this.skillLevel = this.aiPersonalityDatabase.skillLevel(this.position);
        // The adapter is attached while the list is still empty; onResume loads the personalities
        // and the selection and then notifies it.
        this.adapter = new PlayerSelectionAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void applyInsets(SafeArea safeArea) {
        super.applyInsets(safeArea);

        final ListView listView = findViewById(R.id.playerListView);

        Insets insets = safeArea.getInsetsPx();
        int topBottomPadding = getResources().getDimensionPixelSize(R.dimen.player_selection_list_top_bottom_padding);
        // Adds the fixed list padding on top of the system insets, e.g. a top inset of 24 px and a
        // padding of 16 px give 40 px; left and right get only the insets.
        Insets paddingInsets = Insets.of(insets.left, insets.top + topBottomPadding, insets.right, insets.bottom + topBottomPadding);
        LayoutUtils.applyPaddingIfChanged(listView, paddingInsets);

        // scrollToSelectedPersonality uses the list's top padding as its offset, so it is run
        // again once the padding may have changed.
        scrollToSelectedPersonality();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // Returning true for every item marks all menu selections as handled; only the Up button
        // finishes the screen.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume covers returning from AvatarSelectionActivity and a seat
        // change made in onNewIntent; the notify below rebinds rows so the new avatar and name
        // appear.
        this.personalities = this.aiPersonalityDatabase.availablePersonalitiesForPosition(this.position, this.skillLevel);
        this.selectedPersonality = this.aiPersonalityDatabase.personalityForPosition(this.position);

        // If no personality is selected, show the custom editor rows
        this.showCustomEditorRows = (this.selectedPersonality == null);

        this.adapter.notifyDataSetChanged();
        scrollToSelectedPersonality();

        updateTitle();
    }

    /**
     * Maps the selection to an adapter row; with 5 personalities, custom mode and no extra row
     * there are 3 pair rows, a header, the tile and 2 editors, so it scrolls to row 6.
     */
    private void scrollToSelectedPersonality() {
        int position;
        if (this.selectedPersonality == null) {
            // Scroll to bottom because all the Custom stuff is visible
            position = adapter.getCount() - 1;
        }
        else {
            // Each row holds two personalities
            int index = this.personalities.indexOf(this.selectedPersonality);
            // An index of 3 gives row 1; a selection not in the list gives -1 and falls back to
            // row 0.
            position = index>=0 ? index / 2 : 0;
        }
        // The row is pinned just below the top padding, so it is not hidden under the inset area.
        this.listView.setSelectionFromTop(position, this.listView.getPaddingTop());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Commit or revert custom name if editing is in progress
        commitOrRevertCustomNameIfNeeded();

        // The name was already committed above, so an edit in progress is stored even across a
        // rotation; only the analytics event is skipped then.
        if (isChangingConfigurations()) {
            // Not really ending, don't track and don't do anything else
            return;
        }

        // Map.of does not allow null values, so the personality label falls back to "Custom" when
        // none is selected.
        analytics.trackEvent("PlayerSelectionEnded", Map.of("Position", this.position.intValue(),
                "SkillLevel", this.skillLevel.intValue(),
                "Personality", (this.selectedPersonality != null) ? this.selectedPersonality.getName() : "Custom"));
    }

    /**
     * Reuses this screen for another seat: the intent is stored so later getIntent calls see it,
     * and the position, skill level and name field are switched to the new seat, while onResume,
     * which follows a new intent, reloads the list and selection.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        this.position = readPositionFromIntent(intent);
        this.skillLevel = this.aiPersonalityDatabase.skillLevel(this.position);
        if (this.customNameEditText != null) {
            this.customNameEditText.setText(this.appKeyValueStore.getString(getNameKey()));
        }
        updateTitle();
    }

    /**
     * Top is called "Partner Player" when the database reports a human partner there; any other
     * seat reads as its enum name plus " Opponent", e.g. "Left Opponent".
     */
    protected void updateTitle() {
        if (this.position!=null) {
            if ((this.position == RelativePlayerPosition.Top) && this.aiPersonalityDatabase.topPlayerIsHumanPartner()) {
                getSupportActionBar().setTitle("Partner Player");
            } else {
                getSupportActionBar().setTitle(this.position.name() + " Opponent");
            }
        }
    }

    /**
     * A null intent, an absent extra, or an int that fromIntValue maps to null all give Bottom.
     */
    private RelativePlayerPosition readPositionFromIntent(Intent intent) {
        if (intent == null) {
            return RelativePlayerPosition.Bottom;
        }

        RelativePlayerPosition position = RelativePlayerPosition.fromIntValue(intent.getIntExtra(EXTRA_POSITION, RelativePlayerPosition.Bottom.intValue()));
        if (position != null) {
            return position;
        } else {
            return RelativePlayerPosition.Bottom;
        }
    }

    // --- Template methods that subclasses must implement ---

    protected Class<? extends Enum<?>> getExtraEnumClass() {
        // These four methods are reached only from getCustomExtraView, which the adapter shows
        // only when showCustomExtraView returns true; the enum's constants must implement
        // IntEnumerable, because the dialog casts each one.
        throw new RuntimeException("Subclass must override getExtraEnumClass()");
    }

    /**
     * Store key whose int holds the chosen extra value; it is read on every bind of the row and
     * written when a dialog choice is made.
     */
    protected String getExtraKey() {
        throw new RuntimeException("Subclass must override getExtraKey()");
    }

    /**
     * Label for a stored int, used both for the row's current value and for every choice in the
     * dialog.
     */
    protected String getExtraDisplayName(int value) {
        throw new RuntimeException("Subclass must override getExtraDisplayName(int)");
    }

    protected String getExtraTitle() {
        throw new RuntimeException("Subclass must override getExtraTitle()");
    }

    /**
     * Returning true adds a third editor row after the name and image rows while custom mode is
     * shown.
     */
    protected boolean showCustomExtraView() {
        return false;
    }

    // -----------------------------------------------------

    private void selectPersonality(AIPersonality personality) {
        // Tapping the tile that is already selected changes nothing and writes nothing to the
        // database.
        if ((this.selectedPersonality != null) && this.selectedPersonality.equals(personality)) {
            return;
        }

        this.selectedPersonality = personality;
        this.showCustomEditorRows = false;

        this.adapter.notifyDataSetChanged();
        // The choice is persisted together with the seat and the skill level read for it in
        // onCreate or onNewIntent.
        this.aiPersonalityDatabase.selectPersonality(this.selectedPersonality, this.position, this.skillLevel);
    }

    /**
     * Passing null to the database records the custom player for this seat; tapping the custom
     * tile while already custom does nothing.
     */
    private void selectCustomPlayer() {
        if (this.selectedPersonality == null) {
            return; // already custom
        }

        // Clear the selection but keep the list the same, and
        // reveal the rows that edit the custom name / image.
        this.selectedPersonality = null;
        this.showCustomEditorRows = true;
        this.adapter.notifyDataSetChanged();
        this.aiPersonalityDatabase.selectPersonality(null, this.position, this.skillLevel);

        // Gently ensure bottom of list is visible so editors can be seen.
        this.listView.post(() -> this.listView.smoothScrollToPosition(this.adapter.getCount() - 1));
    }

    /**
     * Each of Top, Left and Right has its own store key; Bottom and any other seat share
     * "UnknownAIPositionKey".
     */
    private String getNameKey() {
        switch (this.position) {
            case Top:
                return "ASAITopKey";
            case Left:
                return "ASAILeftKey";
            case Right:
                return "ASAIRightKey";
            default:
                break;
        }

        return "UnknownAIPositionKey";
    }

    /**
     * Persists the custom player name if needed. Uses existing name if new name is empty.
     */
    private void commitOrRevertCustomNameIfNeeded() {
        // Trims the input; an empty or whitespace-only result restores the stored name, otherwise
        // the trimmed text is stored, e.g. "  Ann " is saved as "Ann". Both branches rewrite the
        // field and the store.
        if (this.customNameEditText == null) {
            return;
        }

        String currentInput = (this.customNameEditText.getText() != null)
                ? this.customNameEditText.getText().toString()
                : "";
        String trimmed = currentInput.trim();

        String key = getNameKey();
        String existing = this.appKeyValueStore.getString(key);
        String finalValue;
        if (trimmed.isEmpty()) {
            finalValue = existing;
            // Reflect the existing value back in the field
            this.customNameEditText.setText(existing);
            this.appKeyValueStore.setString(key, finalValue);
        } else {
            finalValue = trimmed;
            // Ensure the field shows the trimmed, committed value
            this.customNameEditText.setText(finalValue);
            this.appKeyValueStore.setString(key, finalValue);
        }
    }

    /**
     * Scrolls to the last row now, after 200 ms and after 1000 ms; each run reads getCount again,
     * so rows added in the meantime are included.
     */
    private void scrollCustomEditorToBottom() {
        // Immediate scroll
        Runnable scrollToBottom = () ->
                this.listView.smoothScrollToPosition(this.adapter.getCount() - 1);

        this.listView.post(scrollToBottom);

        // Stagger additional scrolls to catch focus layout shifts and keyboard adjustments
        this.listView.postDelayed(scrollToBottom, 200L);
        this.listView.postDelayed(scrollToBottom, 1000L);
    }

    /**
     * Row order: pair rows 0 to pairCount - 1, then the header, the custom tile, and the optional
     * editor rows. With 5 personalities, pairs fill rows 0–2, the header is 3, the tile 4, the
     * name 5, the image 6 and the extra 7.
     */
    private final class PlayerSelectionAdapter extends BaseAdapter {
        private static final int VIEW_TYPE_PLAYER_PAIR = 0;
        private static final int VIEW_TYPE_SECTION_HEADER = 1;
        private static final int VIEW_TYPE_CUSTOM_PLAYER = 2;
        private static final int VIEW_TYPE_CUSTOM_NAME = 3;
        private static final int VIEW_TYPE_CUSTOM_IMAGE = 4;
        private static final int VIEW_TYPE_CUSTOM_EXTRA = 5;

        @Override
        public int getViewTypeCount() {
            // ListView requires each type from getItemViewType to lie in 0 to getViewTypeCount() -
            // 1, which the six constants above fill.
            return 6;
        }

        @Override
        public int getCount() {
            int extraRows = 0;
            if (PlayerSelectionActivity.this.showCustomEditorRows) {
                extraRows = 2 + (showCustomExtraView() ? 1 : 0);
            }
            // With the editor rows hidden the count is pairs + 2, e.g. 3 + 2 = 5 for five
            // personalities.
            return getPairCount() + 2 + extraRows; // pairs + header + custom tile + optional editor rows
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            int pairCount = getPairCount();
            if (position < pairCount) {
                return VIEW_TYPE_PLAYER_PAIR;
            }
            if (position == pairCount) {
                return VIEW_TYPE_SECTION_HEADER;
            }
            if (position == pairCount + 1) {
                return VIEW_TYPE_CUSTOM_PLAYER;
            }
            // Positions past the custom tile exist only when editor rows are shown, since getCount
            // leaves them out otherwise.
            if (!PlayerSelectionActivity.this.showCustomEditorRows) {
                return VIEW_TYPE_CUSTOM_PLAYER;
            }

            // Offset among the editor rows: 0 is the name, 1 the image, and anything later the
            // extra row.
            int extra = position - (pairCount + 2);
            if (extra == 0) return VIEW_TYPE_CUSTOM_NAME;
            if (extra == 1) return VIEW_TYPE_CUSTOM_IMAGE;
            return VIEW_TYPE_CUSTOM_EXTRA;
        }

        private int getPairCount() {
            // Rounds up so an odd count still gets a row for its last item: 5 gives 3, 4 gives 2,
            // 0 gives 0.
            return (PlayerSelectionActivity.this.personalities.size() + 1) / 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            switch (type) {
                case VIEW_TYPE_PLAYER_PAIR:
                    return getPlayerPairView(position, convertView, parent);
                case VIEW_TYPE_SECTION_HEADER:
                    return getSectionHeaderView(convertView, parent);
                case VIEW_TYPE_CUSTOM_PLAYER:
                    return getCustomPlayerView(convertView, parent);
                case VIEW_TYPE_CUSTOM_NAME:
                    return getCustomNameView(convertView, parent);
                case VIEW_TYPE_CUSTOM_IMAGE:
                    return getCustomImageView(convertView, parent);
                case VIEW_TYPE_CUSTOM_EXTRA:
                    return getCustomExtraView(convertView, parent);
                default:
                    return null;
            }
        }

        private View getPlayerPairView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // The pair row and the custom tile share one layout, but their different tags keep a
            // view of one kind from being rebound as the other.
            if (view == null || !"pair".equals(view.getTag())) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.player_selection_row_player_pair, parent, false);
                view.setTag("pair");
            }

            View pairRowContainer = view.findViewById(R.id.pairRowContainer);
            View centerRowContainer = view.findViewById(R.id.centerRowContainer);
            if (pairRowContainer != null) pairRowContainer.setVisibility(View.VISIBLE);
            if (centerRowContainer != null) centerRowContainer.setVisibility(View.GONE);

            FrameLayout leftContainer = view.findViewById(R.id.leftContainer);
            FrameLayout rightContainer = view.findViewById(R.id.rightContainer);

            // Row n shows personalities 2n and 2n + 1; with an odd count the last right index is
            // past the end, personalityAt returns null and that half is left invisible.
            int left = position * 2;
            int right = left + 1;

            AIPersonality leftPersonality = personalityAt(left);
            AIPersonality rightPersonality = personalityAt(right);

            bindTileIntoContainer(leftContainer, leftPersonality, false);
            bindTileIntoContainer(rightContainer, rightPersonality, false);

            return view;
        }

        private AIPersonality personalityAt(int index) {
            if ((index>=0) && (index < PlayerSelectionActivity.this.personalities.size())) {
                return PlayerSelectionActivity.this.personalities.get(index);
            }
            else {
                return null;
            }
        }

        /**
         * The container is emptied and gets a freshly inflated tile on every bind; INVISIBLE for a
         * null personality keeps the half's space so a lone left tile stays in place.
         */
        private void bindTileIntoContainer(FrameLayout container, AIPersonality personality, boolean centerAligned) {
            container.removeAllViews();
            if (personality == null) {
                container.setVisibility(View.INVISIBLE);
                return;
            }
            container.setVisibility(View.VISIBLE);
            View itemView = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.ai_personality_player_layout, container, false);
            AIPersonalityPlayerLayout tile = (AIPersonalityPlayerLayout) itemView;
            tile.setPersonality(personality);
            boolean selected = PlayerSelectionActivity.this.selectedPersonality != null
                    && PlayerSelectionActivity.this.selectedPersonality.equals(personality);
            tile.setSelectedState(selected);
            // The listener captures this tile's personality, so a tap selects it even after the
            // list has been rebound.
            tile.setOnClickListener(v -> selectPersonality(personality));
            // Centred tiles wrap their content and sit in the horizontal middle; otherwise the
            // inflated layout parameters are kept.
            if (centerAligned) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
                tile.setLayoutParams(lp);
            }
            container.addView(tile);
        }

        private View getSectionHeaderView(View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null || !"header".equals(view.getTag())) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.player_selection_row_section_header, parent, false);
                view.setTag("header");
            }
            TextView title = view.findViewById(R.id.sectionHeaderText);
            title.setText("Custom Player");
            return view;
        }

        /**
         * Reuses the pair layout with the pair half hidden and the centre half shown; position
         * here is the activity's seat field, since this method has no position parameter.
         */
        private View getCustomPlayerView(View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null || !"customTile".equals(view.getTag())) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.player_selection_row_player_pair, parent, false);
                view.setTag("customTile");
            }

            View pairRowContainer = view.findViewById(R.id.pairRowContainer);
            View centerRowContainer = view.findViewById(R.id.centerRowContainer);
            FrameLayout centerHalf = view.findViewById(R.id.centerHalfContainer);

            if (pairRowContainer != null) pairRowContainer.setVisibility(View.GONE);
            if (centerRowContainer != null) centerRowContainer.setVisibility(View.VISIBLE);
            if (centerHalf != null) centerHalf.removeAllViews();

            AIPersonalityPlayerLayout customTile = (AIPersonalityPlayerLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ai_personality_player_layout, centerHalf, false);
            customTile.setPersonality(aiPersonalityDatabase.customAIPersonality(position));
            // The custom tile is highlighted exactly when no personality is selected.
            boolean selected = (PlayerSelectionActivity.this.selectedPersonality == null);
            customTile.setSelectedState(selected);
            customTile.setOnClickListener(v -> selectCustomPlayer());
            customTile.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            centerHalf.addView(customTile);

            return view;
        }

        private View getCustomNameView(View convertView, ViewGroup parent) {
            final String localTag = "nameRow";
            View view = convertView;
            if (view == null || !localTag.equals(view.getTag())) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.player_selection_row_custom_name, parent, false);
                view.setTag(localTag);
            }

            final EditText nameField = view.findViewById(R.id.rightEditText);
            // Tapping anywhere on the row focuses the field, puts the caret at the end, forces the
            // keyboard open and keeps the editors in view.
            view.setOnClickListener(v -> {
                nameField.requestFocus();
                nameField.setSelection(nameField.getText() != null ? nameField.getText().length() : 0);
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm!=null) {
                    imm.showSoftInput(nameField, InputMethodManager.SHOW_FORCED);
                }
                scrollCustomEditorToBottom();
            });
            // Listeners are wired once per EditText instance, and the stored name is loaded then
            // and when the position changes. A recycled row therefore keeps the text the user is
            // typing, and customNameEditText tracks the most recently wired field.
            if (nameField.getTag() == null) {
                nameField.setText(appKeyValueStore.getString(getNameKey()));
                PlayerSelectionActivity.this.customNameEditText = nameField;

                // On focus: start gentle auto-scroll to keep editors visible even as keyboard animates
                nameField.setOnFocusChangeListener((view1, hasFocus) -> {
                    if (hasFocus) {
                        scrollCustomEditorToBottom();
                    } else {
                        // Commit or revert name when losing focus
                        commitOrRevertCustomNameIfNeeded();
                    }
                });

                // Commit or revert on IME_ACTION_DONE (Done key)
                nameField.setOnEditorActionListener((tv, actionId, event) -> {
                    // Returning false lets the field's default Done handling run after the commit
                    // and focus clearing.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        commitOrRevertCustomNameIfNeeded();
                        tv.clearFocus();
                    }
                    return false;
                });
                nameField.setTag("wired");
            }

            // Because the row's shown state is stored on the view, a row already visible is not
            // faded in again on rebind.
            applyCollapsedWithFade(view, true);

            return view;
        }

        private View getCustomImageView(View convertView, ViewGroup parent) {
            final String localTag = "imageRow";
            View view = convertView;
            if (view == null || !localTag.equals(view.getTag())) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.player_selection_row_custom_image, parent, false);
                view.setTag(localTag);
            }

            ImageView avatar = view.findViewById(R.id.rightImageView);
            // The avatar is looked up on every bind, so one picked in AvatarSelectionActivity
            // shows up once onResume rebinds the list.
            String avatarName = aiPersonalityDatabase.customAIAvatarName(PlayerSelectionActivity.this.position);
            avatar.setImageDrawable(cardGamePlayerImageService.getAvatarImage(avatarName));

            view.setOnClickListener(v -> {
                // don't allow if not currently in custom mode.
                if (PlayerSelectionActivity.this.selectedPersonality != null) {
                    return;
                }

                Intent intent = new Intent(PlayerSelectionActivity.this, AvatarSelectionActivity.class);
                // The delegate carries this seat so the avatar screen knows which custom avatar it
                // is changing.
                intent.putExtra("delegate", new AIAvatarSelectionUIDelegate(PlayerSelectionActivity.this.position));
                startActivity(intent);
            });

            applyCollapsedWithFade(view, true);

            return view;
        }

        private View getCustomExtraView(View convertView, ViewGroup parent) {
            final String localTag = "extraRow";
            View view = convertView;
            if (view == null || !localTag.equals(view.getTag())) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.player_selection_row_custom_extra, parent, false);
                view.setTag(localTag);
            }

            TextView leftLabel = view.findViewById(R.id.leftLabel);
            TextView rightLabel = view.findViewById(R.id.rightLabel);
            String title = getExtraTitle();
            leftLabel.setText(title);

            // The options and the current value are taken at bind time; the dialog checks the
            // option whose int matches the stored value, or the first one if none match.
            Class<? extends Enum<?>> enumClass = getExtraEnumClass();
            Enum<?>[] options = enumClass.getEnumConstants();
            int currentValue = appKeyValueStore.getInt(getExtraKey());
            rightLabel.setText(getExtraDisplayName(currentValue));

            view.setOnClickListener(v -> {
                // don't allow if not currently in custom mode.
                if (PlayerSelectionActivity.this.selectedPersonality != null) {
                    return;
                }

                int length = options.length;
                String[] labels = new String[length];
                int[] values = new int[length];
                int checked = 0;
                for (int i = 0; i < length; i++) {
                    Enum<?> item = options[i];
                    // Each constant is cast to IntEnumerable, so the subclass enum must implement
                    // it.
                    int value = ((IntEnumerable) item).intValue();
                    values[i] = value;
                    labels[i] = getExtraDisplayName(value);
                    if (value == currentValue) {
                        checked = i;
                    }
                }

                new AlertDialog.Builder(PlayerSelectionActivity.this)
                        .setTitle(title)
                        .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                            // which indexes labels and values in the same order; the notify that
                            // follows rebinds this row so the new label shows.
                            int newValue = values[which];
                            appKeyValueStore.setInt(getExtraKey(), newValue);
                            dialog.dismiss();
                            notifyDataSetChanged();
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            });

            applyCollapsedWithFade(view, true);

            return view;
        }

        /**
         * Stores the last requested state on the row under its own tag id, so a visible row that
         * is rebound keeps full opacity instead of fading in again; hiding fades out a shown row
         * before collapsing it and collapses a never-shown row at once.
         */
        private void applyCollapsedWithFade(View row, boolean shouldShow) {
            boolean currentlyShown = false;
            Object tag = row.getTag(R.id.playerSelectionRowVisibleStateTag);
            if (tag instanceof Boolean) {
                currentlyShown = (Boolean) tag;
            }

            if (shouldShow) {
                // start fade-in
                expandRow(row);
                if (!currentlyShown) {
                    row.setAlpha(0f);
                    // Any fade still running on the row is cancelled before the new fade-in
                    // starts.
                    row.animate().cancel();
                    row.animate().alpha(1f).setDuration(FADE_MS).start();
                } else {
                    row.setAlpha(1f);
                }
            } else {
                if (currentlyShown) {
                    // start fade-out then collapse
                    row.animate().cancel();
                    row.animate().alpha(0f).setDuration(FADE_MS).withEndAction(() -> collapseRow(row)).start();
                } else {
                    collapseRow(row);
                }
            }

            row.setTag(R.id.playerSelectionRowVisibleStateTag, shouldShow);
        }

        /**
         * Zero height together with GONE makes the row take no space in the list until expandRow
         * restores it.
         */
        private void collapseRow(View row) {
            row.setAlpha(0f);
            ViewGroup.LayoutParams lp = row.getLayoutParams();
            if (lp != null) {
                lp.height = 0;
                row.setLayoutParams(lp);
            }
            row.setVisibility(View.GONE);
        }

        /**
         * Restores the WRAP_CONTENT height that collapseRow set to zero; alpha is left for
         * applyCollapsedWithFade to set.
         */
        private void expandRow(View row) {
            row.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = row.getLayoutParams();
            if (lp != null) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                row.setLayoutParams(lp);
            }
        }
    }

    /**
     * Injected via setter method
     */
    public void setAiPersonalityDatabase(AIPersonalityDatabase aiPersonalityDatabase) {
        this.aiPersonalityDatabase = aiPersonalityDatabase;
    }

    /**
     * Injected via setter method
     */
    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    /**
     * Injected via setter method
     */
    public void setCardGamePlayerImageService(CardGamePlayerImageService cardGamePlayerImageService) {
        this.cardGamePlayerImageService = cardGamePlayerImageService;
    }

    /**
     * Injected via setter method
     */
    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }
}
