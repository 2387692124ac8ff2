package com.ixdaria.cardgame.ui.sceneobjects;

import android.opengl.Matrix;

import com.ixdaria.mobilestorm.scenegraph.MatrixStack;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;
import com.ixdaria.mobilestorm.sceneobjects.ColoredQuad;

/**
 * The table the cards lie on: a green felt, far larger than the screen so that its edges are
 * never seen, in the z = 0 plane of its node, with the game's centre design drawn on top of it.
 * The design (a quad attached to no node) is drawn at the table's centre, moved up by the centre
 * design offset, scaled by the centre design scale, and lifted a hair off the felt so the two
 * never share a depth (while staying below the cards, which lie 0.001 and more above the table).
 * <br>
 * The table never takes touches. Its felt is built on the first frame, on the GL thread.
 */
public class CardTable extends SceneObject {

    /**
     * Width and height of the felt, in table units (a card is 1 wide).
     */
    public static final float FeltSize = 100.0f;

    public static final float FeltColorR = 0.11f;
    public static final float FeltColorG = 0.37f;
    public static final float FeltColorB = 0.16f;

    /**
     * How far the centre design sits above the felt.
     */
    private static final float CenterDesignZ = 0.0005f;

    private ColoredQuad felt;

    private SceneObject centerDesignOverlay;
    private float centerDesignScale;
    private float centerDesignOffsetY;

    public CardTable() {
        super();

        this.centerDesignScale = 1.0f;
        this.centerDesignOffsetY = 0.0f;

        setIntersectable(false);
    }

    @Override
    public void render(MatrixStack matrixStack) {
        if (felt == null) {
            felt = new ColoredQuad();
            felt.setWidth(FeltSize);
            felt.setHeight(FeltSize);
            felt.setColorR(FeltColorR);
            felt.setColorG(FeltColorG);
            felt.setColorB(FeltColorB);
            felt.setIntersectable(false);
        }

        felt.render(matrixStack);

        SceneObject overlay = this.centerDesignOverlay;
        if (overlay != null && overlay.isVisible()) {
            float[] overlayMatrix = new float[16];
            Matrix.setIdentityM(overlayMatrix, 0);
            Matrix.translateM(overlayMatrix, 0, 0.0f, centerDesignOffsetY, CenterDesignZ);
            Matrix.scaleM(overlayMatrix, 0, centerDesignScale, centerDesignScale, 1.0f);

            matrixStack.pushModelMatrix(overlayMatrix);
            try {
                overlay.render(matrixStack);
            } finally {
                matrixStack.popModelMatrix();
            }
        }
    }

    public SceneObject getCenterDesignOverlay() {
        return centerDesignOverlay;
    }

    public void setCenterDesignOverlay(SceneObject centerDesignOverlay) {
        if (centerDesignOverlay != null) {
            centerDesignOverlay.setIntersectable(false);
        }

        this.centerDesignOverlay = centerDesignOverlay;
        setNeedsToBeRendered();
    }

    public float getCenterDesignScale() {
        return centerDesignScale;
    }

    public void setCenterDesignScale(float centerDesignScale) {
        this.centerDesignScale = centerDesignScale;
        setNeedsToBeRendered();
    }

    public float getCenterDesignOffsetY() {
        return centerDesignOffsetY;
    }

    public void setCenterDesignOffsetY(float centerDesignOffsetY) {
        this.centerDesignOffsetY = centerDesignOffsetY;
        setNeedsToBeRendered();
    }
}
