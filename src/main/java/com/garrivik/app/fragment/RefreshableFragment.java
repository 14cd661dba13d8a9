/*
 * Contract that the main screen's content fragments implement so that a host can ask them to
 * reload.
 */
package com.garrivik.app.fragment;

/**
 * A fragment in the main screen's content area that can reload its data, e.g. after a device was
 * added.
 */
public interface RefreshableFragment {

    void refresh();

    /**
     * Told when the fragment's work is done.
     */
    interface Callback {
        void onComplete();
    }
}
