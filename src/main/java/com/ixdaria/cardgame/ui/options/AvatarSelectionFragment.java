/*
 * Shows avatar choices as a sectioned grid built on a ListView and reports the choice when the
 * screen is left. onCreate assembles the sections: an optional unnamed section holding only the
 * custom-image marker, then the default avatar sections. The column count depends on the list's
 * measured width, so onCreateView posts a task that runs after layout. That task sets the adapter,
 * computes the columns, the start row of every section and the total row count, then scrolls to
 * the current choice. Taps only change selectedAvatarId and the highlight; onPause compares it
 * with the value at load time, logs an analytics event and tells the delegate.
 */
package com.ixdaria.cardgame.ui.options;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ixdaria.accountclient.AvatarSelectionUIDelegate;
import com.ixdaria.android.AssetLoader;
import com.ixdaria.android.Resources;
import com.ixdaria.android.SafeArea;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ui.CardGamePlayerImageService;
import com.ixdaria.multiplayer.ui.MultiplayerMenuFragment;
import com.janoside.json.JsonArray;
import com.janoside.json.JsonObject;
import com.janoside.util.Function;
import com.janoside.util.Tuple;

import java.util.HashMap;
import java.util.Map;

public class AvatarSelectionFragment extends MultiplayerMenuFragment {

    /**
     * Item id standing for the user's own image; the delegate reports such a selection as a null
     * avatar name and is given null back in its place.
     */
    private static final String CustomImage = "custom-image";

    private ListView avatarSelectionGridListView;
    private int columnCount;
    private int rowCount;
    /**
     * Row at which each section's header sits; the section's avatar rows follow directly after it.
     */
    private int[] rowIndexForSection;
    private JsonArray sections;

    private CardGamePlayerImageService cardGamePlayerImageService;
    private Analytics analytics;

    private String selectedAvatarId = "avatar-people1-1";
    /**
     * Selection when the grid was loaded or last reported; onPause reports only when
     * selectedAvatarId differs from it.
     */
    private String oldSelectedAvatarId;

    private AvatarSelectionUIDelegate delegate;

