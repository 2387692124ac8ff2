/*
 * Shows a player's score badge on the table as a textured quad whose image is drawn by an Android
 * view. The view is inflated once and filled with the name, scores, suit or text, avatar and a
 * team-coloured background. It is then drawn to a bitmap, which the TextureLoader uploads as a new
 * texture or copies into the existing one. A dirty flag links the steps: each setter marks the
 * quad dirty only when its value changes and asks the scene to re-render, and render then calls
 * generateTexture. The view work is posted to the main looper, so the texture is refreshed after
 * the call returns.
 */
package com.ixdaria.cardgame.ui.sceneobjects;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.Resources;
import com.ixdaria.android.util.BitmapUtils;
import com.ixdaria.android.view.ViewUtils;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.view.SuitSpan;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.scenegraph.MatrixStack;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.Texture;
import com.ixdaria.mobilestorm.util.TextureLoader;
import com.janoside.util.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnTableScore extends TexturedQuad {

  public enum ScoreBackgroundColor {
    Red,
    Blue
  }

  private static final Logger logger = LoggerFactory.getLogger("OnTableScore");

  /**
   * These are shared by all instances and built once on first use, so every red badge and every
   * blue badge reuses the same colourised drawable.
   */
  private static Drawable RedTeamScoreBackground = null;
  private static Drawable BlueTeamScoreBackground = null;

  public static final int DefaultPlayerNameColor = Color.argb(0xFF, 0x04, 0x33, 0x0C);

  private RelativePlayerPosition position;

  private ScoreBackgroundColor backgroundColor;
  private int profileImageResource;
  private Drawable profileImage;
  private String playerName;
  private int playerNameColor;
  private String score;
  private String leftScore;
  private String rightScore;
  private Suit rightSuit;
  private int rightSuitColor;
  private Typeface rightScoreTypeface;

  /**
   * True while the current field values have not yet been drawn into the texture.
   */
  private boolean dirty;

  private TextureLoader textureLoader;
  private Activity gameplayActivity;
  private AssetManager assetManager;

  private View backingView;

  public static final int BackingViewWidthDp = 384;
  public static final int BackingViewHeightDp = 175;

  /**
   * The injection requests come before initialize because initialize reads assetManager for the
   * typeface and builds the first texture with the loader and activity.
   */
  public OnTableScore(RelativePlayerPosition position) {
    this.position = position;

    DependencyInjector.requestInjection(this, TextureLoader.class);
    DependencyInjector.requestInjection(this, "GameplayActivity", "gameplayActivity");
    DependencyInjector.requestInjection(this, AssetManager.class);

    initialize();
  }

  @Override
  public void reloadOpenGLAssets() {
    super.reloadOpenGLAssets();
    dirty = true;
    generateTexture();
  }

  /**
   * Strings start as "" rather than null because the setters call equals on the current value.
   */
  private void initialize() {
    dirty = true;
    playerName = "";
    playerNameColor = DefaultPlayerNameColor;

    score = "";
    leftScore = "";
    rightScore = "";

    backgroundColor = ScoreBackgroundColor.Blue;
    profileImageResource = R.drawable.avatar_ai;
    profileImage = null;
    rightScoreTypeface = Typeface.createFromAsset(assetManager, "libCardGameUI/fonts/LiberationSans-Regular.ttf");

    generateTexture();
  }

  /**
   * The view is measured at exactly 384 × 175 dp converted to pixels. The score text width is the
   * area width minus 8 dp: 98 gives 90 dp, and 113 gives 105 dp.
   */
  private View initializeBackingView() {

    // The backing view is measured at a fixed size given in dp
    float widthInPixels = AndroidUtils.dpToPx(BackingViewWidthDp);
    float heightInPixels = AndroidUtils.dpToPx(BackingViewHeightDp);

    LayoutInflater layoutInflater = (LayoutInflater) gameplayActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = layoutInflater.inflate(R.layout.on_table_score, null);

    TextView nameTextView = (TextView) view.findViewById(R.id.name_text_view);
    nameTextView.setShadowLayer(1.0f, 0.0f, AndroidUtils.dpToPx(1.0f), Color.BLACK);

    boolean smallTextArea = Resources.boolVal(R.bool.small_score_text_area);

    TextView scoreTextView = (TextView) view.findViewById(R.id.score_text_view);
    scoreTextView.setShadowLayer(AndroidUtils.dpToPx(2.0f), 0.0f, AndroidUtils.dpToPx(4.0f), Color.BLACK);
    TextView leftScoreTextView = (TextView) view.findViewById(R.id.left_score_text_view);
    leftScoreTextView.setShadowLayer(AndroidUtils.dpToPx(2.0f), 0.0f, AndroidUtils.dpToPx(4.0f), Color.BLACK);

    int scoreTextAreaWidth;
    if (smallTextArea) {
      scoreTextAreaWidth = 98;
    }
    else {
      scoreTextAreaWidth = 113;
    }

    scoreTextView.getLayoutParams().width = (int) AndroidUtils.dpToPx(-8 + scoreTextAreaWidth);

    view.measure(View.MeasureSpec.makeMeasureSpec(Math.round(widthInPixels), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(Math.round(heightInPixels), View.MeasureSpec.EXACTLY));

    return view;
  }

  /**
   * The view is inflated and measured only once and then reused for every later texture.
   */
  private View getBackingView() {
    if (backingView == null) {
      this.backingView = initializeBackingView();
    }

    return this.backingView;
  }

  /**
   * Dirty is cleared before the work is posted, so a setter called while the post is pending sets
   * it again and causes one more pass with the newer values.
   */
  public void generateTexture() {
    if (!dirty) {
      return;
    }

    // The views are updated and drawn on the main thread
    dirty = false;

    AndroidUtils.runOnMainLooper(() -> {
      View view = getBackingView();

      TextView scoreTextView = (TextView) view.findViewById(R.id.score_text_view);
      scoreTextView.setText(score);

      TextView leftScoreTextView = (TextView) view.findViewById(R.id.left_score_text_view);
      leftScoreTextView.setText(leftScore);

      TextView rightScoreTextView = (TextView) view.findViewById(R.id.right_score_text_view);
      ImageView rightScoreImageView = (ImageView) view.findViewById(R.id.right_score_image_view);
      // With no suit (null or None) the right side shows rightScore as text in the bundled
      // typeface. Otherwise it shows a 50 dp suit drawable in rightSuitColor, and the text is
      // blanked so the two never overlap.
      if ((rightSuit == null) || (rightSuit == Suit.None)) {
        rightScoreImageView.setImageDrawable(null);
        rightScoreTextView.setText(rightScore);
        rightScoreTextView.setTypeface(rightScoreTypeface);
      }
      else {
        int size = (int) AndroidUtils.dpToPx(50.0f);
        Drawable suitDrawable = SuitSpan.createSuitDrawable(view.getContext(), rightSuit, size, rightSuitColor);
        rightScoreImageView.setImageDrawable(suitDrawable);
        rightScoreTextView.setText("");
      }

      TextView nameTextView = (TextView) view.findViewById(R.id.name_text_view);
      nameTextView.setText(playerName);
      nameTextView.setTextColor(playerNameColor);

      View containerView = view.findViewById(R.id.on_table_score_container);

      // The small or large background is picked here, but the cached team drawables keep whichever
      // one was current when they were first built.
      final int id;
      if (Resources.boolVal(R.bool.small_score_text_area)) {
        id = R.drawable.on_table_score_white_small;
      }
      else {
        id = R.drawable.on_table_score_white;
      }

      if (backgroundColor == ScoreBackgroundColor.Red) {
        if (RedTeamScoreBackground == null) {
          RedTeamScoreBackground = BitmapUtils.getColorizedDrawable(gameplayActivity, id, Resources.color(R.color.red_team_color));
        }

        containerView.setBackground(RedTeamScoreBackground);
      }
      else if (backgroundColor == ScoreBackgroundColor.Blue) {
        if (BlueTeamScoreBackground == null) {
          BlueTeamScoreBackground = BitmapUtils.getColorizedDrawable(gameplayActivity, id, Resources.color(R.color.blue_team_color));
        }

        containerView.setBackground(BlueTeamScoreBackground);
      }
      else {
        containerView.setBackground(BitmapUtils.getColorizedDrawable(gameplayActivity, id, Color.WHITE));
      }

      ImageView avatarImageView = (ImageView) view.findViewById(R.id.avatar_image_view);
      // A set drawable takes priority; otherwise the resource id is used.
      if (profileImage != null) {
        avatarImageView.setImageDrawable(profileImage);
      }
      else {
        avatarImageView.setImageResource(profileImageResource);
      }

      Bitmap bitmap = ViewUtils.bitmapFromView(view);
      // The first pass creates a texture under a key made from the position, and later passes
      // overwrite that texture in place. In both cases the callback asks for a redraw once the
      // upload is done.
      if (this.frontTexture == null) {
        logger.debug("Generating OnTableScore Texture for {} ({})", position, playerName);
        setFrontTexture(textureLoader.loadTextureFromBitmap(bitmap, "onTableScore-" + position, new Function<Texture>() {
          @Override
          public void run(Texture t) {
            OnTableScore.this.scene.setNeedsToBeRendered(true);
          }
        }));
      }
      else {
        logger.debug("Updating OnTableScore Texture for {} ({})", position, playerName);
        textureLoader.updateTextureWithBitmap(this.frontTexture, bitmap, new Function<Texture>() {
          @Override
          public void run(Texture t) {
            OnTableScore.this.scene.setNeedsToBeRendered(true);
          }
        });
      }
    });
  }

  @Override
  public void render(MatrixStack matrixStack) {
    // This lets setter changes reach the screen on the next frame that draws this quad.
    if (dirty) {
      generateTexture();
    }

    super.render(matrixStack);
  }

  /**
   * Each setter marks the quad dirty only on a real change, so setting the same value again causes
   * no new texture.
   */
  public void setColor(ScoreBackgroundColor c) {
    if (this.backgroundColor != c) {
      setDirty(true);
    }

    this.backgroundColor = c;
  }

  public void setPlayerName(String playerName) {
    if (!this.playerName.equals(playerName)) {
      setDirty(true);
    }

    this.playerName = playerName;
  }

  public void setPlayerNameColor(int playerNameColor) {
    if (this.playerNameColor != playerNameColor) {
      setDirty(true);
    }

    this.playerNameColor = playerNameColor;
  }

  public void setScore(String score) {
    if (!this.score.equals(score)) {
      setDirty(true);
    }

    this.score = score;
  }

  public void setLeftScore(String leftScore) {
    if (!this.leftScore.equals(leftScore)) {
      setDirty(true);
    }

    this.leftScore = leftScore;
  }

  public void setRightScore(String rightScore) {
    if (!this.rightScore.equals(rightScore)) {
      setDirty(true);
    }

    this.rightScore = rightScore;
  }

  public void setRightSuit(Suit rightSuit) {
    if (this.rightSuit != rightSuit) {
      setDirty(true);
    }

    this.rightSuit = rightSuit;
  }

  public void setRightSuitColor(int rightSuitColor) {
    if (this.rightSuitColor != rightSuitColor) {
      setDirty(true);
    }

    this.rightSuitColor = rightSuitColor;
  }

  public void setProfileImageResource(int profileImageResource) {
    // A drawable that is already set also counts as a change, because clearing it makes the
    // resource show instead.
    if ((this.profileImageResource != profileImageResource) || (this.profileImage != null)) {
      setDirty(true);
    }

    this.profileImageResource = profileImageResource;
    this.profileImage = null;
  }

  public void setProfileImage(Drawable profileImage) {
    // A drawable cannot be compared cheaply, so this always marks the quad dirty. It also resets
    // the resource id to 0.
    setDirty(true);

    this.profileImage = profileImage;
    this.profileImageResource = 0;
  }

  /**
   * Marking the quad dirty also asks the scene to redraw, so this must only be called once the
   * quad has a scene.
   */
  public void setDirty(boolean dirty) {
    this.dirty = dirty;
    if (dirty) {
      scene.setNeedsToBeRendered(true);
    }
  }

  public void setTextureLoader(TextureLoader textureLoader) {
    this.textureLoader = textureLoader;
  }

  public void setGameplayActivity(Activity gameplayActivity) {
    this.gameplayActivity = gameplayActivity;
  }

  public void setAssetManager(AssetManager assetManager) {
    this.assetManager = assetManager;
  }
}
