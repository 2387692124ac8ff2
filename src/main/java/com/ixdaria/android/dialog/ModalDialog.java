/*
 * Shows an inflated layout as a modal panel inside an activity. The contents view sits in a frame
 * inside a full-size ModalDialogLayout, and that container is attached either to a given container
 * view or to the activity's content, then faded in. Each show recomputes the frame's size and
 * margins from the window size and safe-area insets, so the panel sits near the center but stays
 * within a permitted rectangle and shrinks when the contents are too big. Subclasses can narrow
 * that rectangle by overriding getPermissableDisplayRect, adjust state in prepareToShow, and set
 * containerPriority or verticallyCenterInPermissableRect. hide fades out, detaches the container,
 * then calls the closed handler.
 */
package com.ixdaria.android.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.util.SizeF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.ixdaria.android.AndroidDebugConstants;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppWindow;
import com.ixdaria.android.Durations;
import com.ixdaria.android.R;
import com.ixdaria.android.Resources;
import com.ixdaria.android.SafeArea;
import com.ixdaria.android.util.CompletionHandler;
import com.ixdaria.android.util.DebugOverlay;
import com.ixdaria.android.view.PriorityContainerLayout;
import com.ixdaria.dependencies.DependencyInjector;

public class ModalDialog {

	/**
	 * Debug overlay group that collects the shapes drawn during layout; hide deletes the whole
	 * group.
	 */
	private static final String DebugOverlayGroup = "ModalDialog";
	
	private CompletionHandler closedHandler;
	
	protected Activity activity;
	protected AppWindow appWindow;
	protected SafeArea safeArea;

	private ModalDialogLayout container;
	protected FrameLayout dialogFrame;
	protected View dialogContentsView;
	
	private int dialogContentsResourceId;
	/**
	 * Zero means no container view, so show adds the dialog to the activity's content instead.
	 */
	private int dialogContainerId;

	/**
	 * Applied only when the container view is a PriorityContainerLayout.
	 */
	protected int containerPriority;
	
	/**
	 * When true, the frame is centered vertically on the permissible rect rather than on the full
	 * safe-area rect.
	 */
	protected boolean verticallyCenterInPermissableRect;

	/**
	 * Guards show and hide, so repeated calls neither re-attach nor restart a fade.
	 */
	private boolean visible;
	
	public ModalDialog(Activity activity, int dialogContentsResourceId, boolean touchThrough) {
		this(activity, dialogContentsResourceId, 0, touchThrough);
	}
	
	public ModalDialog(Activity activity, int dialogContentsResourceId, int dialogContainerId, boolean touchThrough) {
		
		this.activity = activity;
		this.dialogContentsResourceId = dialogContentsResourceId;
		this.dialogContainerId = dialogContainerId;

		DependencyInjector.requestInjection(this, "AppWindow", "appWindow");
		DependencyInjector.requestInjection(this, "SafeArea", "safeArea");

		verticallyCenterInPermissableRect = false;
		
		LayoutInflater inflater = LayoutInflater.from(this.activity);
		
		// Inflated without a parent, so show can attach it to whichever parent it picks, with
		// full-size params.
		container = (ModalDialogLayout)inflater.inflate(R.layout.modal_dialog, null);

		// Without touch-through, this listener consumes every touch that reaches the full-size
		// container, so views behind the dialog never get it.
		if (!touchThrough) {
			// Prevent touch-through
		    container.setOnTouchListener((v, event) -> true);			
		}
			    
		// Inflating with a null root drops the root's layout_ attributes. The WRAP_CONTENT,
		// centered params added below are therefore the params that the sizing code reads and
		// later rewrites.
		dialogContentsView = inflater.inflate(dialogContentsResourceId, null);
	    dialogFrame = container.findViewById(R.id.dialogFrame);
		
	    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		dialogFrame.addView(dialogContentsView, lp);
	}

	/**
	 * By default the whole safe-area inset rect in dp; an override may return a smaller rect,
	 * which then bounds both the frame size and its clamped position.
	 */
	protected RectF getPermissableDisplayRect(SizeF windowSizeDp) {
		return safeArea.createInsetRectDp(windowSizeDp.getWidth(), windowSizeDp.getHeight());
	}
	
	public void setEnabled(boolean enabled) {
		container.setEnabled(enabled);
	}
	
	public void show() {
  
		if (!visible) {
			visible = true;

			// Cancelling a fade-out still in progress means its end action, which removes the
			// container and calls the closed handler, does not run. So the container is detached
			// here, and addView would otherwise fail because it still has a parent.
			container.animate().cancel();
			
			ViewGroup parentView = (ViewGroup)container.getParent();
			if (parentView != null) {
				parentView.removeView(container);
			}

			// Starts fully transparent so the animation at the end fades it in.
			container.setAlpha(0);

			boolean resizeForWindowSize = AndroidDebugConstants.ShowDebugUI;

			// Runs before layout, so any change a subclass makes here affects the measuring and
			// placement that follow.
			prepareToShow();
			
			setDialogFrameLayoutParams();
			
			if (dialogContainerId != 0) {
				// The view with this id must exist in the activity, because the result is used
				// without a null check.
				ViewGroup vg = activity.findViewById(dialogContainerId);

				LayoutParams fullSize = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				vg.addView(container, fullSize);

				if (vg instanceof PriorityContainerLayout) {
					((PriorityContainerLayout)vg).setPriority(containerPriority, container);
				}
			} else {
				LayoutParams fullscreen = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				activity.addContentView(container, fullscreen);
			}

			container.animate().setDuration(Durations.modalPanelFadeMs).alpha(1.0f);		
		} 
	}
	
