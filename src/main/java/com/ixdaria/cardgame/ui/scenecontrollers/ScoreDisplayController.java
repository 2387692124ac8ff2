/*
 * Builds the on-table score panels for each relative seat position and keeps them in step with the
 * game, the multiplayer table and the app window, while passing overall-scoreboard calls to an
 * optional ScoreboardViewController. The constructor registers with the dependency injector and
 * subscribes to notifications, so table and player updates, graphics reset/hide/show and avatar
 * changes drive the refreshes. initializeSceneGraph must run first, because every later lookup
 * finds nodes by the names it assigns, built from a prefix plus the position name. One
 * OnTableScore per position is cached and reused; updateScoreForPlayer sets its name, colour and
 * avatar and then leaves the numbers to a subclass's updateScore. Visibility changes are submitted
 * as opacity animations gathered into FinishableSets that callers can wait on.
 */
package com.ixdaria.cardgame.ui.scenecontrollers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ixdaria.android.AppWindow;
import com.ixdaria.android.AppWindowChangeObserver;
import com.ixdaria.android.Resources;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.CardGameSceneController;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityPlayer;
import com.ixdaria.cardgame.ui.sceneobjects.OnTableScore;
import com.ixdaria.cardgame.ui.viewcontrollers.ScoreboardViewController;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.Float2;
import com.ixdaria.mobilestorm.util.Texture;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.multiplayer.state.TableInfo;
import com.ixdaria.multiplayer.ui.CardGamePlayerImageService;
import com.ixdaria.multiplayer.ui.UserImageService;
import com.ixdaria.notification.Notification;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the score displays -- on-table hand scores and the overall game scoreboard.
 * Card games can subclass to change the behavior for different kinds of game type. 
 */

public abstract class ScoreDisplayController<CardGameType extends CardGame<?, ?>> extends CardGameSceneController<CardGameType> implements AppWindowChangeObserver {

    /**
     * Shared by all instances and subclasses; the logger name is a fixed string rather than the
     * runtime class.
     */
    protected final static Logger logger = LoggerFactory.getLogger("ScoreDisplayController");
    
    protected Context appContext;
    protected MultiplayerState multiplayerState;
    protected UserImageService userImageService;
    protected CardGamePlayerImageService cardGamePlayerImageService;
    private AppWindow appWindow;
    private ScoreboardViewController<CardGameType> scoreboardViewController;
    /**
     * Remembers which PlayerInfo last supplied each position's avatar, so an image is fetched only
     * when the seated user changes and late image loads can be matched to the current occupant.
     */
    protected Map<RelativePlayerPosition, PlayerInfo> playerInfoByLocation;
    /**
     * One reusable score view per relative position, filled lazily by
     * dequeueOnTableScoreForPosition.
     */
    protected Map<RelativePlayerPosition, OnTableScore> onTableScoresByPosition;
    
    public ScoreDisplayController() {
        DependencyInjector.registerObject(this, "ScoreDisplayController");
        DependencyInjector.registerObjectInList(this, "AppWindowChangeObservers");

        // The addObserver calls below use notificationCenter, so its injection is requested ahead
        // of them.
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "UserImageService", "userImageService");
        DependencyInjector.requestInjection(this, "CardGamePlayerImageService", "cardGamePlayerImageService");
        DependencyInjector.requestInjection(this, "ScoreboardViewController", "scoreboardViewController");
        DependencyInjector.requestInjection(this, "AppWindow", "appWindow");

        this.playerInfoByLocation = new HashMap<RelativePlayerPosition, PlayerInfo>();
        this.onTableScoresByPosition = new HashMap<RelativePlayerPosition, OnTableScore>();

