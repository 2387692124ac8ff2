/*
 * Shows a grid of the available card face sets as preview images, highlights the one currently
 * chosen, and saves a new choice to the default shared preferences under "ASCardFaceSetNameKey"
 * when a cell is tapped. onCreateView reads the saved name into selectedCardFacePosition, and the
 * inner adapter reads that shared position each time it draws a cell to decide which one gets the
 * highlight. Tapping a cell updates the position, forces every cell to redraw, and commits the new
 * name.
 */
package com.ixdaria.cardgame.ui.options;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.ixdaria.android.AppWindow;
import com.ixdaria.android.view.AstarFullscreenFragment;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;

import java.io.IOException;
import java.io.InputStream;

public class CardFaceFragment extends AstarFullscreenFragment {
    /**
     * Order sets the grid order; index 0 is also the default when nothing is saved or the saved
     * name is not in this list.
     */
    private String[] cardFaceNames = new String[] {"v5", "v3", "v2", "v1", "v4"};
    private int selectedCardFacePosition = 0;

    @Override
    public void onResume() {
        super.onResume();

        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        ActionBar actionBar = activity.getSupportActionBar();
        // Runs on every resume so the title is restored after returning from another screen.
        actionBar.setTitle("Card Style");
    }

    @Override
    public int getLayoutId() {
        return R.layout.card_face_grid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        GridView gridView = (GridView) view.findViewById(R.id.cardFaceGridView);
        AppWindow appWindow = (AppWindow) DependencyInjector.getObjectWithGlobalId("AppWindow");
        // Narrow windows get two columns; otherwise the grid keeps the column count set by its
        // layout.
        if (appWindow.getWidthDp() < 540) {
            gridView.setNumColumns(2);
        }
        gridView.setAdapter(new CardFaceImageAdapter(view.getContext()));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter reads this position inside getView, so invalidateViews below is what
                // moves the highlight to the tapped cell.
                selectedCardFacePosition = position;
                gridView.invalidateViews();
                String cardFaceName = cardFaceNames[selectedCardFacePosition];
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(gridView.getContext());            SharedPreferences.Editor editor = preferences.edit();
                editor.putString("ASCardFaceSetNameKey", cardFaceName);
                // commit writes synchronously, so the new set name is stored before this handler
                // returns.
                editor.commit();
            }
        });
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        // Example: if the saved value is "v2", the loop stops at i = 3; an unknown saved value
        // leaves position 0.
        String cardFaceName = preferences.getString("ASCardFaceSetNameKey", cardFaceNames[0]);
        selectedCardFacePosition = 0;
        for (int i=0; i < cardFaceNames.length; i++) {
            if (cardFaceName.equals(cardFaceNames[i])) {
                selectedCardFacePosition = i;
                break;
            }
        }
        gridView.setClipToPadding(false);
        return view;
    }

    /**
     * Supplies one cell per entry in cardFaceNames, each showing that set's preview image, its
     * label and, for the selected position, a highlight background.
     */
    public class CardFaceImageAdapter extends BaseAdapter {
        private Context context;

        public CardFaceImageAdapter(Context c) {
            context = c;
        }

        public int getCount() {
            return cardFaceNames.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the grid passes one back and inflates a fresh cell only when
            // it is null.
            LayoutInflater mLayoutInflater =     (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = convertView;
            if (convertView == null) {
                rowView = mLayoutInflater.inflate(R.layout.card_face_item, null);
            }

            // Highlight the selected card face
            View container = rowView.findViewById(R.id.card_face_container);
            // Every cell is given a background here, so a recycled view that was highlighted
            // before is reset to transparent.
            if (position == selectedCardFacePosition) {
                container.setBackgroundColor(getResources().getColor(R.color.astartheme_color));
            } else {
                container.setBackgroundColor(Color.TRANSPARENT);
            }

            // Display the card face
            ImageView imageView = (ImageView) rowView.findViewById(R.id.card_face_image);

            String cardFaceName = cardFaceNames[position];

            InputStream stream;
            try {
                // A missing asset is rethrown unchecked, so a set name without a matching image
                // makes drawing the grid fail.
                stream = context.getAssets().open("libCardGameUI/images/cards/fronts/CardFaces-" + cardFaceName + ".png");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Declaring the PNG as 480 dpi makes BitmapFactory scale it by densityDpi / 480; on a
            // 240 dpi screen the decoded bitmap is half the file's pixel size.
            options.inDensity = 480;
            options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;

            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            try {
                stream.close();
            } catch (IOException e) {
                // The bitmap is already decoded, so a failed close is not passed on.
            }
            imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));

            // Set the label on the card face
            TextView label = (TextView) rowView.findViewById(R.id.card_face_label);
            label.setText(labelTextForCardFaceSetName(cardFaceName));
            label.setTextColor(Color.WHITE);

            return rowView;
        }
    }

    /**
     * Maps a set name to its user-facing label; any name not listed returns "???".
     */
    public static String labelTextForCardFaceSetName(String cardFaceName){
        if (cardFaceName.equals("v1")) {
            return "Classic";
        } else if (cardFaceName.equals("v2")) {
            return "Fresh (big text)";
        } else if (cardFaceName.equals("v3")) {
            return "Fresh (medium text)";
        } else if (cardFaceName.equals("v4")) {
            return "Simple";
        } else if (cardFaceName.equals("v5")) {
            return "Fresh (small text)";
        } else {
            return "???";

        }
    }
}
