package com.ixdaria.cardgame.ui.scenecontrollers;

import com.ixdaria.cardgame.ui.SceneController;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.sceneobjects.Plane;

/**
 * Builds the UI layer of the scene: the "UINode" just in front of the camera, on the near plane
 * (z = -1), holding the invisible "UIPlane". The ObjectSpaceMapper casts rays from the screen's
 * corners onto that plane to map screen pixels to object space. The plane is not intersectable,
 * so touches on the table never hit it; the mapper turns that on only for its own hit tests.
 */
public class UISceneController extends SceneController {

    public static final String UINodeName = "UINode";
    public static final String UIPlaneName = "UIPlane";

    /**
     * The near plane of the viewport's frustum.
     */
    public static final float UIPlaneZ = -1.0f;

    public UISceneController() {
        super();
    }

    @Override
    public void initializeSceneGraph() {
        super.initializeSceneGraph();

        // The graph is built once per scene.
        if (scene.getSceneObjectByName(UIPlaneName) != null) {
            return;
        }

        SceneNode uiNode = scene.getRootSceneNode().createChild();
        uiNode.translate(0.0f, 0.0f, UIPlaneZ);
        uiNode.addName(UINodeName);

        Plane uiPlane = new Plane();
        uiPlane.setIntersectable(false);
        uiPlane.addName(UIPlaneName);
        uiNode.addSceneObject(uiPlane);
    }
}
