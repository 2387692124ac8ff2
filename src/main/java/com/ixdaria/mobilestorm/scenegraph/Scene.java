/*
 * Keeps a tree of scene nodes, built from a root node made in the constructor, together with name
 * and group indexes of its nodes and objects, an animator, and a flag that says a new frame is
 * needed. Reads and changes go through the state on top of a transaction stack. The only state
 * ever pushed is renderingState, so a transaction changes the same state the renderer draws from.
 * Isolation comes only from holding the write lock between startTransaction and commitTransaction,
 * while render walks the tree under the read lock. When the flag turns true, the injected
 * RenderController is asked for a frame.
 */
package com.ixdaria.mobilestorm.scenegraph;

import android.os.SystemClock;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.RenderController;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.Animator;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.animation.PropertyAnimation;
import com.ixdaria.mobilestorm.animation.PropertyAnimationDesc;
import com.ixdaria.mobilestorm.animation.StartEndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.util.Ray;
import com.janoside.json.JsonObject;
import com.janoside.util.Function;
import com.janoside.util.Predicate;
import com.janoside.util.TimeSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Scene {
    private static final Logger logger = LoggerFactory.getLogger("Scene");

    private final MatrixStack matrixStack;
    /**
     * Fair or not, the write lock is reentrant, so nested transactions and the write-lock grabs
     * inside getTransactionState only raise the hold count. A thread holding only the read lock
     * cannot take the write lock and would block.
     */
    private final ReadWriteLock transactionLock;
    private final Lock needsToBeRenderedLock;
    private final TimeSource timeSource;
    /**
     * Empty outside a transaction; getTransactionState peeks it, so any method that reads or
     * changes the indexes must run between startTransaction and commitTransaction.
     */
    private final Stack<SceneState> transactionStateStack;
    private final SceneState renderingState;

    private RenderController renderController;

    /**
     * Volatile so getNeedsToBeRendered sees writes made on other threads without taking
     * needsToBeRenderedLock.
     */
    private volatile boolean needsToBeRendered;
    /**
     * Uptime in milliseconds from SystemClock.elapsedRealtime, stamped at the end of each render.
     */
    private long lastRenderTime;

    public Scene() {
        this.matrixStack = new MatrixStack();
        this.transactionLock = new ReentrantReadWriteLock();
        this.needsToBeRenderedLock = new ReentrantLock();
        this.timeSource = () -> SystemClock.elapsedRealtime();

        SceneNode rootSceneNode = new SceneNode();
        rootSceneNode.setScene(this);
        rootSceneNode.addName("rootSceneNode");

        this.transactionStateStack = new Stack<>();
        this.renderingState = new SceneState();
        this.renderingState.setAnimator(new Animator());
        this.renderingState.setRootSceneNode(rootSceneNode);

        // registerSceneNode reaches the indexes through getTransactionState, which peeks the
        // stack, so the root is registered inside a transaction.
        startTransaction();

        registerSceneNode(this.renderingState.getRootSceneNode());

        commitTransaction();

        // registerSceneNode has already raised the flag, but renderController is still null here,
        // so no render request goes out until injection fills it in.
        needsToBeRendered = true;

        DependencyInjector.requestInjection(this, "RenderController", "renderController");
    }

    public void render() {
        // Cleared before drawing, not after, so a change committed while this frame is drawn
        // raises the flag again and a new request is made instead of being lost.
        setNeedsToBeRendered(false);

        runWithReadLock(() -> {
            // Resets the model matrix so each frame starts from identity rather than whatever the
            // last traversal left.
            matrixStack.resetModelMatrixToIdentity();
            renderingState.getRootSceneNode().render(matrixStack);
        });

        lastRenderTime = timeSource.getCurrentTime();
    }

    // Animations are updated under the write lock
    public void updateAnimations() {
        try {
            runWithWriteLock(() -> {
                renderingState.getAnimator().updateAnimations();
            });
        } catch (Throwable t) {
            logger.error("Animation update exception", t);
        }
    }

    /**
     * <p>Acquires the write lock and pushes the scene state onto the transaction
     * stack. Mutations made until {@link #commitTransaction()} are done on that
     * state while the lock is held, so rendering (which runs under the read lock)
     * never sees a partially applied change.
     * </p>
     */
    public void startTransaction() {
        acquireWriteLock();

        transactionStateStack.push(renderingState);
    }

    public void commitTransaction() {
        transactionStateStack.pop();

        releaseWriteLock();
    }

    public void runInTransaction(final Runnable runnable) {
        startTransaction();

        try {
            runnable.run();
        } finally {
            commitTransaction();
        }
    }

    /**
     * Must run inside a transaction. Descriptors that submitAnimation cannot turn into an
     * animation are dropped, so three descriptors of which one is of an unhandled type give a list
     * of two, still in input order.
     */
    public List<Animation> submitAnimations(final List<? extends PropertyAnimationDesc> animationDescs) {
        List<Animation> animations = new ArrayList<>();

        for (PropertyAnimationDesc animationDesc : animationDescs) {
            Animation animation = submitAnimation(animationDesc);

            if (animation != null) {
                animations.add(animation);
            }
        }

        return animations;
    }

    // Start the animation now, or schedule it if it has a start time.
    public Animation submitAnimation(final PropertyAnimationDesc animationDesc) {
        // Only the two descriptor kinds below are handled. Any other PropertyAnimationDesc leaves
        // this null, nothing is given to the animator, and null is returned.
        Animation animation = null;

        if (animationDesc instanceof EndPropertyAnimationDesc) {
            // End-only form: the starting value is not supplied here, only the end value and
            // length.
            animation = new PropertyAnimation(animationDesc.getTarget(), animationDesc.getPropertyName(), ((EndPropertyAnimationDesc) animationDesc).getEndValue(), animationDesc.getLength());

            ((PropertyAnimation) animation).setInterpolator(animationDesc.getInterpolator());
        } else if (animationDesc instanceof StartEndPropertyAnimationDesc) {
            StartEndPropertyAnimationDesc castAnimationDesc = (StartEndPropertyAnimationDesc) animationDesc;
            animation = new PropertyAnimation(animationDesc.getTarget(), animationDesc.getPropertyName(), castAnimationDesc.getStartValue(), castAnimationDesc.getEndValue(), animationDesc.getLength());

            ((PropertyAnimation) animation).setInterpolator(animationDesc.getInterpolator());
        }

        if (animation != null) {
            // Animation? Add it!
            if (animationDesc.getScheduledStartTime() <= 0.0f) {
                getTransactionState().getAnimator().startAnimation(animation);
            } else {
                getTransactionState().getAnimator().scheduleAnimation(animation, animationDesc.getScheduledStartTime());
            }
        }

        return animation;
    }

    /**
     * Must run inside a transaction; each animation is handed to the animator's stopAnimation one
     * by one.
     */
    public void stopAnimations(final List<Animation> animations) {
        for (final Animation animation : animations) {
            getTransactionState().getAnimator().stopAnimation(animation);
        }
    }

    public void registerSceneNode(final SceneNode sceneNode) {
        // The registered flag makes a second call on the same node a no-op, and stops the
        // recursion below from visiting a node twice.
        if (!sceneNode.isRegisteredWithScene()) {
            for (final String name : sceneNode.getNames()) {
                // put overwrites, so if two nodes share a name the one registered last is the one
                // getSceneNodeByName returns.
                getTransactionState().getSceneNodesByName().put(name, sceneNode);
            }

            for (final String groupName : sceneNode.getGroupNames()) {
                addSceneNodeToGroup(sceneNode, groupName);
            }

            // Each child is registered through this same method, so the whole subtree below the
            // node ends up indexed.
            sceneNode.runOnAllChildren(new Function<SceneNode>() {
                @Override
                public void run(SceneNode sceneNode) {
                    registerSceneNode(sceneNode);
                }
            });

            sceneNode.runOnAllSceneObjects(new Function<SceneObject>() {
                @Override
                public void run(SceneObject sceneObject) {
                    registerSceneObject(sceneObject);
                }
            });

            // The scene and flag are set only after the indexes and children are done.
            sceneNode.setScene(this);
            sceneNode.setRegisteredWithScene(true);
            setNeedsToBeRendered(true);
        }
    }

    public void unregisterSceneNode(final SceneNode sceneNode) {
        if (sceneNode.isRegisteredWithScene()) {
            for (final String name : sceneNode.getNames()) {
                // Removal is by name alone, so it also drops the entry if a different node had
                // since been registered under the same name.
                getTransactionState().getSceneNodesByName().remove(name);
            }

            for (final String groupName : sceneNode.getGroupNames()) {
                // removeSceneNodeFromGroup needs the group to exist. Each group name here was
                // added on registration, unless the group was removed or cleared since.
                removeSceneNodeFromGroup(sceneNode, groupName);
            }

            sceneNode.runOnAllChildren(new Function<SceneNode>() {
                @Override
                public void run(SceneNode sceneNode) {
                    unregisterSceneNode(sceneNode);
                }
            });

            sceneNode.runOnAllSceneObjects(new Function<SceneObject>() {
                @Override
                public void run(SceneObject sceneObject) {
                    unregisterSceneObject(sceneObject);
                }
            });

            sceneNode.setScene(null);
            sceneNode.setRegisteredWithScene(false);
            setNeedsToBeRendered(true);
        }
    }

    public void registerSceneObject(final SceneObject sceneObject) {
        if (!sceneObject.isRegisteredWithScene()) {
            // Same overwrite rule as for nodes: the last object registered under a name wins that
            // name.
            for (final String name : sceneObject.getNames()) {
                getTransactionState().getSceneObjectsByName().put(name, sceneObject);
            }

            for (final String groupName : sceneObject.getGroupNames()) {
                addSceneObjectToGroup(sceneObject, groupName);
            }

            sceneObject.setScene(this);
            sceneObject.setRegisteredWithScene(true);
            setNeedsToBeRendered(true);
        }
    }

    public void unregisterSceneObject(final SceneObject sceneObject) {
        if (sceneObject.isRegisteredWithScene()) {
            for (final String name : sceneObject.getNames()) {
                getTransactionState().getSceneObjectsByName().remove(name);
            }

            for (final String groupName : sceneObject.getGroupNames()) {
                removeSceneObjectFromGroup(sceneObject, groupName);
            }

            sceneObject.setScene(null);
            sceneObject.setRegisteredWithScene(false);
            setNeedsToBeRendered(true);
        }
    }

    /**
     * Updates only the index; the node's own list of names is not touched here.
     */
    public void addSceneNodeName(final SceneNode sceneNode, final String name) {
        getTransactionState().getSceneNodesByName().put(name, sceneNode);
    }

    public void removeSceneNodeName(final String name) {
        getTransactionState().getSceneNodesByName().remove(name);
    }

    public void addSceneObjectName(final SceneObject sceneObject, final String name) {
        getTransactionState().getSceneObjectsByName().put(name, sceneObject);
    }

    public void removeSceneObjectName(final String name) {
        getTransactionState().getSceneObjectsByName().remove(name);
    }

    public void addSceneNodeToGroup(final SceneNode sceneNode, final String groupName) {
        // Creates the group list on first use, so adding to an unknown group name never fails.
        if (!getTransactionState().getSceneNodeGroupsByName().containsKey(groupName)) {
            getTransactionState().getSceneNodeGroupsByName().put(groupName, new ArrayList<SceneNode>());
        }

        // The contains check keeps each node at most once per group. It is a linear scan of the
        // group's list.
        if (!getTransactionState().getSceneNodeGroupsByName().get(groupName).contains(sceneNode)) {
            getTransactionState().getSceneNodeGroupsByName().get(groupName).add(sceneNode);
        }
    }

    public void removeSceneNodeFromGroup(final SceneNode sceneNode, final String groupName) {
        // get returns null for a group that was never created or has been removed, which makes
        // this throw NullPointerException. Emptied groups stay in the map.
        getTransactionState().getSceneNodeGroupsByName().get(groupName).remove(sceneNode);
    }

    public void removeSceneNodeGroup(final String groupName) {
        getTransactionState().getSceneNodeGroupsByName().remove(groupName);
    }

    public void clearSceneNodeGroups() {
        getTransactionState().getSceneNodeGroupsByName().clear();
    }

    /**
     * Same create-on-first-use and no-duplicate rules as addSceneNodeToGroup, applied to objects.
     */
    public void addSceneObjectToGroup(final SceneObject sceneObject, final String groupName) {
        if (!getTransactionState().getSceneObjectGroupsByName().containsKey(groupName)) {
            getTransactionState().getSceneObjectGroupsByName().put(groupName, new ArrayList<SceneObject>());
        }

        if (!getTransactionState().getSceneObjectGroupsByName().get(groupName).contains(sceneObject)) {
            getTransactionState().getSceneObjectGroupsByName().get(groupName).add(sceneObject);
        }
    }

    public void removeSceneObjectFromGroup(final SceneObject sceneObject, final String groupName) {
        // As with nodes, the group must exist or get returns null and this throws.
        getTransactionState().getSceneObjectGroupsByName().get(groupName).remove(sceneObject);
    }

    public void removeSceneObjectGroup(final String groupName) {
        getTransactionState().getSceneObjectGroupsByName().remove(groupName);
    }

    public void clearSceneObjectGroups() {
        getTransactionState().getSceneObjectGroupsByName().clear();
    }

    public SceneNode getSceneNodeByName(final String name) {
        return getTransactionState().getSceneNodesByName().get(name);
    }

    public <T extends SceneObject> T getSceneObjectByName(final String name) {
        // Unchecked cast: asking for the wrong subtype only fails with ClassCastException where
        // the caller assigns the result.
        return (T) getTransactionState().getSceneObjectsByName().get(name);
    }

    public List<SceneNode> getSceneNodeGroupByName(final String groupName) {
        if (getTransactionState().getSceneNodeGroupsByName().containsKey(groupName)) {
            // Returns a copy, so callers can iterate or change it without touching the index. An
            // unknown group gives a new empty list rather than null.
            return new ArrayList<>(getTransactionState().getSceneNodeGroupsByName().get(groupName));
        } else {
            return new ArrayList<>();
        }
    }

    public <T extends SceneObject> List<T> getSceneObjectGroupByName(final String groupName) {
        if (getTransactionState().getSceneObjectGroupsByName().containsKey(groupName)) {
            // Raw copy with an unchecked cast; elements of another SceneObject subtype only fail
            // when the caller reads them as T.
            return new ArrayList((List<T>) getTransactionState().getSceneObjectGroupsByName().get(groupName));
        } else {
            return new ArrayList<>();
        }
    }

    public SceneObjectHit getFirstHitSceneObject(final Ray ray) {
        // Taking the write lock for the ray test keeps the tree from being changed or rendered
        // while it is walked.
        startTransaction();

        try {
            return renderingState.getRootSceneNode().getFirstHitSceneObject(ray);
        } finally {
            commitTransaction();
        }
    }

    public SceneObjectHit getFirstHitSceneObject(final Ray ray, final Predicate<SceneObject> predicate) {
        startTransaction();

        try {
            return renderingState.getRootSceneNode().getFirstHitSceneObject(ray, predicate);
        } finally {
            commitTransaction();
        }
    }

    public MatrixStack getMatrixStack() {
        return matrixStack;
    }

    public int getSceneNodeCount() {
        // Adds one for the root itself. It reads renderingState directly and takes no lock.
        return renderingState.getRootSceneNode().getDescendantSceneNodeCount() + 1;
    }

    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();

        jsonObject.put("sceneNodeCount", getSceneNodeCount());
        // Built from renderingState without taking a lock, so it can overlap a transaction on
        // another thread.
        jsonObject.put("rootSceneNode", renderingState.getRootSceneNode().toJson(true, true, true));

        return jsonObject;
    }

    public SceneNode getRootSceneNode() {
        // Goes through getTransactionState, so calling it outside a transaction peeks an empty
        // stack and throws EmptyStackException.
        return getTransactionState().getRootSceneNode();
    }

    private SceneState getTransactionState() {
        acquireWriteLock();

        try {
            // The peek happens under the write lock. Inside a transaction the lock is already
            // held, so this only raises and lowers the hold count.
            return transactionStateStack.peek();
        } finally {
            releaseWriteLock();
        }
    }

    private void runWithReadLock(final Runnable runnable) {
        acquireReadLock();

        try {
            runnable.run();
        } finally {
            releaseReadLock();
        }
    }

    private void runWithWriteLock(final Runnable runnable) {
        acquireWriteLock();

        try {
            runnable.run();
        } finally {
            releaseWriteLock();
        }
    }

    private void acquireReadLock() {
        transactionLock.readLock().lock();
    }

    private void releaseReadLock() {
        transactionLock.readLock().unlock();
    }

    private void acquireWriteLock() {
        transactionLock.writeLock().lock();
    }

    private void releaseWriteLock() {
        transactionLock.writeLock().unlock();
    }

    public void setNeedsToBeRendered(final boolean needsToBeRendered) {
        // Checked before locking, so only a real change of value is written, and only a change to
        // true asks for a frame. For example, two calls with true in a row send one requestRender.
        if (this.needsToBeRendered != needsToBeRendered) {
            needsToBeRenderedLock.lock();

            try {
                this.needsToBeRendered = needsToBeRendered;
            } finally {
                needsToBeRenderedLock.unlock();
            }

            if (needsToBeRendered) {
                // The field is copied to a local so the null check and the call use the same
                // reference even if setRenderController runs in between.
                RenderController renderController = this.renderController;

                if (renderController != null) {
                    renderController.requestRender();
                }
            }
        }
    }

    public boolean getNeedsToBeRendered() {
        return this.needsToBeRendered;
    }

    public boolean hasActiveAnimations() {
        // Reads the animator without taking the lock, so the answer can change right after it is
        // returned.
        return renderingState.getAnimator().hasActiveAnimations();
    }

    public int getActiveAnimationCount() {
        return renderingState.getAnimator().getActiveAnimationCount();
    }

    public void setRenderController(final RenderController renderController) {
        this.renderController = renderController;
    }
}
