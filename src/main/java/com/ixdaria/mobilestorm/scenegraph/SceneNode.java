/*
 * Holds one node of a scene-graph tree: its own position, rotation and scale, its child nodes, and
 * the scene objects attached to it. render walks the tree depth-first, pushing this node's
 * transform onto a MatrixStack and saving the resulting model-view matrix, which later picking and
 * world-position queries read. Transform setters only mark the local matrix dirty and request a
 * redraw, and the matrix is rebuilt lazily when it is next needed. Structural, name and group
 * changes are passed on to the owning Scene only while registeredWithScene is set. Two read-write
 * locks guard the children and scene-object lists separately.
 */
package com.ixdaria.mobilestorm.scenegraph;

import android.opengl.Matrix;

import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.util.Ray;
import com.janoside.json.JsonArray;
import com.janoside.json.JsonObject;
import com.janoside.util.Function;
import com.janoside.util.Predicate;
import com.janoside.util.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SceneNode {

    private static final Logger logger = LoggerFactory.getLogger("SceneNode");

    /**
     * Read locks are held for whole recursive walks; a ReentrantReadWriteLock cannot upgrade a
     * held read lock to a write lock, so a callback run during a walk must not attach, detach or
     * sort on the same node.
     */
    private ReadWriteLock childrenLock = new ReentrantReadWriteLock();
    private ReadWriteLock sceneObjectsLock = new ReentrantReadWriteLock();

    private Scene scene;
    private SceneNode parent;
    private List<SceneNode> children = new ArrayList<SceneNode>();
    private List<SceneObject> sceneObjects = new ArrayList<SceneObject>();

    /**
     * These are synchronized sets, and iterating one (including toString or copying it) must
     * synchronize on the set itself, which is why getName, toJson and toString do so.
     */
    private Set<String> names = Collections.synchronizedSet(new HashSet<String>());
    private Set<String> groupNames = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Copy of the stack's model-view matrix taken during the last render; picking, getWorldX/Y/Z
     * and the direction vectors all read it, so they reflect the last drawn frame, and they see
     * all zeros before the first render.
     */
    private float[] lastFrameModelViewMatrix = new float[16];

    /**
     * Reused in place by buildWorldMatrix, so anything holding this array sees it change on the
     * next rebuild.
     */
    private float[] worldMatrix = new float[16];
    /**
     * Null means that the next pop in render must compute it; it is reset whenever the local
     * matrix is rebuilt.
     */
    private float[] inverseWorldMatrix;

    private float xPos, yPos, zPos;
    private float rollAngle, pitchAngle, yawAngle;
    private float xScale = 1, yScale = 1, zScale = 1;

    private boolean visible = true;

    private boolean registeredWithScene = false;

    /**
     * Starts true so that the first render or getModelViewMatrix call builds the matrix.
     */
    private boolean dirtyModelMatrix = true;

    public void render(MatrixStack matrixStack) {
        // Rebuilding invalidates the cached inverse, so the pop at the end of this call stores a
        // fresh one.
        if (dirtyModelMatrix) {
            buildWorldMatrix();
            inverseWorldMatrix = null;
            dirtyModelMatrix = false;
        }

        try {
            // A copy is pushed so that a later in-place rebuild of worldMatrix cannot change what
            // the stack holds.
            matrixStack.pushModelMatrix(Arrays.copyOf(worldMatrix, worldMatrix.length));
        } catch (Throwable t) {
            // The message names this node through toString, which lists its names.
            throw new RuntimeException("MatrixStack Error: Source=" + this, t);
        }

        // Multiplying the stack's current model-view by identity leaves a copy of it in
        // lastFrameModelViewMatrix for use after the frame.
        Matrix.setIdentityM(lastFrameModelViewMatrix, 0);
        Matrix.multiplyMM(lastFrameModelViewMatrix, 0, matrixStack.getModelViewMatrix(), 0, lastFrameModelViewMatrix, 0);

        sceneObjectsLock.readLock().lock();
        try {
            // Objects are drawn before child nodes, each in list order; invisible ones are
            // skipped.
            for (SceneObject so : sceneObjects) {
                if (so.isVisible()) {
                    so.render(matrixStack);
                }
            }
        } finally {
            sceneObjectsLock.readLock().unlock();
        }

        childrenLock.readLock().lock();
        try {
            // Visibility is tested here by the parent, not inside render, so a hidden child's
            // whole subtree is skipped.
            for (SceneNode sn : children) {
                if (sn.isVisible()) {
                    sn.render(matrixStack);
                }
            }
        } finally {
            childrenLock.readLock().unlock();
        }

        // The first pop after a rebuild caches the value popModelMatrix returns, and later frames
        // hand that value back until the transform changes again.
        if (inverseWorldMatrix == null) {
            inverseWorldMatrix = matrixStack.popModelMatrix();
        } else {
            matrixStack.popModelMatrixWithKnownInverse(inverseWorldMatrix);
        }
    }

    public void attach(SceneNode sn) {
        // Detaching from the old parent first keeps a node in only one children list; re-attaching
        // a current child moves it to the end of the list, and so to the end of render order.
        if (sn.getParent() != null) {
            sn.getParent().detach(sn);
        }

        childrenLock.writeLock().lock();
        try {
            children.add(sn);
        } finally {
            childrenLock.writeLock().unlock();
        }

        sn.setParent(this);

        // The child is registered with the scene only if this node already is.
        if (registeredWithScene) {
            scene.registerSceneNode(sn);
        }
    }

    public SceneNode detach(SceneNode sn) {
        // The parent link is cleared whether or not sn was in this node's list; List.remove simply
        // does nothing if it is absent.
        sn.setParent(null);

        childrenLock.writeLock().lock();
        try {
            children.remove(sn);
        } finally {
            childrenLock.writeLock().unlock();
        }

        if (registeredWithScene) {
            scene.unregisterSceneNode(sn);
        }

        return sn;
    }

    public void detachFromParent() {
        if (parent != null) {
            parent.detach(this);
        }
    }

    /**
     * Child order is render order, and also the order of picking traversal and JSON output.
     */
    public void sortChildren(Comparator<SceneNode> comparator) {
        childrenLock.writeLock().lock();
        try {
            Collections.sort(children, comparator);
        } finally {
            childrenLock.writeLock().unlock();
        }
    }

    public void addSceneObject(SceneObject so) {
        sceneObjectsLock.writeLock().lock();
        try {
            sceneObjects.add(so);
        } finally {
            sceneObjectsLock.writeLock().unlock();
        }

        // The object gets its node link and callback after the write lock is released, so the
        // callback may use this node's locks.
        so.setSceneNode(this);
        so.addedToSceneNode();

        if (registeredWithScene) {
            scene.registerSceneObject(so);
        }
    }

    public SceneObject removeSceneObject(SceneObject so) {
        sceneObjectsLock.writeLock().lock();
        try {
            sceneObjects.remove(so);
        } finally {
            sceneObjectsLock.writeLock().unlock();
        }

        so.setSceneNode(null);

        if (registeredWithScene) {
            scene.unregisterSceneObject(so);
        }

        return so;
    }

    /**
     * Relative move; translateTo sets absolute values instead.
     */
    public void translate(float xDisplacement, float yDisplacement, float zDisplacement) {
        xPos += xDisplacement;
        yPos += yDisplacement;
        zPos += zDisplacement;

        setNeedsToBeRendered();
    }

    public void translateTo(float xPos, float yPos, float zPos) {
        this.xPos = xPos;
        this.yPos = yPos;
        this.zPos = zPos;

        setNeedsToBeRendered();
    }

    /**
     * Angles are in degrees, as Matrix.rotateM expects, and accumulate without wrapping.
     */
    public void roll(float degrees) {
        rollAngle += degrees;

        setNeedsToBeRendered();
    }

    public void pitch(float degrees) {
        pitchAngle += degrees;

        setNeedsToBeRendered();
    }

    public void yaw(float degrees) {
        yawAngle += degrees;

        setNeedsToBeRendered();
    }

    /**
     * Scaling multiplies the current values: calling scale(2) twice gives 4 on each axis.
     */
    public void scale(float scale) {
        this.xScale *= scale;
        this.yScale *= scale;
        this.zScale *= scale;

        setNeedsToBeRendered();
    }

    public void resetRotation() {
        this.rollAngle = 0f;
        this.pitchAngle = 0f;
        this.yawAngle = 0f;

        setNeedsToBeRendered();
    }

    public void scale(float xScale, float yScale, float zScale) {
        this.xScale *= xScale;
        this.yScale *= yScale;
        this.zScale *= zScale;

        setNeedsToBeRendered();
    }

    /**
     * The scene is told of the new name only while this node is registered; otherwise the name is
     * kept locally.
     */
    public void addName(String name) {
        names.add(name);

        if (registeredWithScene) {
            scene.addSceneNodeName(this, name);
        }
    }

    public void removeName(String name) {
        names.remove(name);

        if (registeredWithScene) {
            scene.removeSceneNodeName(name);
        }
    }

    public void addToGroup(String groupName) {
        groupNames.add(groupName);

        if (registeredWithScene) {
            scene.addSceneNodeToGroup(this, groupName);
        }
    }

    public void removeFromGroup(String groupName) {
        groupNames.remove(groupName);

        if (registeredWithScene) {
            scene.removeSceneNodeFromGroup(this, groupName);
        }
    }

    /**
     * attach already registers the new child when this node is registered, and it is registered
     * again below.
     */
    public SceneNode createChild() {
        SceneNode sn = new SceneNode();
        attach(sn);

        if (registeredWithScene) {
            scene.registerSceneNode(sn);
        }

        return sn;
    }

    /**
     * Returns null for a hidden node or when nothing is hit; otherwise it collects every hit in
     * the subtree and keeps the shortest ray length.
     */
    public SceneObjectHit getFirstHitSceneObject(Ray ray, Predicate<SceneObject> predicate) {
        if (!visible) {
            return null;
        }

        SceneObjectHit curHit = null;
        float curHitRayLength = 1000000; // Comically high number

        List<SceneObjectHit> allHits = new ArrayList<SceneObjectHit>();
        getSceneObjectHits(ray, predicate, allHits);

        for (SceneObjectHit hit : allHits) {
            // The strict comparison means that on equal lengths the hit found first in traversal
            // order wins, and a hit at length 1000000 or more is never chosen.
            if (hit.getRayLength() < curHitRayLength) {
                curHitRayLength = hit.getRayLength();
                curHit = hit;
            }
        }

        return curHit;
    }

    public SceneObjectHit getFirstHitSceneObject(Ray ray) {
        // Accepts every object, so only visibility and intersectability filter the hits.
        return getFirstHitSceneObject(ray, new Predicate<SceneObject>() {
            public boolean apply(SceneObject object) {
                return true;
            }
        });
    }

    public List<Animation> animate(List<Tuple<String, Float>> targetProperties, float duration) {
        return animate(targetProperties, duration, -1.0f);
    }

    /**
     * Each pair of property name and target value becomes its own animation with the shared
     * duration and expiration; -1 is the default expiration used by the shorter overloads.
     * Requires scene to be set, or the call throws NullPointerException.
     */
    public List<Animation> animate(List<Tuple<String, Float>> targetProperties, float duration, float expirationTime) {
        List<Animation> animations = new ArrayList<Animation>();

        for (Tuple<String, Float> tuple : targetProperties) {
            EndPropertyAnimationDesc animationDesc = new EndPropertyAnimationDesc(this, tuple.getItem1(), tuple.getItem2(), duration, expirationTime);
            animations.add(scene.submitAnimation(animationDesc));
        }

        return animations;
    }

    public Animation animate(String targetProperty, float target, float duration, float expirationTime) {
        EndPropertyAnimationDesc animationDesc = new EndPropertyAnimationDesc(this, targetProperty, target, duration, expirationTime);
        return scene.submitAnimation(animationDesc);
    }

    public Animation animate(String targetProperty, float target, float duration) {
        return animate(targetProperty, target, duration, -1.0f);
    }

    /**
     * Computes the matrix from current transforms rather than the last frame: for a root it is the
     * local matrix, otherwise parent result times local. For pure translations, parent at (1,0,0)
     * and child at (0,2,0) give a translation of (1,2,0).
     */
    public float[] getModelViewMatrix() {
        float[] localMatrix = worldMatrix;

        // The dirty flag is left set on purpose, so the next render still rebuilds and resets the
        // cached inverse.
        if (dirtyModelMatrix) {
            localMatrix = buildWorldMatrix();
        }

        if (parent != null) {
            float[] result = new float[16];
            Matrix.multiplyMM(result, 0, parent.getModelViewMatrix(), 0, localMatrix, 0);
            return result;
        }

        // For a root this is the internal worldMatrix array itself, not a copy.
        return localMatrix;
    }

    protected void getSceneObjectHits(Ray ray, Predicate<SceneObject> predicate, List<SceneObjectHit> hits) {
        if (!visible) {
            return;
        }

        // The ray is combined with this node's last-frame matrix, so intersection tests use the
        // pose from the most recent render.
        Ray myRay = new Ray(ray, lastFrameModelViewMatrix);

        sceneObjectsLock.readLock().lock();
        try {
            for (SceneObject so : sceneObjects) {
                // An object must be visible, intersectable and accepted by the predicate before it
                // is tested at all.
                if (so.isVisible() && so.isIntersectable() && predicate.apply(so)) {
                    SceneObjectHit hit = so.getRayIntersection(myRay);

                    if (hit != null) {
                        hits.add(hit);
                    }
                }
            }
        } finally {
            sceneObjectsLock.readLock().unlock();
        }

        childrenLock.readLock().lock();
        try {
            for (SceneNode sn : children) {
                if (sn.isVisible()) {
                    // Children receive the original ray, not myRay, because each node applies its
                    // own full last-frame matrix.
                    sn.getSceneObjectHits(ray, predicate, hits);
                }
            }
        } finally {
            childrenLock.readLock().unlock();
        }
    }

    /**
     * Marks only this node's local matrix dirty; the scene is asked for a redraw only while
     * registered.
     */
    protected void setNeedsToBeRendered() {
        dirtyModelMatrix = true;

        if (registeredWithScene) {
            scene.setNeedsToBeRendered(true);
        }
    }

    /**
     * Ordered from the direct parent up to the root; empty for a root.
     */
    public List<SceneNode> getAncestralSceneNodes() {
        List<SceneNode> result = new ArrayList<SceneNode>();
        addAncestralSceneNodes(result);

        return result;
    }

    /**
     * Pre-order depth-first: each child comes just before its own descendants.
     */
    public List<SceneNode> getDescendantSceneNodes() {
        List<SceneNode> result = new ArrayList<SceneNode>();
        addDescendantSceneNodes(result);

        return result;
    }

    public List<SceneObject> getDescendantSceneObjects() {
        List<SceneObject> result = new ArrayList<SceneObject>();
        addDescendantSceneObjects(result);

        return result;
    }

    /**
     * Squared distance between last-frame positions, which avoids a square root; nodes at (0,0,0)
     * and (3,4,0) give 25.
     */
    public float getSquareDistanceTo(SceneNode other) {
        float dx = getWorldX() - other.getWorldX();
        float dy = getWorldY() - other.getWorldY();
        float dz = getWorldZ() - other.getWorldZ();

        return dx * dx + dy * dy + dz * dz;
    }

    public float getWorldX() {
        // In the column-major layout used by android.opengl.Matrix, elements 12 to 14 hold the
        // translation.
        return lastFrameModelViewMatrix[12];
    }

    public float getWorldY() {
        return lastFrameModelViewMatrix[13];
    }

    public float getWorldZ() {
        return lastFrameModelViewMatrix[14];
    }

    public float[] getWorldUpVector() {
        // Column 1 is normalized so that scaling does not affect the direction; an all-zero
        // matrix, as before the first render, gives 0/0 and so NaN components.
        float x = lastFrameModelViewMatrix[4];
        float y = lastFrameModelViewMatrix[5];
        float z = lastFrameModelViewMatrix[6];

        float length = (float)Math.sqrt(x * x + y * y + z * z);

        return new float[] { x / length, y / length, z / length };
    }

    public float[] getWorldForwardVector() {
        // Same as the up vector but using column 2, elements 8 to 10.
        float x = lastFrameModelViewMatrix[8];
        float y = lastFrameModelViewMatrix[9];
        float z = lastFrameModelViewMatrix[10];

        float length = (float)Math.sqrt(x * x + y * y + z * z);

        return new float[] { x / length, y / length, z / length };
    }

    public String getName() {
        // With several names, the first in HashSet iteration order is returned, which is not
        // insertion order; "NoName" is returned when the set is empty.
        if (!names.isEmpty()) {
            synchronized (names) {
                List<String> nameList = new ArrayList<String>(names);
                return nameList.get(0);
            }
        }

        return "NoName";
    }

    public int getAncestorSceneNodeCount() {
        // This is the depth: a root gives 0 and its grandchild gives 2.
        if (parent == null) {
            return 0;
        }

        return 1 + parent.getAncestorSceneNodeCount();
    }

    /**
     * Counts all descendants, excluding this node: a root with two children, one of which has a
     * child, gives 3.
     */
    public int getDescendantSceneNodeCount() {
        int count = 0;

        childrenLock.readLock().lock();
        try {
            for (SceneNode node : children) {
                count += node.getDescendantSceneNodeCount();
            }

            count += children.size();
        } finally {
            childrenLock.readLock().unlock();
        }

        return count;
    }

    /**
     * Names and groups are written as the set's toString text, not as JSON arrays; empty children
     * or object arrays and default transforms are left out to keep the output short.
     */
    public JsonObject toJson(boolean includeChildren, boolean includeSceneObjects, boolean includeTransforms) {
        JsonObject result = new JsonObject();

        synchronized (names) {
            result.put("nodeNames", names.toString());
        }

        if (!groupNames.isEmpty()) {
            synchronized (groupNames) {
                result.put("nodeGroups", groupNames.toString());
            }
        }

        if (includeChildren) {
            JsonArray jChildren = new JsonArray();

            childrenLock.readLock().lock();
            try {
                for (SceneNode child : children) {
                    // The recursion passes the same flags on, so the whole subtree is written with
                    // the same detail.
                    jChildren.add(child.toJson(includeChildren, includeSceneObjects, includeTransforms));
                }
            } finally {
                childrenLock.readLock().unlock();
            }

            if (!jChildren.isEmpty()) {
                result.put("children", jChildren);
            }
        }

        if (includeSceneObjects) {
            JsonArray jObjects = new JsonArray();

            sceneObjectsLock.readLock().lock();
            try {
                for (SceneObject so : sceneObjects) {
                    jObjects.add(so.toJson());
                }
            } finally {
                sceneObjectsLock.readLock().unlock();
            }

            if (!jObjects.isEmpty()) {
                result.put("sceneObjects", jObjects);
            }
        }

        if (includeTransforms) {
            if ((xPos != 0f) || (yPos != 0) || (zPos != 0)) {
                // Locale.US keeps a dot as the decimal separator whatever the device locale is.
                result.put("pos", String.format(Locale.US, "(%.3f,%.3f,%.3f)", xPos, yPos, zPos));
            }

            if ((rollAngle != 0f) || (pitchAngle != 0) || (yawAngle != 0)) {
                result.put("rot", String.format(Locale.US, "(r:%.3f,p:%.3f,y:%.3f)", rollAngle, pitchAngle, yawAngle));
            }

            if ((xScale != 1f) || (yScale != 1f) || (zScale != 1f)) {
                result.put("scale", String.format(Locale.US, "(%.3f,%.3f,%.3f)", xScale, yScale, zScale));
            }
        }

        return result;
    }

    /**
     * Lists the non-default transforms of this node and then of each ancestor up to the root,
     * skipping nodes whose transforms are all default; an empty array means that no node in the
     * chain moves, rotates or scales.
     */
    public JsonObject getCumulativeTransformsJson() {
        JsonObject immediateProperties = new JsonObject();

        if ((xPos != 0f) || (yPos != 0) || (zPos != 0)) {
            immediateProperties.put("pos", String.format(Locale.US, "(%.3f,%.3f,%.3f)", xPos, yPos, zPos));
        }

        if ((rollAngle != 0f) || (pitchAngle != 0) || (yawAngle != 0)) {
            immediateProperties.put("rot", String.format(Locale.US, "(r:%.3f,p:%.3f,y:%.3f)", rollAngle, pitchAngle, yawAngle));
        }

        if ((xScale != 1f) || (yScale != 1f) || (zScale != 1f)) {
            immediateProperties.put("scale", String.format(Locale.US, "(%.3f,%.3f,%.3f)", xScale, yScale, zScale));
        }

        JsonArray properties = new JsonArray();

        if (!immediateProperties.keySet().isEmpty()) {
            properties.add(immediateProperties);
        }

        SceneNode curNode = parent;
        while (curNode != null) {
            JsonObject parentProperties = new JsonObject();

            // Ancestors' private fields are read directly, which Java allows within the same
            // class.
            if ((curNode.xPos != 0f) || (curNode.yPos != 0) || (curNode.zPos != 0)) {
                parentProperties.put("pos", String.format(Locale.US, "(%.3f,%.3f,%.3f)", curNode.xPos, curNode.yPos, curNode.zPos));
            }

            if ((curNode.rollAngle != 0f) || (curNode.pitchAngle != 0) || (curNode.yawAngle != 0)) {
                parentProperties.put("rot", String.format(Locale.US, "(r:%.3f,p:%.3f,y:%.3f)", curNode.rollAngle, curNode.pitchAngle, curNode.yawAngle));
            }

            if ((curNode.xScale != 1f) || (curNode.yScale != 1f) || (curNode.zScale != 1f)) {
                parentProperties.put("scale", String.format(Locale.US, "(%.3f,%.3f,%.3f)", curNode.xScale, curNode.yScale, curNode.zScale));
            }

            if (!parentProperties.keySet().isEmpty()) {
                properties.add(parentProperties);
            }

            curNode = curNode.parent;
        }

        return new JsonObject().put("cumulativeTransforms", properties);
    }

    /**
     * Reversing gives root-first order, so the array runs from the root down to this node; child
     * lists are always left out.
     */
    public JsonObject describeAncestry(boolean includeObjects, boolean includeTransforms) {
        List<SceneNode> ancestry = getAncestralSceneNodes();
        Collections.reverse(ancestry);

        JsonArray nodes = new JsonArray();
        for (SceneNode source : ancestry) {
            nodes.add(source.toJson(false, includeObjects, includeTransforms));
        }

        nodes.add(toJson(false, includeObjects, includeTransforms));

        return new JsonObject().put("nodes", nodes);
    }

    protected void addAncestralSceneNodes(List<SceneNode> toAdd) {
        if (parent != null) {
            toAdd.add(parent);

            parent.addAncestralSceneNodes(toAdd);
        }
    }

    protected void addDescendantSceneNodes(List<SceneNode> toAdd) {
        childrenLock.readLock().lock();
        try {
            for (SceneNode child : children) {
                toAdd.add(child);
                child.addDescendantSceneNodes(toAdd);
            }
        } finally {
            childrenLock.readLock().unlock();
        }
    }

    protected void addDescendantSceneObjects(List<SceneObject> toAdd) {
        sceneObjectsLock.readLock().lock();
        try {
            toAdd.addAll(sceneObjects);
        } finally {
            sceneObjectsLock.readLock().unlock();
        }

        childrenLock.readLock().lock();
        try {
            for (SceneNode child : children) {
                child.addDescendantSceneObjects(toAdd);
            }
        } finally {
            childrenLock.readLock().unlock();
        }
    }

    /**
     * Post-multiplication gives scale times translate times Rz times Rx times Ry, so a vertex is
     * turned by yaw, then pitch, then roll, then moved, then scaled, and scale also scales the
     * offset: xScale 2 with xPos 1 puts the node origin at x=2. Steps with default values are
     * skipped since they would multiply by identity.
     */
    private float[] buildWorldMatrix() {
        Matrix.setIdentityM(worldMatrix, 0);

        if ((xScale != 1f) || (yScale != 1f) || (zScale != 1f)) {
            Matrix.scaleM(worldMatrix, 0, xScale, yScale, zScale);
        }

        if ((xPos != 0f) || (yPos != 0f) || (zPos != 0f)) {
            Matrix.translateM(worldMatrix, 0, xPos, yPos, zPos);
        }

        if (rollAngle != 0) {
            Matrix.rotateM(worldMatrix, 0, rollAngle, 0, 0, 1);
        }

        if (pitchAngle != 0) {
            Matrix.rotateM(worldMatrix, 0, pitchAngle, 1, 0, 0);
        }

        if (yawAngle != 0) {
            Matrix.rotateM(worldMatrix, 0, yawAngle, 0, 1, 0);
        }

        return worldMatrix;
    }

    /**
     * Visits direct children only, in list order, under the read lock.
     */
    public void runOnAllChildren(Function<SceneNode> function) {
        childrenLock.readLock().lock();
        try {
            for (SceneNode sn : children) {
                function.run(sn);
            }
        } finally {
            childrenLock.readLock().unlock();
        }
    }

    public void runOnAllSceneObjects(Function<SceneObject> function) {
        sceneObjectsLock.readLock().lock();
        try {
            for (SceneObject so : sceneObjects) {
                function.run(so);
            }
        } finally {
            sceneObjectsLock.readLock().unlock();
        }
    }

    public List<SceneNode> getChildren() {
        childrenLock.readLock().lock();
        try {
            // The unmodifiable view is backed by the live list and is read after the lock is
            // released, so it shows later changes.
            return Collections.unmodifiableList(children);
        } finally {
            childrenLock.readLock().unlock();
        }
    }

    public List<SceneObject> getSceneObjects() {
        sceneObjectsLock.readLock().lock();
        try {
            return Collections.unmodifiableList(sceneObjects);
        } finally {
            sceneObjectsLock.readLock().unlock();
        }
    }

    public SceneObject getSceneObject(int index) {
        sceneObjectsLock.readLock().lock();
        try {
            // Throws IndexOutOfBoundsException for an index outside 0 to size-1.
            return sceneObjects.get(index);
        } finally {
            sceneObjectsLock.readLock().unlock();
        }
    }

    public Scene getScene() {
        return scene;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public SceneNode getParent() {
        return parent;
    }

    public void setParent(SceneNode parent) {
        this.parent = parent;
    }

    public Set<String> getNames() {
        return names;
    }

    /**
     * Replacing the set does not notify the scene, and toString and getName then synchronize on
     * the new set.
     */
    public void setNames(Set<String> names) {
        this.names = names;
    }

    public Set<String> getGroupNames() {
        return groupNames;
    }

    public void setGroupNames(Set<String> groupNames) {
        this.groupNames = groupNames;
    }

    /**
     * Despite its name this returns the last-frame model-view array, not the matrix built from
     * this node's transforms.
     */
    public float[] getLocalMatrix() {
        return lastFrameModelViewMatrix;
    }

    public void setLocalMatrix(float[] localMatrix) {
        // The assigned array is overwritten in place by the next render.
        this.lastFrameModelViewMatrix = localMatrix;

        setNeedsToBeRendered();
    }

    public float getxPos() {
        return xPos;
    }

    public void setxPos(float xPos) {
        this.xPos = xPos;

        setNeedsToBeRendered();
    }

    public float getyPos() {
        return yPos;
    }

    public void setyPos(float yPos) {
        this.yPos = yPos;

        setNeedsToBeRendered();
    }

    public float getzPos() {
        return zPos;
    }

    public void setzPos(float zPos) {
        this.zPos = zPos;

        setNeedsToBeRendered();
    }

    public float getRollAngle() {
        return rollAngle;
    }

    public void setRollAngle(float rollAngle) {
        this.rollAngle = rollAngle;

        setNeedsToBeRendered();
    }

    public float getPitchAngle() {
        return pitchAngle;
    }

    public void setPitchAngle(float pitchAngle) {
        this.pitchAngle = pitchAngle;

        setNeedsToBeRendered();
    }

    public float getYawAngle() {
        return yawAngle;
    }

    public void setYawAngle(float yawAngle) {
        this.yawAngle = yawAngle;

        setNeedsToBeRendered();
    }

    public float getxScale() {
        return xScale;
    }

    public void setxScale(float xScale) {
        this.xScale = xScale;

        setNeedsToBeRendered();
    }

    public float getyScale() {
        return yScale;
    }

    public void setyScale(float yScale) {
        this.yScale = yScale;

        setNeedsToBeRendered();
    }

    public float getzScale() {
        return zScale;
    }

    public void setzScale(float zScale) {
        this.zScale = zScale;

        setNeedsToBeRendered();
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * A hidden node is skipped, with its subtree, by its parent's render and by picking, but it
     * still appears in JSON output and in descendant lists.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;

        setNeedsToBeRendered();
    }

    public boolean isRegisteredWithScene() {
        return registeredWithScene;
    }

    /**
     * Only the flag changes; existing children, objects, names and groups are not registered or
     * unregistered by this call.
     */
    public void setRegisteredWithScene(boolean registeredWithScene) {
        this.registeredWithScene = registeredWithScene;
    }

    @Override
    public String toString() {
        synchronized (names) {
            return String.format("SceneNode(names=%s)", names);
        }
    }
}
