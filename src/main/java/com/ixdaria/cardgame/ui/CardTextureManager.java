/*
 * Loads and caches card face and card back textures, building asset paths from the stored face-set
 * and back names and from a resolution scale picked from the screen's shorter side. The
 * constructor gets its collaborators through DependencyInjector, loads the back at once and
 * listens to the default shared preferences. Face textures are loaded only when loadCardTextures
 * is called. A change to the face-set or back preference reloads the affected images into the
 * existing Texture objects, so references already handed out stay valid.
 */
package com.ixdaria.cardgame.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import androidx.preference.PreferenceManager;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.cardgame.Card;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.util.Texture;
import com.ixdaria.mobilestorm.util.TextureLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
This class manages all the card textures
*/
public class CardTextureManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    private Context appContext;
    private TextureLoader textureLoader;

    private AppKeyValueStore appKeyValueStore;

    /**
     * Holds only the cards passed to loadCardTextures, and getCardFaceTexture returns null for any
     * other card. A face-set change reloads exactly this key set.
     */
    private Map<Card, Texture> cardFaceTexturesByCard;
    private Texture cardBackTexture;

    public CardTextureManager() {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, TextureLoader.class);

        cardFaceTexturesByCard = new HashMap<Card, Texture>();
        // loadCardBackTexture and the preference lookup below read textureLoader, appKeyValueStore
        // and appContext, so they depend on the injection requests above having filled those
        // fields by this point.
        loadCardBackTexture();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("ASCardFaceSetNameKey".equals(key)) {
            // The keys are copied into a new list, so the reload does not iterate the map's own
            // key view. Every card is already present, so each one takes the update-in-place
            // branch.
            loadCardTextures(new ArrayList<Card>(cardFaceTexturesByCard.keySet()));
        } else if ("ASCardBackNameKey".equals(key)) {
            loadCardBackTexture();
        }
    }

    public Texture getCardFaceTexture(Card card) {
        return cardFaceTexturesByCard.get(card);
    }

    public Texture getCardBackTexture() {
        return cardBackTexture;
    }

    public String getCardFaceAssetPath(String cardFaceSetName, int textureScale, Card card) {
        String suitName = card.getSuit().letterString();
        String rankName = card.getRank().stringValue();

        String folderFileSuffix = "";
        if (textureScale != 1) {
            folderFileSuffix = String.format(Locale.US,"x%d", textureScale);
        }

        folderFileSuffix = String.format("libCardGameUI/images/cards/fronts/%s%s/%s", cardFaceSetName, folderFileSuffix, cardFaceSetName);

        String atlasFileSuffix = "";
        if (textureScale != 1) {
            atlasFileSuffix = String.format(Locale.US,"@%dx", textureScale);
        }

        return String.format("%s-%s%s%s.png", folderFileSuffix, suitName.toLowerCase(Locale.US), rankName.toLowerCase(Locale.US), atlasFileSuffix);
    }

    public int getTextureScale(String cardFaceSetName) {
        DisplayMetrics dm = AndroidUtils.getDisplayMetrics();
        // The shorter side is used, so rotation does not change the result. A 1080x2340 screen
        // gives 1080 and so scale 4, while 720 gives 2 and 360 gives 1.
        int screenSize = Math.min(dm.heightPixels, dm.widthPixels);

        if (screenSize < 400) {
            return 1;
        } else if (screenSize < 800) {
            return 2;
        } else {
            return 4;
        }
    }

    public void loadCardTextures(List<Card> cards) {
        String cardFaceSetName = appKeyValueStore.getString("ASCardFaceSetNameKey");
        if (cardFaceSetName == null) {
            cardFaceSetName = "v3";
        }

        int textureScale = getTextureScale(cardFaceSetName);

        String folderFileSuffix = "";
        if (textureScale != 1) {
            folderFileSuffix = String.format(Locale.US,"x%d", textureScale);
        }

        folderFileSuffix = String.format("libCardGameUI/images/cards/fronts/%s%s/%s", cardFaceSetName, folderFileSuffix, cardFaceSetName);

        String atlasFileSuffix = "";
        if (textureScale != 1) {
            atlasFileSuffix = String.format(Locale.US,"@%dx", textureScale);
        }

        for (Card card : cards) {
            String rankName = card.getRankString();
            String suitName = card.getSuit().letterString();

            String assetPath = String.format("%s-%s%s%s.png", folderFileSuffix, suitName.toLowerCase(Locale.US), rankName.toLowerCase(Locale.US), atlasFileSuffix);

            // A card seen for the first time gets a new texture named cardFace- plus its rank and
            // suit. A card seen before keeps its Texture object, and only its image is replaced.
            if (!cardFaceTexturesByCard.containsKey(card)) {
                Texture texture = textureLoader.loadTextureFromImageAsset(assetPath, "cardFace-" + rankName + suitName, null);
                cardFaceTexturesByCard.put(card, texture);
            } else {
                Texture existingTexture = cardFaceTexturesByCard.get(card);
                textureLoader.updateTextureWithImageAsset(existingTexture, assetPath, null);
            }
        }
    }

    private void loadCardBackTexture() {
        String cardBackName = appKeyValueStore.getString("ASCardBackNameKey");
        if (cardBackName == null) {
            cardBackName = "1";
        }

        String folderFileSuffix = "libCardGameUI/images/cards/backs/CardBack-" + cardBackName + ".png";

        // The first call creates the texture. Later calls, triggered by a back-name preference
        // change, update the same object, so the result of an earlier getCardBackTexture call
        // stays current.
        if (cardBackTexture == null) {
            cardBackTexture = textureLoader.loadTextureFromImageAsset(folderFileSuffix, "cardBack", null);
        } else {
            textureLoader.updateTextureWithImageAsset(cardBackTexture, folderFileSuffix, null);
        }
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    public void setTextureLoader(TextureLoader textureLoader) {
        this.textureLoader = textureLoader;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }
}
