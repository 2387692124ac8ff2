/*
 * Shows the user's achievements as a scrolling list grouped into Mastery, Elite and Extra
 * sections. Each section opens with a header row showing its percentage complete, followed by grid
 * rows of achievement tiles. The activity attaches the nested adapter to the list, pads the list
 * for the safe-area insets, asks for a refresh on every resume and, while the user is logged out,
 * offers a sync prompt once. The adapter builds a fixed row map in its constructor: the header
 * index and the ordered ids for each type. getView and getItemViewType map each list position back
 * through that map to a type and a slice of ids. Dependencies arrive through the injector and the
 * public setters.
 */
package com.ixdaria.achievements.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementDatabase;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementManager;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.achievements.R;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.AssetLoader;
import com.ixdaria.android.SafeArea;
import com.ixdaria.android.util.LayoutUtils;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ui.MultiplayerActivityResultHandler;
import com.ixdaria.multiplayer.ui.MultiplayerConnectionController;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AchievementActivity extends AstarActivity {
    /**
     * Key of the stored flag recording that the sync prompt in onStart has already been shown; the
     * string only serves as the store key.
     */
    private static final String HasShownAStarLoginFromAchievementsKey = "HasShownAStarLoginFromAchievementsKeyQ32019";

    private AppKeyValueStore appKeyValueStore;
    private AccountService accountService;
    private MultiplayerConnectionController multiplayerConnectionController;
    private MultiplayerActivityResultHandler multiplayerActivityResultHandler;

    public AchievementActivity() {
        // onStart uses accountService and appKeyValueStore, and a button tap uses
        // multiplayerConnectionController, so these injections must have filled the fields before
        // then.
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "MultiplayerConnectionController", "multiplayerConnectionController");
        DependencyInjector.requestInjection(this, "MultiplayerActivityResultHandler", "multiplayerActivityResultHandler");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        getSupportActionBar().setTitle("Achievements");
        setContentView(R.layout.activity_achievement);
        ListView listView = (ListView)findViewById(R.id.achievement_list_view);
        // The adapter computes its whole row layout in its constructor, so the rows reflect the
        // ordered ids available at this moment.
        listView.setAdapter(new AchievementListAdapter());
        // Lets rows draw into the list padding that applyInsets sets, so content scrolls beneath
        // the insets while the first and last rows can still rest inside them.
        listView.setClipToPadding(false);
    }
    
    @Override
    protected void applyInsets(SafeArea safeArea) {
        super.applyInsets(safeArea);

        ListView listView = findViewById(R.id.achievement_list_view);
        // Turns the safe-area insets, in pixels, into list padding; together with clipToPadding
        // being off, this keeps the end rows clear of system bars.
        LayoutUtils.applyPaddingIfChanged(listView, safeArea.getInsetsPx());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The prompt appears only while logged out and only until the flag is set; once set, it
        // never shows again, whichever button is pressed or if the dialog is dismissed.
        if (!accountService.isLoggedIn() && !appKeyValueStore.getBoolean(HasShownAStarLoginFromAchievementsKey)) {
            // The flag is written before the dialog is built, so the prompt counts as shown even
            // if the activity stops before the user answers.
            appKeyValueStore.setBoolean(HasShownAStarLoginFromAchievementsKey, true);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                .setMessage("To sync your achievements between Android devices, login to your A-Star profile using Facebook or Google. Would you like to do this now?")
                .setPositiveButton("Sync Achievements", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Starts login through the shared connection controller in its LoginOnly
                        // mode.
                        multiplayerConnectionController.connectToMultiplayer(MultiplayerConnectionController.MultiplayerConnectionMode.LoginOnly);
                    }
                })
                .setNegativeButton("Maybe Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing needs to happen
                    }
                });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume, including the first, with no payload, so listeners can refresh
        // achievement state whenever the screen returns to the front.
        notificationCenter.postNotification("AchievementNotificationRefreshRequested", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.achievement, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item finishes the activity; any other item is ignored.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Returns true for every item, so each selection is reported as handled even when nothing
        // happened.
        return true;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setMultiplayerConnectionController(MultiplayerConnectionController multiplayerConnectionController) {
        this.multiplayerConnectionController = multiplayerConnectionController;
    }

    public void setMultiplayerActivityResultHandler(MultiplayerActivityResultHandler multiplayerActivityResultHandler) {
        this.multiplayerActivityResultHandler = multiplayerActivityResultHandler;
    }

    /**
     * Each row is either a section header or a horizontal strip holding a fixed number of tiles of
     * one type. The adapter exposes no items or ids, and all interaction goes through click
     * listeners on the tiles.
     */
    public static class AchievementListAdapter extends BaseAdapter {
        AchievementManager achievementManager;
        AchievementDatabase achievementDatabase;
        AchievementDisplayDelegate achievementDisplayDelegate;
        AssetLoader assetLoader;

        int rowCount = 0;
        /**
         * Row index of each type's header; that type's grid rows follow it directly.
         */
        Map<AchievementType, Integer> rowIndexForAchievementType;
        /**
         * Ordered ids per type, as the display delegate returned them at construction; getView
         * slices this list by row.
         */
        Map<AchievementType, List<String>> orderedAchievementIdsByType;

        public AchievementListAdapter() {
            DependencyInjector.requestInjection(this, "AchievementManager", "achievementManager");
            DependencyInjector.requestInjection(this, "AchievementDisplayDelegate", "achievementDisplayDelegate");
            DependencyInjector.requestInjection(this, "AchievementDatabase", "achievementDatabase");
            DependencyInjector.requestInjection(this, AssetLoader.class);

            rowCount = 0;
            rowIndexForAchievementType = new HashMap<>();
            orderedAchievementIdsByType = new HashMap<>();

            // Order of the sections on screen; Misc is not listed, so it gets no rows.
            List<AchievementType> types = Arrays.asList(AchievementType.Mastery, AchievementType.Elite, AchievementType.Extra);

            // Example: 10 Mastery ids at 4 columns and 5 Elite ids at 3 columns. Mastery's header
            // is row 0, with grid rows 1 to 3 (ceil of 10/4 is 3). Elite's header is row 4, with
            // rows 5 and 6. Extra's header is row 7. A type with no ids gets its header and no
            // grid rows.
            for (AchievementType type : types) {
                rowIndexForAchievementType.put(type, rowCount);
                rowCount++;// this is for the 'section' row
                // Relies on the injection above having already set achievementDisplayDelegate,
                // because the constructor uses it straight away.
                List<String> orderedAchievementIds = achievementDisplayDelegate.getOrderedAchievementIdsForType(type);
                orderedAchievementIdsByType.put(type, orderedAchievementIds);
                int achievementCount = orderedAchievementIds.size();
                int numColumns = getNumColumnsForAchievementType(type);
                // The compound assignment narrows the double back to int; ceil keeps a partial
                // last row.
                rowCount += Math.ceil(achievementCount / (double) numColumns);
            }
        }

        /**
         * These counts must match the spacer and tile structure that getView builds; Misc and any
         * other type fall back to one column.
         */
        public int getNumColumnsForAchievementType(AchievementType type) {
            if (type == AchievementType.Mastery) {
                return 4;
            } else if (type == AchievementType.Elite) {
                return 3;
            } else if (type == AchievementType.Extra) {
                return 4;
            } else {
                return 1;
            }
        }

        /**
         * Fixed tile width in pixels from dimension resources, or 0 for any type other than the
         * three listed.
         */
        public double getColumnWidthForAchievementType(AchievementType type, Resources resources) {
            float width = 0;
            if (type == AchievementType.Mastery) {
                width = resources.getDimension(R.dimen.achievement_item_mastery_column_width);
            } else if (type == AchievementType.Elite) {
                width = resources.getDimension(R.dimen.achievement_item_elite_column_width);
            } else if (type == AchievementType.Extra) {
                width = resources.getDimension(R.dimen.achievement_item_extra_column_width);
            }

            return width;
        }
        
        /**
         * Picks the section by taking the largest header index not past the position, so HashMap
         * iteration order does not matter. Example: with headers at 0, 4 and 7, position 5 gives
         * Elite and position 7 gives Extra. Misc comes back only if no header index is at or below
         * the position.
         */
        public AchievementType getAchievementTypeForPositon(int position) {
            // Work out which row we're on
            AchievementType targetType = AchievementType.Misc;
            int maxRowIndexFound = -1;

            for (AchievementType type : rowIndexForAchievementType.keySet()) {
                int rowIndexForType = rowIndexForAchievementType.get(type);
                if ((rowIndexForType > maxRowIndexFound) && (rowIndexForType <= position)) {
                    maxRowIndexFound = rowIndexForType;
                    targetType = type;
                }
            }
            
            return targetType;
        }

        @Override
        public int getCount() {
            return rowCount;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Each row kind gets its own view type, so the ListView only hands getView a convertView
         * built for the same kind. That is what lets getView cast and reuse it without checking
         * its children.
         */
        @Override
        public int getItemViewType(int position) {
            AchievementType type = getAchievementTypeForPositon(position);
            int rowIndex = rowIndexForAchievementType.get(type);
            if (position == rowIndex) {
                return 0; // section header row
            } else {
                // See getViewTypeCount below
                switch (type) {
                    case Mastery:
                        return 1;
                    case Elite:
                        return 2;
                    default:
                        return 3;
                }
            }
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType returns, 0 through 3.
            return 4;
        }
        
        @Override
        public boolean isEnabled(int position) {
            // No row is selectable as a list item; taps go to the listener each tile gets in
            // populateAchievementItemView.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Work out which row we're on
            AchievementType type = getAchievementTypeForPositon(position);
            int rowIndex = rowIndexForAchievementType.get(type);
            // Header row: the position equals the header index stored for its type.
            if (position == rowIndex) {
                View view = convertView;
                if (view == null) {
                    view = layoutInflater.inflate(R.layout.achievement_list_header, null);
                }
                
                // Set the title text
                TextView titleView = (TextView) view.findViewById(R.id.section_title);
                titleView.setText(type.name() + " Achievements");

                TextView completeView = (TextView) view.findViewById(R.id.percent_complete);
                DecimalFormat decimalFormatter = new DecimalFormat();
                decimalFormatter.setMinimumFractionDigits(0);
                decimalFormatter.setMaximumFractionDigits(1);
                // The score is treated as a fraction and shown with at most one decimal. For
                // example, 0.4567 becomes 45.67 and prints as 45.7, while 0.5 prints as 50.
                String scoreString = decimalFormatter.format(achievementManager.calculateUserScoreForAchievementType(type) * 100.0);
                completeView.setText(scoreString + "% complete");
                
                return view;
            }

            // This is a 'regular' row
            int numColumns = getNumColumnsForAchievementType(type);

            LinearLayout linearLayout = null;
            if (convertView != null) {
                linearLayout = (LinearLayout) convertView;
            } else {
                // A row is built only when nothing is recycled; its shape depends on the type,
                // which matches any convertView because view types are per type.
                linearLayout = new LinearLayout(parent.getContext());

                double columnWidth = getColumnWidthForAchievementType(type, linearLayout.getResources());
                // Bottom padding makes the vertical gap between grid rows.
                int verticalSpacing = (int) linearLayout.getResources().getDimension(R.dimen.achievement_grid_vertical_spacing);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                linearLayout.setPadding(0, 0, 0, verticalSpacing);


                // For centering, we have intercolumn views for each column, plus one at the edges (so, n columns + 1)
                for (int achievementColumn = 0; achievementColumn <= numColumns; achievementColumn++) {
                    View dividerView = new View(linearLayout.getContext());
                    // Edge spacers take half the weight of inner ones, so leftover width splits
                    // into one equal share per tile. With 4 columns the weights are 0.5, 1, 1, 1,
                    // 0.5, summing to 4, and each tile sits centred in an equal slice.
                    float weight = ((achievementColumn == 0) || (achievementColumn == numColumns)) ? 0.5f : 1.0f;
                    LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
                    dividerView.setLayoutParams(dividerLayoutParams);
                    linearLayout.addView(dividerView);
                    // Spacers and tiles alternate, so the row holds 2n+1 children and the tile for
                    // column c sits at child index 2c+1, as read back below.
                    if (achievementColumn < numColumns) {
                        View achievementItemView = createAchievementItemView(type, layoutInflater);
                        achievementItemView.setLayoutParams(new LinearLayout.LayoutParams((int) columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                        linearLayout.addView(achievementItemView);
                    }
                }
            }

            List<String> orderedAchievementIdsForThisType = orderedAchievementIdsByType.get(type);

            // Work out which achievements in our underlying dataset that we're displaying in this row.
            int numberOfAchievementsInSet = orderedAchievementIdsForThisType.size();
            // Index of this row's first id in its type's list; achievementsToDisplay exceeds
            // numColumns on every row but the last.
            int indexOffset = (position - rowIndex - 1) * numColumns;
            int achievementsToDisplay = numberOfAchievementsInSet - indexOffset;

            // A row that is not completely filled shifts its items so that they are centered.
            float sideMargin = 0;
            // Width inside the list padding; it is 0 before the list is laid out, and then no
            // centring is applied.
            int containerWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            
            // Example: with 10 Mastery ids, position 3 gives indexOffset 8 and 2 tiles. With a
            // 1000 px container and 200 px columns, extraSpace is 200 and each slice is 250.
            // sideMargin is then (4 - 2) * 250 / 2 = 250, so both tiles move right by one slice.
            if ((achievementsToDisplay < numColumns) && (containerWidth > 0)) {
                // Total width is container width. Divide that out to dividers  and columns
                double extraSpace = Math.max(0, containerWidth - numColumns * getColumnWidthForAchievementType(type, parent.getResources()));
                double newColumnWidth = getColumnWidthForAchievementType(type, parent.getResources()) + extraSpace / (double)numColumns;
                
                sideMargin = (float) (((double)(numColumns - achievementsToDisplay) * newColumnWidth) / 2.0);
            }
            
            // Filled slots get the shift and fresh content, while slots past the end are hidden.
            // Full rows pass a shift of 0, which also resets a recycled tile that was moved
            // earlier.
            for (int column = 0; column < numColumns; column++) {
                View achievementItemView = linearLayout.getChildAt(2 * column + 1);

                int achievementOffset = indexOffset + column;
                if (achievementOffset < orderedAchievementIdsForThisType.size()) {
                    achievementItemView.setTranslationX(sideMargin);
                    populateAchievementItemView(achievementItemView, achievementDatabase.getAchievementForId(orderedAchievementIdsForThisType.get(achievementOffset)));
                } else {
                    clearAchievementItemView(achievementItemView);
                }
            }
            return linearLayout;
        }

        /**
         * Misc and other types use the Extra layout. The tile is inflated without a parent because
         * getView assigns its LinearLayout params right after.
         */
        public View createAchievementItemView(AchievementType type, LayoutInflater inflater) {
            int layoutResId = 0;
            switch (type) {
                case Mastery:
                    layoutResId = R.layout.achievement_item_mastery;
                    break;
                case Elite:
                    layoutResId = R.layout.achievement_item_elite;
                    break;
                default:
                    layoutResId = R.layout.achievement_item_extra;
                    break;
            }
            
            View listItem = inflater.inflate(layoutResId, null);
            listItem.setTag("AchievementItemView");
            return listItem;
        }
        

        /**
         * Every visual property is set in both the locked and unlocked branch, because tiles are
         * recycled and may have shown another achievement before.
         */
        public void populateAchievementItemView(View achievementView, final Achievement achievement) {
            // Locked only when progress is below 1 and the level is still Unearned; full progress
            // or any earned level unlocks the tile.
            boolean isLocked = (!(achievement.getProgress() >= 1.0)) && (achievement.getLevel() == AchievementLevel.Unearned);
            
            // Set the base image
            ImageView frameImageView = (ImageView) achievementView.findViewById(R.id.frame_image_view);

            String baseImageAssetPath = achievementDisplayDelegate.getBaseImageAssetPath(achievement.getType(), achievement.getLevel());
            assetLoader.loadAssetIntoImageView(baseImageAssetPath, true, frameImageView);
            if (isLocked) {
                // saturation here is the amount of colour to remove, so 1 - saturation is passed
                // on; a locked Mastery frame keeps 0.7 of its colour at 0.2 opacity.
                float saturation = 0.0f;
                float alpha = 0.0f;

                switch (achievement.getType()) {
                    case Mastery:
                        saturation = 0.3f;
                        alpha = 0.2f;
                        break;
                    case Elite:
                        saturation = 0.3f;
                        alpha = 0.2f;
                        break;
                    case Extra:
                        saturation = 0.3f;
                        alpha = 0.15f;
                        break;
                    default:
                        // Not expected for the types shown in this list.
                        saturation = 0.6f;
                        alpha = 0.25f;
                        break;
                }
                
                ColorMatrix frameColorMatrix = new ColorMatrix();
                frameColorMatrix.setSaturation(1 - saturation);
                frameImageView.setColorFilter(new ColorMatrixColorFilter(frameColorMatrix));
                frameImageView.setAlpha(alpha);
            } else {
                // Clearing the filter and restoring full opacity undoes a locked look left on a
                // recycled tile.
                frameImageView.clearColorFilter();
                frameImageView.setAlpha(1.0f);
            }

            // Set the achievement image
            ImageView imageView = (ImageView) achievementView.findViewById(R.id.achievement_image_view);

            String imageAssetPath = achievementDisplayDelegate.getImageAssetPathForAchievementId(achievement.getKey());
            assetLoader.loadAssetIntoImageView(imageAssetPath, true, imageView);

            if (isLocked) {
                ColorMatrix colorMatrix = new ColorMatrix();
                // Locked art keeps 0.8 of its colour, a lighter dimming than the frame gets.
                colorMatrix.setSaturation(0.8f);
                imageView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            } else {
                imageView.clearColorFilter();
            }

            // Add a lock view or not
            ImageView lockedImageView = (ImageView) achievementView.findViewById(R.id.locked_image_view);
            if (isLocked) {
                lockedImageView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the lock icon's space reserved.
                lockedImageView.setVisibility(View.INVISIBLE);
            }

            // Update the progress bar, if necessary
            ProgressBar progressBar = (ProgressBar)achievementView.findViewById(R.id.progress_bar);
            double progress = achievement.getProgress();
            // The bar shows only for partial progress; with a max of 100, progress 0.37 sets it to
            // 37, and any fraction is truncated.
            if ((progress > 0.0) && (progress < 1.0)) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress((int)(progressBar.getMax() * progress));
            } else {
                progressBar.setVisibility(View.GONE);
            }

            // Set the title
            TextView label = (TextView) achievementView.findViewById(R.id.label);
            String title = achievementDisplayDelegate.getTitleForAchievementId(achievement.getKey());
            label.setText(title);

            final Context context = achievementView.getContext();
            // The listener is replaced on each populate, so a recycled tile opens the details of
            // the achievement it shows now.
            achievementView.setOnClickListener((view) -> {
                AchievementDetailDialog dialog = new AchievementDetailDialog(context, achievement);
                dialog.show();
            });
            
            // Undoes clearAchievementItemView for a tile that was hidden as an empty slot before.
            achievementView.setVisibility(View.VISIBLE);
        }

        public void clearAchievementItemView(View achievementView) {
            // INVISIBLE rather than GONE keeps the empty slot's width, so the remaining tiles stay
            // in their columns.
            achievementView.setVisibility(View.INVISIBLE);
        }

        public void setAchievementManager(AchievementManager achievementManager) {
            this.achievementManager = achievementManager;
        }

        public void setAchievementDatabase(AchievementDatabase achievementDatabase) {
            this.achievementDatabase = achievementDatabase;
        }

        public void setAchievementDisplayDelegate(AchievementDisplayDelegate achievementDisplayDelegate) {
            this.achievementDisplayDelegate = achievementDisplayDelegate;
        }

        public void setAssetLoader(AssetLoader assetLoader) {
            this.assetLoader = assetLoader;
        }
    }

}
