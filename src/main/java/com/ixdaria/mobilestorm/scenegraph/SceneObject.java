/*
 * Base class for drawable scene-graph objects: subclasses implement render(MatrixStack), and this
 * class holds the object's name and group sets, its visibility and intersectability flags, and
 * links to its Scene and SceneNode. Name and group changes always update the local sets. They are
 * also pushed to the scene only while registeredWithScene is true, so the scene's lookups follow
 * an object only after that flag is set. Subclass setters call setNeedsToBeRendered to ask the
 * scene for a redraw. animate hands EndPropertyAnimationDesc objects to scene.submitAnimation, so
 * scene must be set before animating.
 */
package com.ixdaria.mobilestorm.scenegraph;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.util.Ray;
import com.ixdaria.notification.NotificationCenter;
import com.janoside.json.JsonObject;
import com.janoside.util.Tuple;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class SceneObject {
    protected NotificationCenter notificationCenter;
    protected Scene scene;
    protected SceneNode sceneNode;
    protected Set<String> names;
    protected Set<String> groupNames;
    /**
     * True once the scene tracks this object; until then name, group and redraw calls touch only
     * local state.
     */
    protected boolean registeredWithScene;
    protected boolean visible;
    protected boolean intersectable;

    public SceneObject() {
        // Injection is requested before any other field is set; nothing else in this constructor
        // depends on the injected value.
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        this.names = new HashSet<String>();
        this.groupNames = new HashSet<String>();

        this.registeredWithScene = false;
        this.visible = true;
        this.intersectable = true;
    }

    public abstract void render(MatrixStack matrixStack);

    public void setup() {
    }

    /**
     * The set makes a duplicate name a no-op locally, but while registered the scene is still
     * called with it.
     */
    public void addName(String name) {
        this.names.add(name);

        if (this.registeredWithScene) {
            this.scene.addSceneObjectName(this, name);
        }
    }

    /**
     * Removing a name this object lacks leaves the set unchanged; while registered, the scene is
     * still asked to drop that name, and only the name is passed.
     */
    public void removeName(String name) {
        this.names.remove(name);

        if (this.registeredWithScene) {
            this.scene.removeSceneObjectName(name);
        }
    }

    /**
     * As with names, the local set is always updated and the scene only while registered.
     */
    public void addToGroup(String groupName) {
        this.groupNames.add(groupName);
        if (this.registeredWithScene) {
            this.scene.addSceneObjectToGroup(this, groupName);
        }
    }

    public void removeFromGroup(String groupName) {
        this.groupNames.remove(groupName);

        if (this.registeredWithScene) {
            this.scene.removeSceneObjectFromGroup(this, groupName);
        }
    }

    /**
     * Redraw requests are dropped while unregistered, so setters called before registration never
     * reach the scene.
     */
    protected void setNeedsToBeRendered() {
        if (this.registeredWithScene) {
            this.scene.setNeedsToBeRendered(true);
        }
    }

    protected void addedToSceneNode() {

    }

    /**
     * Returns null for every ray by default; subclasses that support picking override this.
     */
    public SceneObjectHit getRayIntersection(Ray ray) {
        return null;
    }

    /**
     * Submits one animation per (property, end value) pair, all with the same duration, and
     * returns them in input order. An empty list submits nothing. scene must already be set, or
     * the first submission throws NullPointerException.
     */
    public List<Animation> animate(List<Tuple<String, Float>> propertyValues, float duration) {
        List<Animation> animations = new ArrayList<Animation>();

        for (Tuple<String, Float> t : propertyValues) {
            animations.add(this.scene.submitAnimation(new EndPropertyAnimationDesc(this, t.getItem1(), t.getItem2(), duration, -1)));
        }

        return animations;
    }

    public Animation animate(String propertyName, float endValue, float duration) {
        return this.scene.submitAnimation(new EndPropertyAnimationDesc(this, propertyName, endValue, duration, -1));
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Getters and Setters
    // ////////////////////////////////////////////////////////////////////////////
    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public Scene getScene() {
        return scene;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public SceneNode getSceneNode() {
        return sceneNode;
    }

    public void setSceneNode(SceneNode sceneNode) {
        this.sceneNode = sceneNode;
    }

    public Set<String> getNames() {
        return names;
    }

    public void setNames(Set<String> names) {
        this.names = names;
    }

    public Set<String> getGroupNames() {
        return groupNames;
    }

    public void setGroupNames(Set<String> groupNames) {
        this.groupNames = groupNames;
    }

    public boolean isRegisteredWithScene() {
        return registeredWithScene;
    }

    public void setRegisteredWithScene(boolean registeredWithScene) {
        this.registeredWithScene = registeredWithScene;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * A visibility change requests a redraw; setIntersectable below does not.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        setNeedsToBeRendered();
    }

    public boolean isIntersectable() {
        return intersectable;
    }

    public void setIntersectable(boolean intersectable) {
        this.intersectable = intersectable;
    }

    /**
     * Names and groups are written as their Set.toString() text, e.g. [a, b], not as JSON arrays.
     * The groups key is left out when the set is empty.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.put("type", this.getClass().getSimpleName());
        json.put("sceneObjectNames", this.names.toString());
        json.put("visible", this.visible);
        json.put("intersectable", this.intersectable);

        if (!this.groupNames.isEmpty()) {
            json.put("groups", this.groupNames.toString());
        }

        return json;
    }

    @Override
    public String toString() {
        return String.format("SceneObject(names=%s)", this.names);
    }
}
