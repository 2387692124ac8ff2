package com.ixdaria.cardgame.ui.scenecontrollers;

import com.ixdaria.android.AndroidDebugConstants;
import com.ixdaria.cardgame.ui.SceneController;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.sceneobjects.ColoredQuad;

/**
 * Debug markers on the table. When the debug UI is on (AndroidDebugConstants.ShowDebugUI, read as
 * the scene graph is built), small coloured squares mark the table's centre (white) and the
 * four trick card positions one unit from it (left red, top green, right blue, bottom yellow),
 * just above the table surface. Otherwise it adds nothing.
 */
public class DebugSceneController extends SceneController {

    public static final String DebugMarkersNodeName = "DebugMarkersNode";
    public static final String DebugMarkersGroup = "DebugMarkers";

    private static final float MarkerSize = 0.08f;

    public DebugSceneController() {
        super();
    }

    @Override
    public void initializeSceneGraph() {
        super.initializeSceneGraph();

        if (!AndroidDebugConstants.ShowDebugUI) {
            return;
        }

        // Built once per scene.
        if (scene.getSceneNodeByName(DebugMarkersNodeName) != null) {
            return;
        }

        // The table's pivot node when the table exists, else the scene's root.
        SceneNode parent = scene.getSceneNodeByName("pivotNode");
        if (parent == null) {
            parent = scene.getRootSceneNode();
        }

        SceneNode markersNode = parent.createChild();
        markersNode.translate(0.0f, 0.0f, 0.002f);
        markersNode.addName(DebugMarkersNodeName);

        addMarker(markersNode, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f);
        addMarker(markersNode, -1.0f, 0.0f, 1.0f, 0.0f, 0.0f);
        addMarker(markersNode, 0.0f, 1.0f, 0.0f, 1.0f, 0.0f);
        addMarker(markersNode, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f);
        addMarker(markersNode, 0.0f, -1.0f, 1.0f, 1.0f, 0.0f);
    }

    private void addMarker(SceneNode parent, float x, float y, float r, float g, float b) {
        ColoredQuad marker = new ColoredQuad();
        marker.setWidth(MarkerSize);
        marker.setHeight(MarkerSize);
        marker.setColorR(r);
        marker.setColorG(g);
        marker.setColorB(b);
        marker.setIntersectable(false);
        marker.addToGroup(DebugMarkersGroup);

        SceneNode markerNode = parent.createChild();
        markerNode.translate(x, y, 0.0f);
        markerNode.addSceneObject(marker);
    }
}
