package com.ixdaria.android.input;

/**
 * Down/Move/Up are raw touches; the others come from GestureDetector (SwipeUp/SwipeDown are
 * near-vertical flings).
 */
public enum TouchEventType {
    None,
    Down,
    Move,
    Up,
    SingleTapConfirmed,
    DoubleTap,
    ShowPress,
    SingleTapUp,
    Scroll,
    LongPress,
    Fling,
    SwipeUp,
    SwipeDown
}