	public void hide() {
		if (visible) {
			visible = false;
			// Removal and the closed handler wait until the fade-out ends, so the dialog stays
			// visible during the fade.
			container.animate().setDuration(Durations.modalPanelFadeMs).alpha(0.0f).withEndAction(() -> {
				ViewGroup parentView = (ViewGroup)container.getParent();
				parentView.removeView(container);

				if (closedHandler != null) {
					closedHandler.onCompleted();
				}
			});

			if (AndroidDebugConstants.ShowDebugUI) {
				DebugOverlay.deleteGroup(DebugOverlayGroup);
			}
		} 
	}
	
	/**
	 * Empty hook, called once per show before layout.
	 */
	protected void prepareToShow() {
		
	}

	/**
	 * Resets the contents to WRAP_CONTENT and lays out again. Needed because a layout pass can
	 * write fixed pixel sizes into the contents' params, and later passes then skip the contents
	 * size step. Call it after the contents change while shown.
	 */
	public void resizeForContents() {
		LayoutParams params = dialogContentsView.getLayoutParams();
		
		if (params != null) {
			params.width = LayoutParams.WRAP_CONTENT;
			params.height = LayoutParams.WRAP_CONTENT;
			
			dialogContentsView.setLayoutParams(params);
		}
		
		setDialogFrameLayoutParams();
	}

	/**
	 * All values are in dp until they are converted to px for the params. Example with an
	 * unobstructed 400x300 window, padding 16 by 12 and min margin 8: the max frame is 384x284 and
	 * the max contents 352x260. Contents measured at 200x100 give a 232x124 frame at left 84 and
	 * top 88, which the clamps leave alone.
	 */
	private void setDialogFrameLayoutParams() {
		// This algo places the dialog close to the center, resizing it if necessary

		SizeF windowSizeDp = new SizeF(appWindow.getWidthDp(), appWindow.getHeightDp());

		// The full safe-area rect sets the starting center even when a subclass returns a smaller
		// permissible rect; the clamps below then pull the frame into that smaller rect.
		RectF fullRect = safeArea.createInsetRectDp(appWindow.getWidthDp(), appWindow.getHeightDp());
		
		RectF permissibleRect = getPermissableDisplayRect(windowSizeDp);
		
		float marginX = Resources.dimenDp(R.dimen.modal_dialog_padding_x);
		float marginY = Resources.dimenDp(R.dimen.modal_dialog_padding_y);
	
		float minMargin = Resources.dimenDp(R.dimen.modal_dialog_min_margin);

		// On a very small permissible rect these sizes can go negative; measureContentsView raises
		// its limits to zero.
		SizeF maxFrameSize = new SizeF(permissibleRect.width() - 2 * minMargin, permissibleRect.height() - 2 * minMargin);
		
		SizeF maxSize = new SizeF(maxFrameSize.getWidth() - 2 * marginX, maxFrameSize.getHeight() - 2 * marginY);
							
		// Measured in px against the max contents size, so contents can only come back at that
		// size or smaller.
		Size contentsMeasuredSize = measureContentsView(dialogContentsView, (int)AndroidUtils.dpToPx(maxSize.getWidth()), (int)AndroidUtils.dpToPx(maxSize.getHeight()));
		
		float contentsWidthDp = AndroidUtils.pxToDp(contentsMeasuredSize.getWidth());
		float contentsHeightDp = AndroidUtils.pxToDp(contentsMeasuredSize.getHeight());

		float frameWidth = contentsWidthDp + 2 * marginX;
		float frameHeight = contentsHeightDp + 2 * marginY;

		// Caps the frame so it fits inside the permissible rect less the min margin on both sides.
		if (frameWidth > maxFrameSize.getWidth()) {
			frameWidth = maxFrameSize.getWidth();
		}
		
		if (frameHeight > maxFrameSize.getHeight()) {
			frameHeight = maxFrameSize.getHeight();
		}

		float frameLeft = safeArea.getLeftInsetDp() + (fullRect.width() - frameWidth) / 2.0f;
		float frameTop = safeArea.getTopInsetDp() + (fullRect.height() - frameHeight) / 2.0f;
		
		if (verticallyCenterInPermissableRect) {
			frameTop = permissibleRect.centerY() - frameHeight / 2.0f;
		}
		
		// We shift the frame to attempt to keep it onscreen.
		if (frameLeft < permissibleRect.left + minMargin) {
			frameLeft = permissibleRect.left + minMargin;
		} else if (frameLeft + frameWidth > permissibleRect.right - minMargin) {
			frameLeft = permissibleRect.right - frameWidth - minMargin;
		}
		
		// Because the frame size was already capped to fit, moving the one edge that overflows is
		// enough to bring the whole frame inside the rect; the left and top checks win when both
		// edges would fail.
		if (frameTop < permissibleRect.top + minMargin) {
			frameTop = permissibleRect.top + minMargin;
		} else if (frameTop + frameHeight > permissibleRect.bottom - minMargin) {
			frameTop = permissibleRect.bottom - frameHeight - minMargin;
		}
		
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)dialogFrame.getLayoutParams();

