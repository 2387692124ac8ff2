/*
 * Base dialog that gives every game dialog the panel background and no title bar, then centers its
 * window and shifts it sideways by the safe area's artificial X offset, all in one setup pass run
 * from either constructor.
 */
package com.ixdaria.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.ixdaria.android.R;
import com.ixdaria.android.SafeArea;
import com.ixdaria.dependencies.DependencyInjector;

public class GameDialog extends Dialog {

	private SafeArea safeArea;

	public GameDialog(Context context, int theme) {
		super(context, theme);

		setup();
	}

	public GameDialog(Context context) {
		super(context);

		setup();
	}

	protected void setup() {

		Window dialogWindow = getWindow();

		dialogWindow.setBackgroundDrawableResource(R.drawable.game_panel_background);
		
		// Remove top title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
				
		// The safe area is read just below, right after this request; if it is still null then,
		// the window gets no horizontal shift.
		DependencyInjector.requestInjection(this, "SafeArea", "safeArea");

		Window theWindow = getWindow();

		if (theWindow != null) {
			theWindow.setGravity(Gravity.CENTER); // so it appears in the center
			
			WindowManager.LayoutParams wlp = theWindow.getAttributes();
			// With CENTER gravity, x moves the window away from its centered position rather than
			// from the screen's left edge.
			wlp.x = safeArea != null ? safeArea.getArtificialXOffsetPx() : 0;
			theWindow.setAttributes(wlp);		
		}
	}
	
	public void setSafeArea(SafeArea safeArea) {
		this.safeArea = safeArea;
	}
}
