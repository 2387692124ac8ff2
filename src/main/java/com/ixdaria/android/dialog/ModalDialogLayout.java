/*
 * Full-size container for modal dialogs that, while disabled, intercepts every touch gesture
 * before its children get it, so a disabled dialog's contents cannot be used.
 */
package com.ixdaria.android.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class ModalDialogLayout extends FrameLayout {

	public ModalDialogLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ModalDialogLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ModalDialogLayout(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !isEnabled();
	}
}
