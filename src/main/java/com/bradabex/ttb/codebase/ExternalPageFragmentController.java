/*
 * Provides a screen with no content of its own: onCreateView returns null, so no view is inflated.
 */
package com.bradabex.ttb.codebase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ExternalPageFragmentController extends BaseScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return null;
    }

}