    public AvatarSelectionFragment() {
        DependencyInjector.requestInjection(this, "CardGamePlayerImageService", "cardGamePlayerImageService");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The delegate must be supplied in the arguments bundle under "delegate"; the title, the
        // current selection and the custom image all come from it.
        this.delegate = (AvatarSelectionUIDelegate)args.getSerializable("delegate");

        sections = new JsonArray();

        // The custom section has no "name" key, which is what the adapter later uses to pick the
        // custom header layout and the delegate-supplied image.
        if (delegate.hasCustomImage()) {
            JsonObject customImageSection = new JsonObject();
            customImageSection.put("items", new JsonArray("[\"" + CustomImage + "\"]"));
            sections.add(customImageSection);
        }

        JsonArray defaultAvatarsJson = CardGamePlayerImageService.getDefaultAvatarsJson();
        for (int i=0; i<defaultAvatarsJson.length(); i++) {
            sections.add(defaultAvatarsJson.get(i));
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        AppCompatActivity act = (AppCompatActivity)getActivity();
        act.getSupportActionBar().setTitle(delegate.uiTitle());
    }

    @Override
    public int getLayoutId() {
        return R.layout.avatar_selection_list;
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = super.onCreateView(inflater, container, savedInstanceState);

        this.avatarSelectionGridListView = (ListView)view.findViewById(R.id.avatarSelectionGridListView);

        // Deferred with post so the list has been laid out, and its width and height are known,
        // before the column count is derived from them.
        avatarSelectionGridListView.post(() -> {

            SafeArea safeArea = (SafeArea)DependencyInjector.getObjectWithGlobalId("SafeArea");
            final Rect safeRect = safeArea.createInsetRectPx(avatarSelectionGridListView.getWidth(), avatarSelectionGridListView.getHeight());

            AvatarListAdapter adapter = new AvatarListAdapter(view.getContext());
            adapter.setDelegate(delegate);
            adapter.setSections(sections);

            // On first load the adapter is attached while rowCount is still 0, so it shows nothing
            // until notifyDataSetChanged runs after the row layout is computed below.
            avatarSelectionGridListView.setAdapter(adapter);
            final String avatarImageName = delegate.currentAvatarSelection();
            // A null current selection means the custom image is in use, so it is mapped to the
            // marker id that the custom section holds.
            selectedAvatarId = avatarImageName != null ? avatarImageName : CustomImage;

            oldSelectedAvatarId = selectedAvatarId;

            // Searches the sections for the selected id; when nothing matches, both indices stay 0
            // and the list scrolls to the first section.
            int selectedSectionIndex = 0;
            int selectedItemIndex = 0;
            for (int i=0; i<sections.length(); i++) {
                JsonArray carr = sections.getJsonObject(i).getJsonArray("items");
                for (int x=0; x<carr.length(); x++) {
                    if (carr.getString(x).equals(selectedAvatarId)) {
                        selectedSectionIndex = i;
                        selectedItemIndex = x;
                        break;
                    }
                }

                if (selectedSectionIndex > 0 || selectedItemIndex > 0) {
                    break;
                }
            }

            int imageSize = Resources.dimenPx(R.dimen.avatar_selection_image_size);
            // Integer division: a 1080 px safe width with 200 px images gives 5 columns, leaving
            // the remaining 80 px unused.
            columnCount = safeRect.width() / imageSize;

            rowIndexForSection = new int[sections.length()];

            int row = 0;
            for (int i=0; i<sections.length(); i++) {
                rowIndexForSection[i] = row;

                // first row is for the header
                row += 1;

                int itemCount = sections.getJsonObject(i).getJsonArray("items").length();
                // Ceiling of itemCount / columnCount for a non-empty section: 12 items in 5
                // columns gives (12-1)/5+1 = 3 rows, so with its header that section takes 4 rows.
                row += (itemCount-1)/columnCount + 1;
            }

            rowCount = row;
            adapter.notifyDataSetChanged();

            avatarSelectionGridListView.setClipToPadding(false);
            // Scrolls to the row holding the selected avatar rather than to the section header.
            avatarSelectionGridListView.setSelection(adapter.getPositionForImage(selectedSectionIndex, selectedItemIndex));
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        Activity a = getActivity();
        // Skipped while the activity is being recreated for a configuration change, so a rotation
        // does not report the selection; a missing activity counts as really leaving.
        if (a == null || !a.isChangingConfigurations()) {
            if (!selectedAvatarId.equals(oldSelectedAvatarId)) {

                String s = null;
                // Finds the name of the section containing the selection; the custom section has
                // none, so its events carry the string "null" as the group.
                for (JsonObject section : sections.toArray(new JsonObject[0])) {
                    for (String avatarId : section.getJsonArray("items").toArray(new String[0])) {
                        if (selectedAvatarId.equals(avatarId)) {
                            s = section.optString("name", null);
                        }
                    }
                }

                if (s == null) {
                    s = "null";
                }

                Map<String, Object> attrs = new HashMap<>();
                attrs.put("Avatar", selectedAvatarId);
                attrs.put("Group", s);
                analytics.trackEvent("SelectedAvatar", attrs);

                // The custom marker is turned back into null for the delegate, matching how a null
                // current selection was mapped to it on load.
                delegate.avatarSelectionChanged(oldSelectedAvatarId, selectedAvatarId == null || !selectedAvatarId.equals(CustomImage) ? selectedAvatarId : null);

                // Recorded so that a later pause without a new tap does not report the same change
                // again.
                oldSelectedAvatarId = selectedAvatarId;
            }
        }
    }

    @Override
    public String getTitle() {
        return delegate.uiTitle();
    }

    public class AvatarListAdapter extends BaseAdapter {

        private Context context;
        private JsonArray sections;
        private AvatarSelectionUIDelegate delegate;
        private AssetLoader assetLoader;
        private Drawable customImage;

        private View.OnClickListener containerViewOnClickListener;

        public AvatarListAdapter(final Context context) {

            this.context = context;

            DependencyInjector.requestInjection(this, AssetLoader.class);

            // Shared by every avatar cell; the cell's tag holds its avatar id, and empty trailing
            // cells have a null tag, so tapping them changes nothing.
            this.containerViewOnClickListener = new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    String avatarId = (String)v.getTag();
                    if (avatarId != null) {
                        selectedAvatarId = avatarId;

                        // clear all
                        for (int row = 0; row < avatarSelectionGridListView.getChildCount(); row++) {
                            ViewGroup subView = (ViewGroup) avatarSelectionGridListView.getChildAt(row);
                            for (int column = 0; column < subView.getChildCount(); column++) {
                                View selectedView = subView.getChildAt(column);
                                selectedView.setBackgroundColor(Color.TRANSPARENT);
                            }
                        }

                        // this will highlight the tapped imageView
                        View selectedView = v;
                        selectedView.setBackgroundColor(getResources().getColor(R.color.astartheme_color));
                    }
                }
            };
        }

        @Override
        public int getCount() {
            // Counts rows, not avatars: each section contributes a header row plus its avatar
            // rows.
            return rowCount;
        }

        @Override
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        /**
         * Skips the section header, then moves one row per full set of columns. With sections
         * starting at rows 0 and 2 and 5 columns, avatar 7 of section 1 is at 2 + 1 + 7/5 = 4.
         */
        public int getPositionForImage(final int sectionIndex, final int avatarIndex) {
            int position = rowIndexForSection[sectionIndex] + 1;
            position += avatarIndex / columnCount;
            return position;
        }

        /**
         * Counts the sections whose start row is at or before the position and subtracts one. With
         * start rows 0, 2 and 6, position 4 passes 0 and 2, stops at 6, and yields section 1.
         */
        protected int getSectionIndex(final int position) {

            int sectionIndex = 0;
            while (sectionIndex < sections.length() && position >= rowIndexForSection[sectionIndex]) {
                sectionIndex += 1;
            }

            return sectionIndex - 1;
        }

        @Override
        public int getViewTypeCount() {
            // Four types keep recycled views apart: named header 0, custom header 1, avatar row in
            // a named section 2 and avatar row in the custom section 3.
            return 4;
        }

        @Override
        public int getItemViewType(final int position) {
            int sectionIndex = getSectionIndex(position);
            boolean hasName = sections.getJsonObject(sectionIndex).has("name");

            if (position == rowIndexForSection[sectionIndex]) {
                return hasName ? 0 : 1;
            }

            return hasName ? 2 : 3;
        }

        @Override
        public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            int sectionIndex = getSectionIndex(position);

            JsonObject sectionJson = sections.getJsonObject(sectionIndex);
            boolean hasName = sectionJson.has("name");
            if (position == rowIndexForSection[sectionIndex]) {
                if (!hasName) {
                    View rowView = convertView;
                    if (rowView == null) {
                        rowView = inflater.inflate(R.layout.avatar_selection_custom_header, null);
                    }

                    return rowView;
                } else {

                    View rowView = convertView;
                    if (rowView == null) {
                        rowView = inflater.inflate(R.layout.avatar_selection_header, null);
                    }

                    TextView sectionHeaderLabel = (TextView) rowView.findViewById(R.id.avatarSelectionSectionHeaderLabel);
                    View sectionHeaderBottomBorder = rowView.findViewById(R.id.avatarSelectionSectionHeaderBottomBorder);

                    String name = sectionJson.getString("name");
                    sectionHeaderLabel.setText(name);

                    return rowView;
                }
            }

            // Avatar rows are built with exactly columnCount cells on first inflation; recycled
            // rows are reused as they are, so the same columnCount must hold when they come back.
            ViewGroup rowView = (ViewGroup) convertView;
            if (rowView == null) {
                rowView = (ViewGroup) inflater.inflate(R.layout.avatar_selection_row, null);

                for (int i = 0; i < columnCount; i++) {
                    inflater.inflate(R.layout.avatar_selection_item, rowView, true);
                }

                for (int i = 0; i < columnCount; i++) {
                    rowView.getChildAt(i).setOnClickListener(this.containerViewOnClickListener);
                }
            }

            for (int i = 0; i < columnCount; i++) {
                View containerView = rowView.getChildAt(i);

                final ImageView imageView = (ImageView) containerView;

                // Index of this cell's avatar within its section: with the section starting at row
                // 2 and 5 columns, column 3 of position 4 maps to 3 + (4-2-1)*5 = 8.
                int avatarIndex = i + (position - rowIndexForSection[sectionIndex] - 1) * columnCount;

                if (avatarIndex < sectionJson.getJsonArray("items").length()) {

                    String s = sectionJson.getJsonArray("items").getString(avatarIndex);
                    if (hasName) {
                        String file = CardGamePlayerImageService.avatarImageFileName(s);
                        assetLoader.loadAssetIntoImageView(file, true, imageView);
                    } else {
                        // The custom image is requested from the delegate and cached after a
                        // successful callback. Until one arrives each bind asks again, and a
                        // failed result leaves the cell's image untouched.
                        if (customImage != null) {
                            imageView.setImageDrawable(customImage);
                        } else {
                            delegate.customImageWithCallback(new Function<Tuple<Boolean, Drawable>>() {
                                @Override
                                public void run(final Tuple<Boolean, Drawable> t) {
                                    if (t.getItem1()) {
                                        customImage = t.getItem2();
                                        imageView.setImageDrawable(t.getItem2());
                                    }
                                }
                            });
                        }
                    }

                    // The highlight is recomputed on every bind so recycled cells do not keep the
                    // color of the avatar they showed before.
                    if (s.equals(selectedAvatarId)) {
                        containerView.setBackgroundColor(Resources.color(R.color.astartheme_color));
                    } else {
                        containerView.setBackgroundColor(Color.TRANSPARENT);
                    }

                    containerView.setTag(s);
                } else {
                    // Cells beyond the section's last avatar cancel any load still pending for a
                    // recycled image, clear it and drop the tag so taps are ignored.
                    assetLoader.cancelLoadAssetIntoImageView(imageView);
                    imageView.setImageDrawable(null);

                    containerView.setBackgroundColor(Color.TRANSPARENT);

                    containerView.setTag(null);
                }
            }

            return rowView;
        }

        public void setDelegate(final AvatarSelectionUIDelegate delegate) {
            this.delegate = delegate;
        }

        public void setSections(final JsonArray sections) {
            this.sections = sections;
        }

        public void setAssetLoader(final AssetLoader assetLoader) {
            this.assetLoader = assetLoader;
        }
    }

    public void setCardGamePlayerImageService(final CardGamePlayerImageService cardGamePlayerImageService) {
        this.cardGamePlayerImageService = cardGamePlayerImageService;
    }

    public void setAnalytics(final Analytics analytics) {
        this.analytics = analytics;
    }
}
