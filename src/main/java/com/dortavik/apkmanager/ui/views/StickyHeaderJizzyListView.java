/*
 * Extends the sticky-header list view with pass-through constructors only, so it behaves as
 * StickyListHeadersListView and can be used by name in XML layouts.
 */
package com.dortavik.apkmanager.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class StickyHeaderJizzyListView extends StickyListHeadersListView {

    public StickyHeaderJizzyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StickyHeaderJizzyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyHeaderJizzyListView(Context context) {
        super(context);
    }

}
