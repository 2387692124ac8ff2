/*
 * Renders one seat of a game options table: an avatar, a name with an optional ready check mark, a
 * rating or AI level line, and a menu button, or an empty placeholder when nobody sits there. The
 * host passes data in through the setters and then calls refresh. refresh chooses one of three
 * displays: a multiplayer player from playerInfo, the seat's player from a running cardGame, or an
 * empty seat. currentPlayerId is shared between refresh and the asynchronous image callback so
 * that a late bitmap for an earlier player is dropped. setOnClickListener must come before the
 * view is created, and relativePlayerPosition must be set before any refresh.
 */
package com.ixdaria.multiplayer.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.ixdaria.android.Resources;
import com.ixdaria.android.view.AvatarImageView;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.multiplayer.state.TableInfo;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class MultiplayerGameOptionsPlayerFragment extends Fragment {
    private AvatarImageView avatarImageView;
    private TextView playerNameLabel;
    private TextView emptyLabel;
    private ImageView menuButtonEllipsis;
    private PlayerInfo playerInfo;
    private TableInfo tableInfo;
    private long currentPlayerId;
    private UserImageService userImageService;
    private MultiplayerState multiplayerState;
    private GameButton menuButton;
    private CardGame cardGame;
    private PlayerPosition playerPosition;
    private RelativePlayerPosition relativePlayerPosition;
    private FrameLayout menuButtonWrapper;
    private View.OnClickListener onClickListener;
    private final GradientDrawable backgroundDrawable = new GradientDrawable();
    private static final boolean DebugAlwaysShowRating = false;
    private TextView ratingLabel;

    public MultiplayerGameOptionsPlayerFragment() {
        super();

        // Both services come from DependencyInjector at construction; refresh uses
        // userImageService for avatars and multiplayerState for the menu button rule.
        DependencyInjector.requestInjection(this, "UserImageService", "userImageService");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.game_options_player_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        menuButtonWrapper = view.findViewById(R.id.menuButtonWrapper);
        menuButtonEllipsis = view.findViewById(R.id.menuButtonEllipsis);
        avatarImageView = view.findViewById(R.id.avatarImageView);
        playerNameLabel = view.findViewById(R.id.playerNameLabel);
        emptyLabel = view.findViewById(R.id.emptyLabel);
        ratingLabel = view.findViewById(R.id.ratingLabel);

        menuButton = view.findViewById(R.id.menuButton);
        // The listener is read only here, so a setOnClickListener call made after the view exists
        // never reaches the button.
        menuButton.setOnClickListener(onClickListener);

        backgroundDrawable.setColor(0xFF3E3E3E);
        view.setBackground(backgroundDrawable);
        // The corner radius follows the view's size: it is a tenth of the shorter side, rounded. A
        // 300 by 120 layout gives 12. Zero-sized passes before measurement are skipped.
        view.addOnLayoutChangeListener((v1, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int fragmentWidth = right - left;
            int fragmentHeight = bottom - top;
            if ((fragmentWidth > 0) && (fragmentHeight > 0)){
                int fragmentRadius = Math.round(Math.min(fragmentWidth, fragmentHeight)/(float)10);
                backgroundDrawable.setCornerRadius(fragmentRadius);
            }
        });

        menuButtonEllipsis.bringToFront();
    }

    public void refresh() {
        // The table counts as rated only when its "rated" option is present and numerically
        // nonzero: 1 gives true, while 0 or a missing key gives false. A non-numeric value would
        // fail the cast.
        boolean showRating = (tableInfo != null) && (tableInfo.getOptions().get("rated") != null) && (((Number)tableInfo.getOptions().get("rated")).intValue() != 0);

        if (playerInfo != null) {
            playerNameLabel.setVisibility(View.VISIBLE);
            emptyLabel.setVisibility(View.GONE);

            String playerReadyCheckmark = "";
            if (tableInfo != null) {
                int playerCount = tableInfo.getPlayers().size();
                // The ready flag depends on table size. A full table of 4 uses autoplay readiness,
                // and a smaller table uses ready-to-play. Neither counts during matchmaking or an
                // active game. For example, 3 players in the lobby with isReadyToPlay true shows
                // "✓ Name".
                boolean playerReadyForAutoplay = !tableInfo.isMatchmaking() && !tableInfo.isActiveGame() && (playerCount == 4) && playerInfo.isReadyToAutoplay();
                boolean playerReadyForGame = !tableInfo.isMatchmaking() && !tableInfo.isActiveGame() && (playerCount < 4) && playerInfo.isReadyToPlay();
                if (playerReadyForAutoplay || playerReadyForGame) {
                    playerReadyCheckmark = "\u2713 ";
                }
            }

            playerNameLabel.setText(playerReadyCheckmark + playerInfo.getName());
            // In effect the rating shows only for a rated table and a positive rating. A rating of
            // 0 hides the label even on a rated table.
            if ((showRating || (DebugAlwaysShowRating && playerInfo.getRating() > 0)) && (playerInfo.getRating() > 0)) {
                ratingLabel.setText("Rating\n" + playerInfo.getRating());
                ratingLabel.setVisibility(View.VISIBLE);
            } else {
                ratingLabel.setText("");
                ratingLabel.setVisibility(View.GONE);
            }

            // The avatar is fetched only when the user id changes, so repeated refreshes for user
            // 42 start one load. Ids of zero or less always show the default avatar.
            long prevUserId = currentPlayerId;
            currentPlayerId = playerInfo.getUserId();
            if (currentPlayerId <= 0) {
                avatarImageView.setImageDrawable(Resources.drawable(R.drawable.avatar_default));
            } else if (prevUserId != currentPlayerId) {
                // The default avatar is set before the load so that the previous player's picture
                // is not shown while the new one arrives.
                avatarImageView.setImageDrawable(Resources.drawable(R.drawable.avatar_default));
                final long loadImageUserId = currentPlayerId;
                userImageService.loadImage(currentPlayerId, true, new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Make sure the player hasn't changed while we were waiting for the image to load.
                        if (loadImageUserId == currentPlayerId) {
                            avatarImageView.setImageBitmap(bitmap);
                        }
                    }

                    // On failure the default avatar set before the load stays in place.
                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
            }

            menuButtonWrapper.setVisibility((relativePlayerPosition == RelativePlayerPosition.Bottom) ? View.GONE : View.VISIBLE);
        }
        else if ((cardGame != null) && !cardGame.isGameOver()) {
            currentPlayerId = 0;
            playerNameLabel.setVisibility(View.VISIBLE);
            ratingLabel.setVisibility(View.GONE);
            emptyLabel.setVisibility(View.GONE);

            Player player = cardGame.playerWithPosition(playerPosition);
            // If no player holds this position, the name label keeps its old text and the menu
            // button keeps its previous visibility.
            if (player != null) {
                playerNameLabel.setText(player.getName() + (player.isAi() ? " (AI)" : ""));
                if (player.isAi()) {
                    avatarImageView.setImageDrawable(Resources.drawable(R.drawable.avatar_ai));
                    // For an AI seat, the rating line shows the game's AI difficulty instead of a
                    // rating.
                    ratingLabel.setText(cardGame.getOptions().getAiLevel().getDisplayName());
                    ratingLabel.setVisibility(View.VISIBLE);
                }
                else {
                    avatarImageView.setImageDrawable(Resources.drawable(R.drawable.avatar_default));
                }

                menuButtonWrapper.setVisibility((!relativePlayerPosition.equals(RelativePlayerPosition.Bottom) && !player.isAi()) ? View.VISIBLE : View.GONE);
            }
        } else {
            // An empty seat shows the placeholder label, the default avatar and the menu button.
            currentPlayerId = 0;
            playerNameLabel.setVisibility(View.GONE);
            ratingLabel.setVisibility(View.GONE);
            emptyLabel.setVisibility(View.VISIBLE);
            menuButtonWrapper.setVisibility(View.VISIBLE);
            avatarImageView.setImageDrawable(Resources.drawable(R.drawable.avatar_default));
        }

        // This runs after every branch. A non-bottom seat that multiplayerState remembers a last
        // player for always gets the menu button, even if it is an AI seat. relativePlayerPosition
        // is dereferenced here, so it must not be null.
        if (!relativePlayerPosition.equals(RelativePlayerPosition.Bottom) && (multiplayerState.getLastPlayerForPosition(playerPosition) != null)) {
            menuButtonWrapper.setVisibility(View.VISIBLE);
        }

        // Move the menu button to the other side when the rating label is shown.
        ConstraintLayout.LayoutParams menuButtonWrapperLayoutParams = (ConstraintLayout.LayoutParams)menuButtonWrapper.getLayoutParams();
        // A bias of 0 pins the wrapper to its start constraint, and 1 pins it to its end
        // constraint.
        menuButtonWrapperLayoutParams.horizontalBias = ratingLabel.getVisibility() == View.GONE ? 0 : 1;
        // The parameters are set back on the view so that the bias change takes effect in the next
        // layout.
        menuButtonWrapper.setLayoutParams(menuButtonWrapperLayoutParams);

        // Visibility changes above can reorder drawing, so the ellipsis is raised again to stay on
        // top within its parent.
        menuButtonEllipsis.bringToFront();
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setUserImageService(UserImageService userImageService) {
        this.userImageService = userImageService;
    }

    public GameButton getMenuButton() {
        return menuButton;
    }

    public void setPlayerInfo(PlayerInfo info) {
        playerInfo = info;
    }

    public void setTableInfo(TableInfo info) {
        tableInfo = info;
    }

    public void setCardGame(CardGame cardGame) {
        this.cardGame = cardGame;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setPlayerPosition(PlayerPosition playerPosition) {
        this.playerPosition = playerPosition;
    }

    public void setRelativePlayerPosition(RelativePlayerPosition relativePlayerPosition) {
        this.relativePlayerPosition = relativePlayerPosition;
    }
}