		// Sizes round up and offsets truncate when converted to px.
		lp.width = (int)Math.ceil(AndroidUtils.dpToPx(frameWidth));
		lp.height = (int)Math.ceil(AndroidUtils.dpToPx(frameHeight));
		
		// The frame's position is set through its start and top margins.
		lp.setMarginStart((int)AndroidUtils.dpToPx(frameLeft));
		lp.topMargin = (int)AndroidUtils.dpToPx(frameTop);

		dialogFrame.setLayoutParams(lp);
		
		// And we apply the size constraints to the FrameLayout's child contentsView
		FrameLayout.LayoutParams contentsLayoutParams = (FrameLayout.LayoutParams)dialogContentsView.getLayoutParams();
		
		// A width of zero or less means the size is not fixed (WRAP_CONTENT, or zero). A positive
		// width, including one written by an earlier pass, is kept as it is, and so is the height.
		if (contentsLayoutParams.width <= 0) {
			// Without a fixed width, constrain the contents to the measured size within the frame
			int contentsMaxWidth = (int)Math.ceil(AndroidUtils.dpToPx(frameWidth - 2 * marginX));
			int contentsMaxHeight = (int)Math.ceil(AndroidUtils.dpToPx(frameHeight - 2 * marginY));
		   
			// Never larger than the measured size, and never larger than the frame less its
			// padding, so contents that were too big get the clamped frame's inner size.
			contentsLayoutParams.width = Math.min(contentsMeasuredSize.getWidth(), contentsMaxWidth);
			contentsLayoutParams.height = Math.min(contentsMeasuredSize.getHeight(), contentsMaxHeight);			
		}

		dialogFrame.updateViewLayout(dialogContentsView, contentsLayoutParams);
		
 		// Debug builds outline the permissible rect and draw an X across the frame.
 		if (AndroidDebugConstants.ShowDebugUI) {
			DebugOverlay.rect(DebugOverlayGroup, permissibleRect, Color.YELLOW);

			// Draw an X
			DebugOverlay.line(DebugOverlayGroup, 
					   new PointF(frameLeft, frameTop),
					   new PointF(frameLeft + frameWidth, frameTop + frameHeight), 
					   Color.WHITE);

			DebugOverlay.line(DebugOverlayGroup, 
					   new PointF(frameLeft, frameTop + frameHeight),
					   new PointF(frameLeft + frameWidth, frameTop),
					   Color.WHITE);
		}
	}
	
	/**
	 * Measures the contents with AT_MOST limits in px and returns the measured size. MATCH_PARENT
	 * is turned into WRAP_CONTENT first, because under AT_MOST it would simply fill the limit. The
	 * layout call gives the view a size before it is attached.
	 */
	private Size measureContentsView(View contentsView, int maxContentsWidth, int maxContentsHeight) {

		LayoutParams layoutParams = contentsView.getLayoutParams();
		
		if (layoutParams == null) {
			layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			contentsView.setLayoutParams(layoutParams);
		}
		
		if (layoutParams.width == LayoutParams.MATCH_PARENT) {
			layoutParams.width = LayoutParams.WRAP_CONTENT;
		}
		
		if (layoutParams.height == LayoutParams.MATCH_PARENT) {
			layoutParams.height = LayoutParams.WRAP_CONTENT;
		}

		contentsView.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0,maxContentsWidth), View.MeasureSpec.AT_MOST), 
							 View.MeasureSpec.makeMeasureSpec(Math.max(0, maxContentsHeight), View.MeasureSpec.AT_MOST));

		int contentsMaxWidth = contentsView.getMeasuredWidth();
		int contentsMaxHeight = contentsView.getMeasuredHeight();
		
		contentsView.layout(0, 0, contentsMaxWidth, contentsMaxHeight);

		return new Size(contentsMaxWidth, contentsMaxHeight);
	}

	public boolean isEnabled() {
		return container.isEnabled();
	}

	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Called once at the end of each hide's fade-out, after the container is removed.
	 */
	public void setClosedHandler(CompletionHandler closedHandler) {
		this.closedHandler = closedHandler;
	}

	public void setAppWindow(AppWindow appWindow) {
		this.appWindow = appWindow;
	}

	public void setSafeArea(SafeArea safeArea) {
		this.safeArea = safeArea;
	}
}
