/*
 * Debug input handler that, on each touch-down, casts a ray from the touch point through the main
 * viewport, logs the first scene object hit, and flips the green channel of a hit textured quad;
 * its scene and viewport come through injection requested in the constructor.
 */
package com.ixdaria.euchre;

import android.view.MotionEvent;

import com.ixdaria.android.input.TouchEvent;
import com.ixdaria.android.input.TouchEventHandler;
import com.ixdaria.android.input.TouchEventType;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.rendering.Viewport;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.mobilestorm.scenegraph.SceneObjectHit;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.Ray;

public class DebugTouchEventHandler implements TouchEventHandler {
	
	private Scene scene;
	private Viewport mainViewport;

	/**
	 * Both fields stay null until the setters below assign them, and onTouchEvent dereferences
	 * both on a touch-down, so they must be set before the first one.
	 */
	public DebugTouchEventHandler() {
		DependencyInjector.requestInjection(this, "MainViewport", "mainViewport");
		DependencyInjector.requestInjection(this, Scene.class);
	}
	
	public boolean onTouchEvent(TouchEvent event) {
		
		if (event.getType() == TouchEventType.Down) {
			MotionEvent motionEvent = event.getMotionEvent1();
			Ray ray = this.mainViewport.rayFromPoint(motionEvent.getX(), motionEvent.getY());
			
			// See if we hit any object
			SceneObjectHit hit = this.scene.getFirstHitSceneObject(ray);
			
			if (hit != null) {
				System.out.println("Hit: " + hit.getSceneObject());
				
				if (hit.getSceneObject() instanceof TexturedQuad) {
					TexturedQuad tq = (TexturedQuad)hit.getSceneObject();
					
					// Exact comparison: 1.0 becomes 0.0, and any other value, such as 0.5, becomes
					// 1.0.
					if (tq.getColorG() == 1.0f) {
						tq.setColorG(0.0f);
					} else {
						tq.setColorG(1.0f);
					}
				}
			}
		}
		// Returns false for every event, including ones it acted on.
		return false;
	}
	
	public void setScene(Scene scene) {
		this.scene = scene;
	}
    
	public void setMainViewport(Viewport viewport) {
		this.mainViewport = viewport;
	}

}
