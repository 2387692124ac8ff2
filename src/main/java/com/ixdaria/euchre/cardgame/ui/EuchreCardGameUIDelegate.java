/*
 * Provides the table's center decoration: a textured quad built from a drawable resource, a scale
 * read from a fraction resource, and a zero vertical offset. The constructor registers the object
 * under the CardGameUIDelegate name and requests a TextureLoader, which
 * getTableCenterDesignOverlay needs before it can run.
 */
package com.ixdaria.euchre.cardgame.ui;

import com.ixdaria.android.Resources;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.ui.CardGameUIDelegate;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.euchre.R;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.Texture;
import com.ixdaria.mobilestorm.util.TextureLoader;

public class EuchreCardGameUIDelegate implements CardGameUIDelegate<EuchreGame> {

    private TextureLoader textureLoader;

    public EuchreCardGameUIDelegate() {
        DependencyInjector.registerObject(this, "CardGameUIDelegate");
        DependencyInjector.requestInjection(this, TextureLoader.class);
    }

    // CardGameUIDelegate implementation

    @Override
    public SceneObject getTableCenterDesignOverlay() {
        TexturedQuad designQuad = new TexturedQuad();
        // Each call creates a new quad and asks the loader for the texture again under the name
        // tableCenterDesign.
        Texture texture = textureLoader.loadTextureFromImageResource(R.drawable.table_center_design, "tableCenterDesign", null);
        designQuad.setFrontTexture(texture);

        return designQuad;
    }

    @Override
    public float getTableCenterDesignScale() {
        return Resources.floatVal(R.fraction.card_table_center_design_scale);
    }

    @Override
    public float getTableCenterDesignOffsetY() {
        return 0.0f;
    }

    // Dependency setter

    public void setTextureLoader(TextureLoader textureLoader) {
        // Receives the TextureLoader requested in the constructor.
        this.textureLoader = textureLoader;
    }
}
