package br.com.obnera.app.utils;

import android.view.View;

public class ViewIdGenerator {

    /**
     * An id for a view built in code that clashes with no other view id, including aapt's.
     */
    public static int generateViewId() {
        return View.generateViewId();
    }
}
