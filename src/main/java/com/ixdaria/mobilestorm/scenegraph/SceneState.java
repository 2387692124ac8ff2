/*
 * Holds a scene's root node and animator plus four lookup maps: single nodes and objects by name,
 * and lists of nodes and objects per group name. It does no work itself, and its getters hand out
 * the live maps, so indexing and lookups done elsewhere all read and write this same state.
 */
package com.ixdaria.mobilestorm.scenegraph;

import com.ixdaria.mobilestorm.animation.Animator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The scene's root, animator and name/group indexes. The maps are mutable and only touched while
 * the scene's write lock is held.
 */
public class SceneState {
    private Animator animator;
    private SceneNode rootSceneNode;
    /**
     * One entry per name, so putting a name that is already present replaces the earlier node.
     */
    private final Map<String, SceneNode> sceneNodesByName = new HashMap<>();
    private final Map<String, SceneObject> sceneObjectsByName = new HashMap<>();
    private final Map<String, List<SceneNode>> sceneNodeGroupsByName = new HashMap<>();
    private final Map<String, List<SceneObject>> sceneObjectGroupsByName = new HashMap<>();

    public Animator getAnimator() {
        return animator;
    }

    public void setAnimator(Animator animator) {
        this.animator = animator;
    }

    public SceneNode getRootSceneNode() {
        return rootSceneNode;
    }

    public void setRootSceneNode(SceneNode rootSceneNode) {
        this.rootSceneNode = rootSceneNode;
    }

    /**
     * Returns the map itself rather than a copy, so a caller's changes are seen by every other
     * holder of this state.
     */
    public Map<String, SceneNode> getSceneNodesByName() {
        return sceneNodesByName;
    }

    public Map<String, SceneObject> getSceneObjectsByName() {
        return sceneObjectsByName;
    }

    public Map<String, List<SceneNode>> getSceneNodeGroupsByName() {
        return sceneNodeGroupsByName;
    }

    public Map<String, List<SceneObject>> getSceneObjectGroupsByName() {
        return sceneObjectGroupsByName;
    }
}
