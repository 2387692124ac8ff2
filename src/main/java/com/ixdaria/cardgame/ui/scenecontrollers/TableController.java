/*
 * Sets up and steers the 3D card table scene. initializeSceneGraph builds a chain of nodes from a
 * base node that holds the table's depth and tilt. Below it sit the table node with the CardTable,
 * a scores node and a pivot node. Because every child hangs off the base node, zooming and tilting
 * only touch that one node. The zoom is recomputed from the window's shape whenever the window
 * changes, and the tilt is animated between a menu angle and a gameplay angle.
 */
package com.ixdaria.cardgame.ui.scenecontrollers;

import com.ixdaria.android.AppWindow;
import com.ixdaria.android.AppWindowChangeObserver;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.SceneController;
import com.ixdaria.cardgame.ui.sceneobjects.CardTable;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.Texture;
import com.ixdaria.mobilestorm.util.TextureLoader;

public class TableController extends SceneController implements AppWindowChangeObserver {

  public static final float GameplayAngle = -13.0f;
  public static final float MenuAngle = -30.0f;

  private AppWindow appWindow;
  private TextureLoader textureLoader;

  /**
   * Checks are tried in order, so the first match wins: a tall portrait tablet gets -4.25, not
   * -3.50, because isTall is tested first. A window that matches none of the checks gets -2.75,
   * the value nearest zero of the three.
   */
  public static float getZoomLevel(AppWindow appWindow) {

    // The zoom on the table depends on the window's shape and orientation
    float zoomLevel;
    if (appWindow.isSquareish() || appWindow.isTall()) {
      zoomLevel = -4.25f;
    }
    else if (appWindow.isPortrait() && appWindow.isTablet()) {
      zoomLevel = -3.50f;
    }
    else {
      zoomLevel = -2.75f;
    }

    return zoomLevel;
  }

  /**
   * Joining the "AppWindowChangeObservers" list is what lets onAppWindowChanged be called later.
   * initializeSceneGraph and getTableCenterDesign read appWindow and textureLoader, so these
   * injections must be filled in before either runs.
   */
  public TableController() {
    DependencyInjector.registerObject(this);

    DependencyInjector.registerObjectInList(this, "AppWindowChangeObservers");
    DependencyInjector.requestInjection(this, TextureLoader.class);
    DependencyInjector.requestInjection(this, "AppWindow", "appWindow");
  }

  @Override
  public void initializeSceneGraph() {

    CardTable cardTable = new CardTable();
    cardTable.setCenterDesignOverlay(cardGameUIDelegate.getTableCenterDesignOverlay());
    cardTable.setCenterDesignScale(cardGameUIDelegate.getTableCenterDesignScale());
    cardTable.setCenterDesignOffsetY(cardGameUIDelegate.getTableCenterDesignOffsetY());

    // The base node starts at the zoom for the current window and at the menu tilt; later changes
    // go through zoomTo and tiltToAngle on this same node.
    SceneNode tableBaseNode = scene.getRootSceneNode().createChild();
    tableBaseNode.translate(0.0f, 0.0f, getZoomLevel(appWindow));
    tableBaseNode.pitch(MenuAngle);
    tableBaseNode.addName("tableBaseNode");

    SceneNode tableNode = tableBaseNode.createChild();
    tableNode.addSceneObject(cardTable);
    tableNode.addName("tableNode");

    SceneNode tableScoresNode = tableNode.createChild();
    tableScoresNode.addName("tableScoresNode");

    SceneNode pivotNode = tableNode.createChild();
    // Small Z offset that places the pivot node just above the table surface
    pivotNode.translate(0.0f, 0.0f, 0.001f);
    pivotNode.addName("pivotNode");
  }

  @Override
  public void onAppWindowChanged(AppWindow appWindow) {
    zoomTo(getZoomLevel(appWindow));
  }

  public void tiltToMenuAngle() {
    tiltToAngle(MenuAngle);
  }

  public void tiltToGameplayAngle() {
    tiltToAngle(GameplayAngle);
  }

  /**
   * The pitch is animated over 0.75 rather than set, so repeated calls move smoothly from wherever
   * the table currently is.
   */
  private void tiltToAngle(float angle) {
    scene.getSceneNodeByName("tableBaseNode").animate("pitchAngle", angle, 0.75f);
  }

  /**
   * Builds a quad whose front texture comes from the transparent drawable, cached by the loader
   * under the key "tableCenterDesign-default"; no load callback is passed.
   */
  protected TexturedQuad getTableCenterDesign() {
    Texture texture = this.textureLoader.loadTextureFromImageResource(R.drawable.transparent, "tableCenterDesign-default", null);

    TexturedQuad baseTableCover = new TexturedQuad();
    baseTableCover.setFrontTexture(texture);

    return baseTableCover;
  }

  private void zoomTo(float zoomLevel) {
    scene.getSceneNodeByName("tableBaseNode").translateTo(0.0f, 0.0f, zoomLevel);
  }

  public void setTextureLoader(TextureLoader textureLoader) {
    this.textureLoader = textureLoader;
  }

  @Override
  public void setAppWindow(AppWindow appWindow) {
    this.appWindow = appWindow;
  }
}