        this.notificationCenter.addObserver(this, "currentTableDidUpdate", "MultiplayerCurrentTableUpdatedNotification");
        this.notificationCenter.addObserver(this, "gamePlayersDidUpdate", "MultiplayerGamePlayersUpdatedNotification");
        this.notificationCenter.addObserver(this, "resetGraphics", "ResetGraphicsNotification");
        this.notificationCenter.addObserver(this, "hideGraphics", "HideGraphicsNotification");
        this.notificationCenter.addObserver(this, "showGraphics", "ShowGraphicsNotification");
        // Emptying the avatar cache makes the next updateProfileImage treat every seat as newly
        // occupied, so each user image is fetched again.
        this.notificationCenter.addObserver((notification) -> this.clearPlayerInfoCaches(), "UserAvatarDidUpdate");
    }

    @Override
    public void onAppWindowChanged(AppWindow appWindow) {
        
        // Recomputes scale and placement for every position from the new window, using the same
        // formulas as initializeSceneGraphForOnTableScores, so the layout tracks rotation and size
        // changes.
        for (RelativePlayerPosition position : RelativePlayerPosition.values()) {
            SceneNode onTableScoreNode = this.scene.getSceneNodeByName(String.format("ParentBaseScoreNode%s", position.name()));
            SceneNode baseNode = this.scene.getSceneNodeByName(String.format("BaseScoreNode%s", position.name()));
            float scale = this.scaleForOnTableScoreAtPosition(appWindow, position);
            baseNode.setxScale(scale);
            // The y scale is the x scale divided by a fixed ratio; for example landscape Left uses
            // 2.6, giving a y scale of about 1.185.
            baseNode.setyScale(scale / 2.1942856f);
            baseNode.setzScale(scale);

            Float2 pos = this.positionForOnTableScoreAtPosition(appWindow, position);
            onTableScoreNode.setxPos(pos.getX());
            onTableScoreNode.setyPos(pos.getY());
        }
    }

    public void updateTricksWonCountsForHand(CardGameHand hand) {
        updateScoreForHand(hand, true);
    }
    
    /**
     * Fades in the highlight around the current player's score area and fades out the others.
     * @param currentTurnPlayer The player whose turn it is
     */
    public Finishable updateCurrentTurn(Player currentTurnPlayer, boolean shouldAnimate) {
        // A true shouldAnimate starts the highlight animations with no delay, while false starts
        // them after 0.15.
        return this.updateCurrentTurn(currentTurnPlayer, shouldAnimate ? 0 : 0.15f);
    }

    public Finishable updateCurrentTurn(Player currentTurnPlayer) {
        return this.updateCurrentTurn(currentTurnPlayer, 0.15f);
    }
    
    /**
     * Each player's highlight quad is found through that player's position relative to the local
     * player; the current player fades to 0.9 opacity and everyone else to 0, all after the same
     * start delay.
     */
    public Finishable updateCurrentTurn(Player currentTurnPlayer, float startDelay) {
        FinishableSet inSet = new FinishableSet();
        
        inSet.setName("ScoreDisplayController.updateCurrentTurn");

        float delay = startDelay;
        for (Player player : this.game.getPlayers()) {
            TexturedQuad scoreHighlightQuad = (TexturedQuad) this.scene.getSceneObjectByName(String.format("ScoreHighlightQuad%s", player.getPositionRelativeToPlayer(this.localPlayer)));
            float newOpacity = (currentTurnPlayer == player) ? 0.9f : 0;
            EndPropertyAnimationDesc desc = new EndPropertyAnimationDesc(scoreHighlightQuad, "opacity", newOpacity, delay, 0f);
            inSet.add(this.scene.submitAnimation(desc));
        }
        
        return inSet;
    }

    public void resetScores(CardGameType game) {
        this.resetHandScores(game);
        if (this.scoreboardViewController != null) {
            this.scoreboardViewController.resetScoreboard();
        }
    }

    public void resetHandScores(CardGameType game) {
        // Redraws the on-table scores from the game's current hand; the scoreboard is left alone
        // here.
        this.updateScoreForHand(game.getCurrentHand(), true);
    }

    public void updateGameScoreForGame(CardGameType game) {
        // The scoreboard controller may never be set, so each scoreboard call here and below does
        // nothing when it is null.
        if (this.scoreboardViewController != null) {
            this.scoreboardViewController.updateScoreboard(game);
        }
    }
    
    public void hideGameScores() {
        if (this.scoreboardViewController != null) {
            this.scoreboardViewController.hideScoreboard();
        }
    }

    public void showGameScores() {
        if (this.scoreboardViewController != null) {
            this.scoreboardViewController.showScoreboard();
        }
    }

    // Scene Graph initialization.
    
    @Override
    public void initializeSceneGraph() {
        this.initializeSceneGraphForOnTableScores();
        logger.debug("Initializing score scene graph");
    }
    
    public void initializeSceneGraphForOnTableScores() {
        // All score panels hang under one parent beneath "tableScoresNode", raised slightly in z
        // so they sit just above the table.
        SceneNode scoresParentNode = this.scene.getSceneNodeByName("tableScoresNode").createChild();
        scoresParentNode.setzPos(0.001f);
        scoresParentNode.addName("ScoreBaseNode");

        Texture highlightTexture;
        // The resource flag picks the smaller highlight image; the single loaded texture is shared
        // by all the highlight quads.
        if (Resources.boolVal(R.bool.small_score_text_area)) {
            highlightTexture = this.textureLoader.loadTextureFromImageResource(R.drawable.turn_highlight_small, "currentPlayerHighlight", null);
        } else {
            highlightTexture = this.textureLoader.loadTextureFromImageResource(R.drawable.turn_highlight, "currentPlayerHighlight", null);
        }
        
        for (RelativePlayerPosition position : RelativePlayerPosition.values()) {
            SceneNode onTableScoreNode = scoresParentNode.createChild();
            
            onTableScoreNode.addName(String.format("ParentBaseScoreNode%s", position.name()));
            
            final float scale = this.scaleForOnTableScoreAtPosition(this.appWindow, position);

            SceneNode baseNode = onTableScoreNode.createChild();
            // Scores start fully transparent and stay hidden until showHandScores fades them in.
            OnTableScore onTableScore = this.dequeueOnTableScoreForPosition(position);
            onTableScore.setOpacity(0);
            baseNode.scale(scale, scale / 2.1942856f, scale);
            baseNode.addName(String.format("BaseScoreNode%s", position.name()));

            SceneNode highlightNode = baseNode.createChild();
            // The highlight sits at z 0 and the score at 0.0001 below, so the score is drawn just
            // in front of its highlight within the same scaled node.
            highlightNode.setzPos(0);

            SceneNode scoreNode = baseNode.createChild();
            scoreNode.addSceneObject(onTableScore);
            scoreNode.setzPos(0.0001f);
            scoreNode.addName(String.format("ScoreNode%s", position.name()));

            // Add the highlight quad to the node, this is used to highlight the current player's score
            TexturedQuad quad = new TexturedQuad();
            quad.setFrontTexture(highlightTexture);
            quad.setOpacity(0);
            quad.addName(String.format("ScoreHighlightQuad%s", position.name()));
            // The translucent highlight does not write depth, so it cannot block the score or
            // other objects drawn behind it.
            quad.setWriteToDepthBuffer(false);
            highlightNode.addSceneObject(quad);

            Float2 pos = this.positionForOnTableScoreAtPosition(this.appWindow, position);
            onTableScoreNode.setxPos(pos.getX());
            onTableScoreNode.setyPos(pos.getY());
        }
    }

    public Float2 positionForOnTableScoreAtPosition(AppWindow appWindow, RelativePlayerPosition position) {
        // Phones push the side panels 0.45 further out horizontally; tablets add nothing.
        float sideButtonXOffset = appWindow.isTablet() ?  0 : 0.45f;
        // Portrait overrides only Left and Right; Top and Bottom fall through to the landscape
        // values. A portrait phone puts Left at (-2.95, -0.25).
        if (appWindow.isPortrait()) {
            if (position == RelativePlayerPosition.Left) {
                return new Float2(-2.5f - sideButtonXOffset, -0.25f);
            } else if (position == RelativePlayerPosition.Right) {
                return new Float2(2.7f + sideButtonXOffset, 0.4f);
            }
        }

        if (position == RelativePlayerPosition.Top) {
            // On phones with a UI scale above 1, Top moves down to y 1.5 instead of 1.7.
            if (!appWindow.isTablet() && appWindow.getUiScale() > 1) {
                return new Float2(-1.7f, 1.5f);
            } else {
                return new Float2(-1.7f, 1.7f);
            }
        } else if (position == RelativePlayerPosition.Bottom) {
            return new Float2(2.0f, -1.2f);
        } else if (position == RelativePlayerPosition.Left) {
            return new Float2(-2.6f - sideButtonXOffset, -0.4f);
        } else if (position == RelativePlayerPosition.Right) {
            return new Float2(2.8f + sideButtonXOffset, 0.4f);
        }
        
        // Reached only for a position other than the four handled above.
        return new Float2(0, 0);
    }

    public float scaleForOnTableScoreAtPosition(AppWindow appWindow, RelativePlayerPosition position) {

        // Portrait uses 2.35 for Top, 2.05 for Bottom and 2.0 for the sides; landscape uses 2.7,
        // 2.25 and 2.6.
        if (appWindow.isPortrait())
        {
            if (position == RelativePlayerPosition.Top) {
                return 2.35f;
            } else if (position == RelativePlayerPosition.Bottom) {
                return 2.05f;
            }

            return 2.00f;
        }

        if (position == RelativePlayerPosition.Top) {
            return 2.7f;
        } else if (position == RelativePlayerPosition.Bottom) {
            return 2.25f;
        }

        return 2.6f;
    }

    
    // Notification handlers

    public void resetGraphics(Notification notification) {

        // Hide hand scores when not at a multiplayer table; always hide game scores.
        
        if (this.multiplayerState.getCurrentTable() == null) {
            this.hideHandScores();
        }
        this.hideGameScores();

        // Reset the current-player highlights.
        for (RelativePlayerPosition position : RelativePlayerPosition.values()) {
            // Highlights are cleared at once rather than animated.
            TexturedQuad scoreHighlightQuad = (TexturedQuad) this.scene.getSceneObjectByName(String.format("ScoreHighlightQuad%s", position.name()));
            scoreHighlightQuad.setOpacity(0f);
        }
    }

    public void hideGraphics(Notification notification) {
        if (this.multiplayerState.getCurrentTable() == null) {
            this.hideHandScores();
        }
        this.hideGameScores();
    }

    public void showGraphics(Notification notification) {
        // The panel contents are refreshed before fading in, so the shown scores match the current
        // hand.
        if (this.game.getCurrentHand() != null) {
            this.updateScoreForHand(game.getCurrentHand(), true);
        }
        this.showHandScores();
        this.showGameScores();
    }

    private void clearPlayerInfoCaches() {
        this.playerInfoByLocation.clear();
    }

    /**
     * Animate hiding any visible score totals for the current player arrangement.
     */
    public Finishable hideHandScores() {
        // Covers every relative position, whether or not a player is seated there.
        return this.hideHandScoresForLocations(RelativePlayerPosition.values());
    }

    private Finishable hideHandScoresForLocations(RelativePlayerPosition [] locations) {
        
        FinishableSet set = new FinishableSet();
        set.setName("ScoreDisplayController.hideHandScoresForLocations");
        
        for (RelativePlayerPosition position : locations) {

            SceneNode scoreKey = this.scene.getSceneNodeByName(String.format("ScoreNode%s", position.name()));
            // The score object is taken as the last scene object on its ScoreNode, which
            // initialization makes the OnTableScore; the cast depends on it being a TexturedQuad.
            TexturedQuad quad = (TexturedQuad) scoreKey.getSceneObject((scoreKey.getSceneObjects().size() - 1));
            // The highlight disappears at once while the score itself fades to 0.
            this.scene.getSceneObjectByName(String.format("ScoreHighlightQuad%s", position.name())).setVisible(false);
            EndPropertyAnimationDesc desc = new EndPropertyAnimationDesc(quad, "opacity", 0f, 0.5f, 0f);
            
            set.add(this.scene.submitAnimation(desc));
        }

        return set;
    }

    public Finishable hideLocalPlayerScore() {
        return this.hideHandScoresForLocations(new RelativePlayerPosition [] {RelativePlayerPosition.Bottom});
    }

    /**
     * Animate showing any hidden score totals for the current player arrangement.
     */
    public Finishable showHandScores() {
        FinishableSet set = new FinishableSet();
        set.setName("ScoreDisplayController.showHandScores");
        
        set.add(this.showHandScoresForLocations(RelativePlayerPosition.values()));
        return set;
    }
    /**
     * Shows all hand scores but the Local Player.
     */
    public Finishable showHandScoresExceptForLocalPlayer() {
        FinishableSet set = new FinishableSet();
        set.setName("ScoreDisplayController.showHandScoresExceptForLocalPlayer");

        // Both animation sets join one FinishableSet, so callers wait for the three fade-ins and
        // the local player's fade-out together.
        set.add(this.showHandScoresForLocations(new RelativePlayerPosition [] {RelativePlayerPosition.Left, RelativePlayerPosition.Right, RelativePlayerPosition.Top}));
        set.add(this.hideHandScoresForLocations(new RelativePlayerPosition [] {RelativePlayerPosition.Bottom}));

        return set;
    }

    private Finishable showHandScoresForLocations(RelativePlayerPosition[] locations) {
        FinishableSet set = new FinishableSet();
        set.setName("ScoreDisplayController.showHandScoresForLocations");
        
        for (RelativePlayerPosition position : locations) {

            SceneNode scoreKey = this.scene.getSceneNodeByName(String.format("ScoreNode%s", position.name()));
            TexturedQuad quad = (TexturedQuad) scoreKey.getSceneObject((scoreKey.getSceneObjects().size() - 1));
            this.scene.getSceneObjectByName(String.format("ScoreHighlightQuad%s", position.name())).setVisible(true);
            // Fades the score to full opacity and makes its highlight quad visible again;
            // updateCurrentTurn controls how opaque the highlight is.
            EndPropertyAnimationDesc desc = new EndPropertyAnimationDesc(quad, "opacity", 1f, 0.5f, 0.5f);
            
            set.add(this.scene.submitAnimation(desc));
        }
        
        return set;
    }

    public void currentTableDidUpdate(Notification notification) {
        this.updateAllScores();
    }
    
    public void gamePlayersDidUpdate(Notification notification) {
        this.updateAllScores();
    }
    
    protected void updateAllScores() {
        // Every change below goes into one scene transaction, and the finally block commits it
        // even if an update throws.
        this.scene.startTransaction();
        try {
            CardGameHand hand = null;
            if (this.multiplayerState.getGame() != null) {
                hand = this.multiplayerState.getGame().getCurrentHand();
            }

            // A running multiplayer game's current hand takes priority; the table seating is used
            // only when no hand exists.
            if (hand != null) {
                this.updateScoreForHand(hand, true);
            } else {
                TableInfo table = this.multiplayerState.getCurrentTable();
                PlayerInfo selfPlayer = (table != null) ? table.getSelfPlayer() : null;

                if (table != null && selfPlayer != null) {
                    // Each absolute seat is turned into a position relative to the local user's
                    // seat. An empty seat gets a null PlayerInfo, so its panel is blanked,
                    // coloured blue and hidden.
                    for (PlayerPosition playerPosition : PlayerPosition.values()) {
                        PlayerInfo player = table.getPlayerForPosition(playerPosition);
                        RelativePlayerPosition relativePosition = RelativePlayerPosition.positionRelativeToPosition(playerPosition, selfPlayer.getPosition());
                        this.updateScoreForPlayer(null, player, relativePosition, null);

                        if (player != null) {
                            this.showHandScoresForLocations(new RelativePlayerPosition [] {relativePosition});
                        } else {
                            this.hideHandScoresForLocations(new RelativePlayerPosition [] {relativePosition});
                        }
                    }
                } else {
                    // No scores
                    this.hideHandScores();
                }
            }
        } finally {
            this.scene.commitTransaction();
        }
    }

    // Init/reset methods.
    
    public void initializePlayers(CardGameType game) {
        // Same as resetHandScores, but passes false for animation.
        this.updateScoreForHand(game.getCurrentHand(), false);
    }

    /**
     * Update the on-table score for the players of a given hand.
     * @param hand Hand whose players' scores to update.
     * @param animateHandScoreChanges Whether hand score changes should be animated; not used here.
     */
    public void updateScoreForHand(CardGameHand hand, boolean animateHandScoreChanges) {
        if (hand != null) {
            for (Player player : (List<Player>) hand.getPlayers()) {
                // A PlayerInfo is looked up only for a multiplayer game with a current table;
                // otherwise null is passed and the avatar comes from the Player alone.
                this.updateScoreForPlayer(player, hand != null && hand.getGame().isMultiplayer() && this.multiplayerState.getCurrentTable() != null
                        ? this.multiplayerState.getCurrentTable().getPlayerForPosition(player.getPosition())
                        : null,  player.getPositionRelativeToPlayer(this.localPlayer), hand);
            }
        }
    }
    
    public void updateScoreForPlayer(Player player, PlayerInfo playerInfo, RelativePlayerPosition playerPosition, CardGameHand hand) {
        // Reuses, or creates, the score view that the scene graph already holds for this position.
        OnTableScore scoreView = this.dequeueOnTableScoreForPosition(playerPosition);
        
        OnTableScore.ScoreBackgroundColor scoreColor;
        if (player != null) {
            // Non-human players always show their name; human players show it only when
            // isShowNameOnTable is set.
            if (!(player instanceof CardGameUIHumanPlayer) || ((CardGameUIHumanPlayer)player).isShowNameOnTable()) {
                scoreView.setPlayerName(player.getName());
            } else {
                scoreView.setPlayerName("");
            }

            // North and South get blue and every other seat red, whether the seat comes from the
            // Player or the PlayerInfo.
            if (player.getPosition() == PlayerPosition.North || player.getPosition() == PlayerPosition.South) {
                scoreColor = OnTableScore.ScoreBackgroundColor.Blue;
            } else {
                scoreColor = OnTableScore.ScoreBackgroundColor.Red;
            }
        } else if (playerInfo == null) {
            scoreView.setPlayerName("");
            scoreColor = OnTableScore.ScoreBackgroundColor.Blue;
        } else {
            scoreView.setPlayerName(playerInfo.getName());
            if (playerInfo.getPosition() == PlayerPosition.North || playerInfo.getPosition() == PlayerPosition.South) {
                scoreColor = OnTableScore.ScoreBackgroundColor.Blue;
            } else {
                scoreColor = OnTableScore.ScoreBackgroundColor.Red;
            }
        }
        scoreView.setColor(scoreColor);
        
        this.updateProfileImage(player, playerInfo, playerPosition, scoreView);

        this.updateScore(player, hand, scoreView);
    }

    private void updateProfileImage(Player player, PlayerInfo playerInfo, RelativePlayerPosition playerPosition, OnTableScore scoreView) {
        // The cached entry is removed first and put back only on the PlayerInfo branch, so AI,
        // local-human and empty seats leave no entry, and pending image loads for that position
        // then get ignored.
        PlayerInfo existingPlayerInfo = this.playerInfoByLocation.get(playerPosition);
        this.playerInfoByLocation.remove(playerPosition);

        if (player == null && playerInfo == null) {
            // Nothing to do
            return;
        }
        
        if (player != null && player.isAi()) {
            // In multiplayer every AI shows the generic AI avatar; in single player a
            // personality's named avatar is used when it is non-empty.
            if (this.game.isMultiplayer()) {
                scoreView.setProfileImageResource(R.drawable.avatar_ai);
            } else if (player instanceof AIPersonalityPlayer) {
                String avatarName = ((AIPersonalityPlayer)player).getPersonality().getAvatarName();
                if (!StringUtils.isEmpty(avatarName)) {
                    scoreView.setProfileImage(this.cardGamePlayerImageService.getAvatarImage(avatarName));
                } else {
                    scoreView.setProfileImageResource(R.drawable.avatar_ai);
                }
            } else {
                scoreView.setProfileImageResource(R.drawable.avatar_ai);
            }
        } else if (playerInfo != null) {
            this.playerInfoByLocation.put(playerPosition, playerInfo);
            // The image is fetched only when no previous PlayerInfo was cached here or the user id
            // differs; the same user keeps the image already shown.
            if (playerInfo == null || existingPlayerInfo == null || (playerInfo.getUserId() != existingPlayerInfo.getUserId())) {

                // The default avatar shows until the download arrives, and stays if the load
                // fails.
                scoreView.setProfileImageResource(R.drawable.avatar_default);

                final long loadImageUserId = playerInfo.getUserId();
                this.userImageService.loadImage(playerInfo.getUserId(), true, new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        PlayerInfo currentPlayerInfoAtLocation = playerInfoByLocation.get(playerPosition);
                        // The load is asynchronous, so the bitmap is applied only if this position
                        // still holds the same user id; a late image for a previous occupant is
                        // dropped.
                        if (currentPlayerInfoAtLocation !=null && currentPlayerInfoAtLocation.getUserId() == loadImageUserId) {
                            scoreView.setProfileImage(new BitmapDrawable(appContext.getResources(), bitmap));
                        }
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
            }
        } else if (player instanceof CardGameUIHumanPlayer) {
            scoreView.setProfileImage(this.cardGamePlayerImageService.getImageForHumanPlayer());
        } else {
            scoreView.setProfileImageResource(R.drawable.avatar_default);
        }
    }

    /**
     * Creates the view on first request and returns the same instance afterwards, so later updates
     * change the object already attached to the scene.
     */
    private OnTableScore dequeueOnTableScoreForPosition(RelativePlayerPosition playerPosition) {
        if (this.onTableScoresByPosition.get(playerPosition) == null) {
            this.onTableScoresByPosition.put(playerPosition, new OnTableScore(playerPosition));
        }

        return this.onTableScoresByPosition.get(playerPosition);
    }

    /**
     * Subclasses fill in the actual score values for their game type; player and hand may be null
     * when updating from table seating alone.
     */
    public abstract void updateScore(Player player, CardGameHand<?, ?> hand, OnTableScore scoreView);

    /**
     * May be left unset, which the scoreboard methods above guard against.
     */
    public void setScoreboardViewController(ScoreboardViewController<CardGameType> scoreboardViewController) {
        this.scoreboardViewController = scoreboardViewController;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    @Override
    public void setAppWindow(AppWindow appWindow) {
        this.appWindow = appWindow;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setUserImageService(UserImageService service) {
        this.userImageService = service;
    }


    public void setCardGamePlayerImageService(CardGamePlayerImageService service) {
        this.cardGamePlayerImageService = service;
    }

}
