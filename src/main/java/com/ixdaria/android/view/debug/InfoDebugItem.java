package com.ixdaria.android.view.debug;

/**
 * Static informational content. Unlike the other items, this has no semantics beyond display,
 * which is why it declares no methods of its own.
 */
public interface InfoDebugItem extends DebugItem {
}
