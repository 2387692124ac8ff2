package com.ixdaria.cardgame.ui.options;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.ixdaria.android.AssetLoader;
import com.ixdaria.android.view.AstarFullscreenFragment;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;

public class CardBackFragment extends AstarFullscreenFragment {

    /**
     * Zero-based grid position of the chosen back; the stored value is one higher, so position 0
     * is saved as "1".
     */
    private int selectedCardBackPosition = 0;

    public static String cardBackImageFileName(final String identifier) {
        return "libCardGameUI/images/cards/backs/CardBack-" + identifier + ".png";
    }

    public static String cardBackImageUri(final String identifier) {
        return "assets://" + cardBackImageFileName(identifier);
    }

    @Override
    public void onResume() {

        super.onResume();

        AppCompatActivity app = (AppCompatActivity)getActivity();
        app.getSupportActionBar().setTitle("Card Backs");
    }

    @Override
    public int getLayoutId() {
        return R.layout.card_back_grid;
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        final GridView gridView = (GridView)view.findViewById(R.id.cardBackGridView);
        gridView.setAdapter(new CardBackImageAdapter(view.getContext()));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                selectedCardBackPosition = position;
                // Redraws the visible cells so that getView moves the highlight to the new
                // position.
                gridView.invalidateViews();

                String value = Integer.toString(selectedCardBackPosition + 1);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(gridView.getContext()).edit();
                editor.putString("ASCardBackNameKey", value);
                // commit writes synchronously, so the new value is stored before the handler
                // returns.
                editor.commit();
            }
        });

        // Read after the adapter is attached but before the grid has drawn, so its first layout
        // already uses this position.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        final String name = sharedPreferences.getString("ASCardBackNameKey", "1");

        // With nothing stored, the default "1" gives position 0, the first back.
        selectedCardBackPosition = Integer.parseInt(name) - 1;

        gridView.setClipToPadding(false);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
    }

    public class CardBackImageAdapter extends BaseAdapter {

        private Context context;
        private AssetLoader assetLoader;

        public CardBackImageAdapter(final Context context) {
            this.context = context;

            DependencyInjector.requestInjection(this, AssetLoader.class);
        }

        @Override
        public int getCount() {
            // The grid always shows 55 backs; each position p loads the file CardBack-(p+1).
            return 55;
        }

        @Override
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View cardBackView = convertView;

            // A recycled cell is reused as is; its highlight and image are always set again below.
            if (cardBackView == null) {
                cardBackView = inflater.inflate(R.layout.card_back_item, null);
            }

            View cardBackContainerView = cardBackView.findViewById(R.id.card_back_container);

            // Only the cell at the stored position gets the theme color, so invalidating the grid
            // after a tap moves the highlight.
            if (position == selectedCardBackPosition) {
                cardBackContainerView.setBackgroundColor(getResources().getColor(R.color.astartheme_color));
            } else {
                cardBackContainerView.setBackgroundColor(Color.TRANSPARENT);
            }

            ImageView image = (ImageView)cardBackView.findViewById(R.id.card_back_image);

            // Position 4, for example, loads libCardGameUI/images/cards/backs/CardBack-5.png.
            final String cardBackImage = cardBackImageFileName(Integer.toString(position + 1));

            assetLoader.loadAssetIntoImageView(cardBackImage, true, image);

            return cardBackView;
        }

        public void setAssetLoader(final AssetLoader assetLoader) {
            this.assetLoader = assetLoader;
        }
    }
}
