/*
 * Builds and animates the end-of-game hand: each character of "YOU WIN!" or "GAME OVER" becomes a
 * card that flies in, fans out and flips over, with a sound. For each character, showGameEnd
 * inflates an Android view showing a card face with a letter image drawn on it, renders that view
 * to a bitmap and uploads it as a texture on a quad in the scene graph. The views are kept with
 * their textures so reloadOpenGLAssets can render them again after the GL context is lost.
 * removeCards, called on reset or hide notifications, throws the cards upward and detaches the
 * whole hand a second later. generateLetterTextures is a separate routine that renders the letter
 * PNGs in the same file naming scheme that setupLetterImageView later reads from assets.
 */
package com.ixdaria.cardgame.ui.scenecontrollers;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AssetHelper;
import com.ixdaria.android.ColorUtils;
import com.ixdaria.android.Resources;
import com.ixdaria.android.audio.Sound;
import com.ixdaria.android.view.ViewUtils;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.SuitColor;
import com.ixdaria.cardgame.ui.CardGameSceneController;
import com.ixdaria.cardgame.ui.CardTextureManager;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.OpenGLAssetLoader;
import com.ixdaria.mobilestorm.util.OpenGLAssetManager;
import com.ixdaria.mobilestorm.util.Texture;
import com.ixdaria.notification.Notification;
import com.janoside.exception.ExceptionHandler;
import com.janoside.util.CollectionUtil;
import com.janoside.util.Tuple;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class GameEndSceneController<CardGameType extends CardGame<?, ?>> extends CardGameSceneController<CardGameType> implements OpenGLAssetLoader {

	/**
	 * Pixel offset (x, y) of the letter inside a card face, keyed first by face set name and then
	 * by card scale (1, 2 or 4). For example, "v3" at scale 2 places the letter at (5, 12). A face
	 * set or scale missing from this map makes the chained get return null and the lookup throw.
	 */
	private static final Map<String, Map<Integer, Tuple<Integer, Integer>>> CardRankTopLeftXy = new HashMap<String, Map<Integer, Tuple<Integer, Integer>>>() {{

		this.put("v1", new HashMap<Integer, Tuple<Integer, Integer>>() {{

			this.put(1, new Tuple<>(4, 5));
			this.put(2, new Tuple<>(6, 9));
			this.put(4, new Tuple<>(11, 18));
		}});

		this.put("v2", new HashMap<Integer, Tuple<Integer, Integer>>() {{

			this.put(1, new Tuple<>(3, 8));
			this.put(2, new Tuple<>(6, 13));
			this.put(4, new Tuple<>(14, 29));
		}});

		this.put("v3", new HashMap<Integer, Tuple<Integer, Integer>>() {{

			this.put(1, new Tuple<>(3, 7));
			this.put(2, new Tuple<>(5, 12));
			this.put(4, new Tuple<>(12, 24));
		}});

		this.put("v4", new HashMap<Integer, Tuple<Integer, Integer>>() {{

			this.put(1, new Tuple<>(5, 4));
			this.put(2, new Tuple<>(4, 7));
			this.put(4, new Tuple<>(6, 12));
		}});

		this.put("v5", new HashMap<Integer, Tuple<Integer, Integer>>() {{

			this.put(1, new Tuple<>(4, 7));
			this.put(2, new Tuple<>(6, 12));
			this.put(4, new Tuple<>(10, 22));
		}});
	}};

	/**
	 * Pixel size (width, height) of the letter area, keyed in the same way as CardRankTopLeftXy.
	 * For example, "v3" at scale 2 is 23 by 37, which generateLetterTextures uses as the exact
	 * measure size of the letter view.
	 */
	private static final Map<String, Map<Integer, Tuple<Integer, Integer>>> CardRankWidthHeight = new HashMap<String, Map<Integer, Tuple<Integer, Integer>>>() {{

		this.put("v1", new HashMap<Integer, Tuple<Integer, Integer>>() {{

			this.put(1, new Tuple<>(17, 23));
			this.put(2, new Tuple<>(29, 37));
			this.put(4, new Tuple<>(60, 76));
		}});

		this.put("v2", new HashMap<Integer, Tuple<Integer, Integer>>() {{

			this.put(1, new Tuple<>(20, 30));
			this.put(2, new Tuple<>(29, 49));
			this.put(4, new Tuple<>(57, 95));
		}});

		this.put("v3", new HashMap<Integer, Tuple<Integer, Integer>>() {{

			this.put(1, new Tuple<>(14, 23));
			this.put(2, new Tuple<>(23, 37));
			this.put(4, new Tuple<>(41, 69));
		}});

		this.put("v4", new HashMap<Integer, Tuple<Integer, Integer>>() {{

			this.put(1, new Tuple<>(20, 22));
			this.put(2, new Tuple<>(37, 37));
			this.put(4, new Tuple<>(76, 72));
		}});

		this.put("v5", new HashMap<Integer, Tuple<Integer, Integer>>() {{

			this.put(1, new Tuple<>(8, 13));
			this.put(2, new Tuple<>(15, 22));
			this.put(4, new Tuple<>(31, 47));
		}});
	}};

	private Context appContext = null;
	private Activity mainActivity = null;
	private AssetManager assetManager = null;
	private AssetHelper assetHelper = null;
	private OpenGLAssetManager openGLAssetManager = null;
	private CardTextureManager cardTextureManager = null;
	private ExceptionHandler exceptionHandler = null;

	/**
	 * Views currently shown as end-game cards, each paired with the texture made from it. Entries
	 * are added in showGameEnd and cleared in showGameEnd and removeCards, so only the current
	 * hand is re-rendered after a context loss.
	 */
	private Map<View, Texture> cardTexturesByView;
	private Sound victorySound;
	private Sound defeatSound;

	/**
	 * Set by showGameEnd and cleared by removeCards, so repeated reset or hide notifications
	 * animate and clean up only once.
	 */
	private boolean cardsVisible;


	public GameEndSceneController() {

		DependencyInjector.registerObject(this, "GameEndSceneController");

		DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
		DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
		DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");

		DependencyInjector.requestInjection(this, AssetHelper.class);
		DependencyInjector.requestInjection(this, AssetManager.class);
		DependencyInjector.requestInjection(this, CardTextureManager.class);
		DependencyInjector.requestInjection(this, OpenGLAssetManager.class);

		// The names given here must match the public resetGraphics and hideGraphics methods below,
		// which take a Notification.
		this.notificationCenter.addObserver(this, "resetGraphics", "ResetGraphicsNotification");
		this.notificationCenter.addObserver(this, "hideGraphics", "HideGraphicsNotification");

		this.cardTexturesByView = new HashMap<>();

		this.victorySound = new Sound(R.raw.victory);
		this.defeatSound = new Sound(R.raw.defeat);

		this.cardsVisible = false;

		// Add ourselves to the OpenGLAssetManager so that we can be appropriately reset when the GL context is lost
		this.openGLAssetManager.registerAssetLoader(this);
	}

	/**
	 * Writes one PNG per face set, character and scale into app-private storage: 5 face sets times
	 * 17 characters times 3 scales gives 255 writes. Repeated characters such as 'O', 'E' and the
	 * space overwrite the same file. Each TextView is measured at exactly the CardRankWidthHeight
	 * size, then drawn to a bitmap. An IOException aborts the whole run as a RuntimeException.
	 */
	public void generateLetterTextures() {

		List<String> faceSets = Arrays.asList("v1", "v2", "v3", "v4","v5");
		List<Integer> cardScales = Arrays.asList(1, 2, 4);
		String letters = "YOU WIN!GAME OVER";

		for (String faceSet : faceSets) {

			for (int i = 0; i < letters.length(); i++) {

				String letter = letters.substring(i, i + 1);

				for (int cardScale : cardScales) {

					TextView textView = new TextView(this.mainActivity);
					textView.setGravity(Gravity.CENTER);
					textView.setIncludeFontPadding(false);
					textView.setPadding(0, 0, 0, 0);
					textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

					this.setupLetterTextView(textView, letter, faceSet, cardScale);

					textView.measure(View.MeasureSpec.makeMeasureSpec(CardRankWidthHeight.get(faceSet).get(cardScale).getItem1(), View.MeasureSpec.EXACTLY),
									 View.MeasureSpec.makeMeasureSpec(CardRankWidthHeight.get(faceSet).get(cardScale).getItem2(), View.MeasureSpec.EXACTLY));

					Bitmap bitmap = ViewUtils.bitmapFromView(textView);

					try (FileOutputStream fos = this.appContext.openFileOutput(this.getLetterImageFileName(faceSet, letter, cardScale), Context.MODE_PRIVATE)) {

						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

					} catch (IOException ioe) {
						throw new RuntimeException(ioe);
					}
				}
			}
		}
	}

	private String getLetterImageFileName(String faceSet, String letter, int cardScale) {

			return String.format(Locale.US, "%s-%s@%dx.png", faceSet, letter, cardScale);
	}

	/**
	 * Runs on the main looper because it draws Android views. Each stored view is rendered again
	 * and pushed into its existing Texture object, so the quads that reference those textures need
	 * no change.
	 */
	@Override
	public void reloadOpenGLAssets() {

		AndroidUtils.runOnMainLooper(() -> {

			for (Map.Entry<View, Texture> entry : this.cardTexturesByView.entrySet()) {

				Bitmap bitmap = ViewUtils.bitmapFromView(entry.getKey());
				this.textureLoader.updateTextureWithBitmap(entry.getValue(), bitmap, null);
			}
		});
	}

	public void resetGraphics(Notification notification) {

		this.removeCards();
	}

	public void hideGraphics(Notification notification) {

		this.removeCards();
	}

	/**
	 * Returns a Finishable that completes with the card animations. The sound is queued
	 * separately, with a 0.3 delay, and only when the playSound hook allows it.
	 */
	public Finishable showVictory() {

		Finishable finishable = this.showGameEnd(true);

		if (this.playSound(true)) {

			this.victorySound.playAfterDelay(0.3f);
		}

		return finishable;
	}

	public Finishable showDefeat() {

		Finishable finishable = this.showGameEnd(false);

		if (this.playSound(false)) {

			this.defeatSound.playAfterDelay(0.3f);
		}

		return finishable;
	}

	/**
	 * Must run on the main thread, because setupViewOnMainThread throws otherwise. Builds the hand
	 * under "pivotNode", creates one textured card per character, then submits two animation
	 * passes, all collected in the returned FinishableSet.
	 */
	private Finishable showGameEnd(boolean victory) {

		this.cardsVisible = true;
		this.cardTexturesByView.clear();

		FinishableSet animFinishable = new FinishableSet();
		animFinishable.setName("GameEndSceneController.showGameEnd");

		// With no stored face set the hand falls back to "v3", which every lookup table here
		// contains.
		String faceSet = this.appKeyValueStore.getString("ASCardFaceSetNameKey");

		if (faceSet == null) {

			faceSet = "v3";
		}

		// setupSceneNodeForCardView finds this node through the "GameEndHandBase" name, so the
		// name must be added before the card loop.
		SceneNode handBaseNode = this.scene.getSceneNodeByName("pivotNode").createChild();
		handBaseNode.addName("GameEndHandBase");

		List<SceneNode> cardNodes = new ArrayList<>();
		String letters = (victory ? "YOU WIN!" : "GAME OVER");

		for (int i = 0; i < letters.length(); i++) {

			String letter = letters.substring(i, i + 1);
			Card card = this.getDisplayCard(victory, i, letters);

			View view = this.setupViewOnMainThread(letter, card, faceSet);

			Bitmap bitmap = ViewUtils.bitmapFromView(view);
			// The texture name carries the index as well as the letter, so repeated letters such
			// as the two 'O's in "GAME OVER" get separate names.
			Texture texture = this.textureLoader.loadTextureFromBitmap(bitmap, "gameEndCard-" + i + "-" + letter, null);
			this.cardTexturesByView.put(view, texture);

			SceneNode node = this.setupSceneNodeForCardView(texture);
			cardNodes.add(node);

			node.addToGroup("GameEndCardNodes");
		}

		// Now the node hierarchy looks like this (~ = group membership):
		//
		// GameEndHandBase ~ GameEndCardNodes

		int count = cardNodes.size();
		// yaw is the roll step between neighbouring cards, and rollAngle starts at half the total
		// spread so the fan is symmetric. For "YOU WIN!" with "v3": 8 cards, 0.85 times 7 divided
		// by 2 gives 2.975, and the roll then steps down by 0.85 to -2.975 on the last card. A
		// single card gets no roll at all.
		float yaw = this.cardFanAngle(faceSet);
		float rollAngle = 0;

		if (count == 1) {

			yaw = 0;

		} else {

			rollAngle = (yaw * (count - 1)) / 2;
		}

		float y;
		float z;

		// Tablets and layouts with a UI scale of at most 1 raise the hand by 0.2 in y and push it
		// 0.1 further in z.
		if (this.appWindow.isTablet() || this.appWindow.getUiScale() <= 1.0f) {

			y = 0.2f;
			z = 0.1f;

		} else {

			y = 0;
			z = 0;
		}

		int cardCounter = 0;

		for (SceneNode node : cardNodes) {

			// Each card gets its own chain handBase -> pitch pivot -> x pivot -> roll pivot ->
			// card. This lets tilt, translation, fan roll and the card's own motion animate
			// independently.
			SceneNode pitchPivotNode = handBaseNode.createChild();
			pitchPivotNode.setPitchAngle(13.0f);
			pitchPivotNode.setyPos(y);
			pitchPivotNode.addToGroup("GameEndCardPitchNodes");

			SceneNode xPivotNode = pitchPivotNode.createChild();
			SceneNode rollPivotNode = xPivotNode.createChild();
			rollPivotNode.attach(node);

			node.resetRotation();

			float xDistance = Resources.floatVal(R.fraction.card_fan_translate_node_x);
			float yDistance = Resources.floatVal(R.fraction.card_fan_translate_node_y);
			float zDistance = Resources.floatVal(R.fraction.card_fan_translate_node_z);

			// The card starts turned 180 degrees in yaw, and the second pass animates its yaw back
			// to 0.
			node.setYawAngle(180.0f);
			rollPivotNode.resetRotation();
			// Small z offsets separate overlapping cards: with 8 cards, the first gets z + 0.008
			// and the last gets z + 0.001.
			node.translateTo(0, 0.0f, z + ((cardNodes.size() - cardCounter) * 0.001f));
			xPivotNode.translate(xDistance, yDistance, zDistance);

			List<EndPropertyAnimationDesc> animationDescs = Arrays.asList(
					new EndPropertyAnimationDesc(node,          "yPos",     4.0f,        0.25f,  -1.0f),
					new EndPropertyAnimationDesc(rollPivotNode, "rollAngle", rollAngle,  0.5f,   0.25f),
					new EndPropertyAnimationDesc(node,          "yPos",     14.0f,       0.25f,  0.5f),
					new EndPropertyAnimationDesc(xPivotNode,    "yPos",    -15.85f,      0.25f,  0.5f));

			List<Animation> animations = this.scene.submitAnimations(animationDescs);

			for (Animation animation : animations) {

				animFinishable.add(animation);
			}

			// Steps the roll for the next card, so the cards spread from positive to negative roll
			// in letter order.
			rollAngle -= yaw;
			cardCounter++;
		}

		int counter = 0;

		// The flip pass runs from the last letter to the first. Only nodes whose yaw reads above 0
		// are flipped, and counter advances only for them.
		List<SceneNode> reversedNodes = CollectionUtil.reversedList(cardNodes);

		for (SceneNode node : reversedNodes) {

			if (node.getYawAngle() > 0) {

				// The flips are staggered by 0.03 per card, starting at 1.0: 1.0, 1.03, 1.06 and
				// so on.
				float delay = 1.0f + (counter * 0.03f * 1.0f);
				// Because counter runs over the reversed list, the z stacking is the inverse of
				// the first pass. With 8 cards and z = 0.1, the last letter's card ends at 0.108
				// and the first letter's card at 0.101. The card's zPos first goes to 0, then
				// settles at this value 0.45 later.
				float targetZPos = z + ((cardNodes.size() - counter) * 0.001f);

				List<EndPropertyAnimationDesc> animationDescs = Arrays.asList(new EndPropertyAnimationDesc(node, "yawAngle", 0.0f, 0.5f, delay),
																			  new EndPropertyAnimationDesc(node, "zPos", 0.0f, 0.1f, delay),
																			  new EndPropertyAnimationDesc(node, "zPos", targetZPos, 0.1f, delay + 0.45f));

				List<Animation> animations = this.scene.submitAnimations(animationDescs);

				for (Animation animation : animations) {

					animFinishable.add(animation);
				}

				counter++;
			}
		}

		return animFinishable;
	}

	/**
	 * The quad is 1.0 by 1.4 and is excluded from hit testing. Alpha testing is on so that
	 * transparent texels of the card image are not drawn. The front shows the rendered letter card
	 * and the back uses the shared card back texture.
	 */
	private SceneNode setupSceneNodeForCardView(Texture texture) {

		SceneNode node = this.scene.getSceneNodeByName("GameEndHandBase").createChild();

		TexturedQuad card = new TexturedQuad();
		card.setFrontTexture(texture);
		card.setBackTexture(this.cardTextureManager.getCardBackTexture());
		card.setWidth(1.0f);
		card.setHeight(1.4f);
		card.setIntersectable(false);
		card.setAlphaTestOn(true);

		node.addSceneObject(card);

		return node;
	}

	/**
	 * Inflates with a null root, so layout params are set by hand before measuring.
	 * getTextureScale chooses which card face asset is loaded, and the same value keys the letter
	 * tables, so it must be 1, 2 or 4 for setupLetterImageView to find an entry.
	 */
	private View setupViewOnMainThread(String letter, Card card, String faceSet) {

		if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
			throw new RuntimeException("Attempt to interact with View on non-UI Thread.");
		}

		View imageView = LayoutInflater.from(this.mainActivity).inflate(R.layout.game_end_dynamic_card, null);

		int heightScale = this.cardTextureManager.getTextureScale(faceSet);

		String cardImageAssetPath = this.cardTextureManager.getCardFaceAssetPath(faceSet, heightScale, card);
		byte[] cardImageBytes = this.assetHelper.getAssetBytes(cardImageAssetPath);
		Bitmap bitmap = BitmapFactory.decodeByteArray(cardImageBytes, 0, cardImageBytes.length);
		// DENSITY_NONE stops Android from rescaling the bitmap for the screen density, so pixel
		// offsets from the tables line up with the card image.
		bitmap.setDensity(Bitmap.DENSITY_NONE);

		((ImageView)imageView.findViewById(R.id.imageView)).setImageBitmap(bitmap);

		ImageView view = imageView.findViewById(R.id.topLeftLetterView);

		this.setupLetterImageView(view, letter, faceSet, heightScale, card.getColor());

		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		imageView.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED),
						  View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));

		return imageView;
	}

	/**
	 * Places the letter at the table offset and loads its PNG from assets. Any failure, including
	 * a missing asset, goes to the exception handler and leaves the letter view without an image.
	 */
	private void setupLetterImageView(ImageView imageView, String letter, String faceset, int cardScale, SuitColor cardColor) {

		float tlX = (float)CardRankTopLeftXy.get(faceset).get(cardScale).getItem1();
		float tlY = (float)CardRankTopLeftXy.get(faceset).get(cardScale).getItem2();

		imageView.setX(tlX);
		imageView.setY(tlY);

		try (InputStream inputStream = this.mainActivity.getAssets().open(String.format("libCardGameUI/images/game-end-letters/%s",getLetterImageFileName(faceset, letter, cardScale)))) {

			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			bitmap.setDensity(Bitmap.DENSITY_NONE);

			Drawable drawable = new BitmapDrawable(this.mainActivity.getResources(), bitmap);
			// mutate keeps the color filter from spreading to other drawables that share the same
			// state.
			drawable.mutate();
			// LightingColorFilter multiplies each channel by the first color and then adds the
			// second, clamping at 255. With white as the multiplier and the text color added,
			// black glyph pixels take the text color and white pixels stay white.
			drawable.setColorFilter(new LightingColorFilter(Color.WHITE, this.getTextColor(cardColor, faceset)));

			imageView.setImageDrawable(drawable);

		} catch (Exception e) {

			this.exceptionHandler.handleException(e);
		}
	}

	/**
	 * Text size is in raw pixels and the view is pinned to the table size, so the rendered letter
	 * matches the card-face pixel grid for that scale.
	 */
	private void setupLetterTextView(TextView textView, String letter, String faceSet, int cardScale) {

		textView.setText(letter);
		textView.setTextColor(Color.BLACK);
		textView.setBackgroundColor(this.getBackgroundColor(faceSet));
		textView.setTypeface(this.getTypeface(faceSet));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getTextSize(faceSet, cardScale));
		textView.setTextScaleX(this.getTextScaleX(faceSet));

		float tlX = (float) CardRankTopLeftXy.get(faceSet).get(cardScale).getItem1();
		float tlY = (float) CardRankTopLeftXy.get(faceSet).get(cardScale).getItem2();
		int w = CardRankWidthHeight.get(faceSet).get(cardScale).getItem1();
		int h = CardRankWidthHeight.get(faceSet).get(cardScale).getItem2();

		textView.setX(tlX);
		textView.setY(tlY);
		textView.setWidth(w);
		textView.setHeight(h);
	}

	/**
	 * Only "v1" and "v4" have their own fonts; every other face set uses the Courier font. A new
	 * Typeface is created from assets on each call.
	 */
	private Typeface getTypeface(String faceset) {

		if (faceset.equals("v1")) {

			return Typeface.createFromAsset(this.assetManager, "libCardGameUI/fonts/baskerville-bold.ttf");

		} else if (faceset.equals("v4")) {

			return Typeface.createFromAsset(this.assetManager, "libCardGameUI/fonts/verdanab.ttf");

		} else {

			return Typeface.createFromAsset(this.assetManager, "libCardGameUI/fonts/CourierStd-Bold.otf");
		}
	}

	/**
	 * Scale 4 uses the full size, scale 2 uses half of it and scale 1 uses 30 percent, rounded
	 * down. For example, "v2" gives 144, 72 and 43 (0.3 times 144 is 43.2). An unknown face set
	 * gives 0 at every scale.
	 */
	private float getTextSize(String faceset, int cardScale) {

		float maxSize = 0.0f;

		if (faceset.equals("v1")) {

			maxSize = 104;

		} else if (faceset.equals("v2")) {

			maxSize = 144;

		} else if (faceset.equals("v3")) {

			maxSize = 104;

		} else if (faceset.equals("v4")) {

			maxSize = 72;

		} else if (faceset.equals("v5")) {

			maxSize = 64;
		}

		if (cardScale == 2) {

			return (float)Math.floor(0.5f * maxSize);

		} else if (cardScale == 1) {

			return (float)Math.floor(0.3f * maxSize);
		}

		return maxSize;
	}

	private float getTextScaleX(String faceset) {

		if (faceset.equals("v1")) {

			return 0.7f;

		} else if (faceset.equals("v2")) {

			return 0.7f;

		} else if (faceset.equals("v3")) {

			return 0.75f;

		} else if (faceset.equals("v4")) {

			return 0.7f;

		} else if (faceset.equals("v5")) {

			return 0.8f;

		} else {

			return 1.0f;
		}
	}

	/**
	 * The letter background matches the card stock: off-white for "v5" and white otherwise.
	 */
	private int getBackgroundColor(String faceset) {

		if (faceset.equals("v5")) {

			return ColorUtils.colorFromNormalizedArgb(1.0, 0.976, 0.973,0.965);

		} else {

			return Color.WHITE;
		}
	}

	/**
	 * Red suits get a per-face-set red. Any other color gets black, except black suits on "v4",
	 * which get a dark grey.
	 */
	private int getTextColor(SuitColor cardColor, String faceset) {

		if (cardColor == SuitColor.Red) {

			if (faceset.equals("v1")) {

				return Color.RED;

			} else if (faceset.equals("v2")) {

				return Color.RED;

			} else if (faceset.equals("v3")) {

				return ColorUtils.colorFromNormalizedArgb(1.0, 0.988, 0.02, 0.024);

			} else if (faceset.equals("v4")) {

				return ColorUtils.colorFromNormalizedArgb(1.0, 0.737, 0.082, 0.082);

			} else if (faceset.equals("v5")) {

				return ColorUtils.colorFromNormalizedArgb(1.0, 0.859, 0.208, 0.247);

			} else {

				return Color.RED;
			}

		} else {

			if (cardColor == SuitColor.Black && faceset.equals("v4")) {

				return ColorUtils.colorFromNormalizedArgb(1.0, 0.2, 0.2, 0.2);

			} else {

				return Color.BLACK;
			}

		}
	}

	/**
	 * Roll step between adjacent cards in the fan for each face set, with 0.9 for any unknown
	 * name.
	 */
	private float cardFanAngle(String faceset) {

		if (faceset.equals("v1")) {

			return 0.95f;

		} else if (faceset.equals("v2")) {

			return 1.15f;

		} else if (faceset.equals("v3")) {

			return 0.85f;

		} else if (faceset.equals("v4")) {

			return 1.1f;

		} else if (faceset.equals("v5")) {

			return 0.6f;

		} else {

			return 0.9f;
		}
	}

	private void removeCards() {

		// Don't even bother animating anything if it's not showing...

		if (this.cardsVisible) {

			this.cardsVisible = false;

			// Throw all of the cards upwards and off screen

			this.scene.runInTransaction(() -> {

				// Only the card nodes are animated. Their pivot nodes stay in place until
				// cleanupSceneNodes detaches the hand.
				for (SceneNode node : this.scene.getSceneNodeGroupByName("GameEndCardNodes")) {

					this.scene.submitAnimation(new EndPropertyAnimationDesc(node, "yPos", 10, 0.5f, -1.0f));
				}
			});

			// Clearing the map here stops reloadOpenGLAssets from rendering views of a hand that
			// is being removed.
			this.cardTexturesByView.clear();

			// After one second, nuke the entire end-game cards
			AndroidUtils.runOnMainLooperAfterDelay(() -> this.scene.runInTransaction(this::cleanupSceneNodes), 1.0f);
		}
	}

	/**
	 * Detaching the hand base removes every pivot and card node created under it in showGameEnd.
	 */
	private void cleanupSceneNodes() {

		this.scene.getSceneNodeByName("GameEndHandBase").detachFromParent();
	}

	/**
	 * Chooses the card shown behind the letter at index. Its suit color decides the letter tint.
	 */
	protected abstract Card getDisplayCard(boolean victory, int index, String letters);
	/**
	 * Subclasses can return false to silence the victory or defeat sound; the animation runs
	 * either way.
	 */
	protected boolean playSound(boolean victory) { return true; }

	public void setAppContext(Context appContext) {
		this.appContext = appContext;
	}

	public void setMainActivity(Activity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public void setAssetManager(AssetManager assetManager) {
		this.assetManager = assetManager;
	}

	public void setAssetHelper(AssetHelper assetHelper) {
		this.assetHelper = assetHelper;
	}

	public void setOpenGLAssetManager(OpenGLAssetManager openGLAssetManager) {
		this.openGLAssetManager = openGLAssetManager;
	}

	/**
	 * Overrides the superclass setter so this class keeps its own reference for the card back
	 * texture and the face asset lookups.
	 */
	@Override
	public void setCardTextureManager(CardTextureManager cardTextureManager) {
		this.cardTextureManager = cardTextureManager;
	}

	public void setExceptionHandler(ExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}
}
