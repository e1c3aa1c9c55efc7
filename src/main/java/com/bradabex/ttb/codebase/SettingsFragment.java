/*
 * Inflates the shared settings layout, then sets up the base fragment's header and settings
 * button; this fragment loads no language list.
 */
package com.bradabex.ttb.codebase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradabex.ttb.R;

public class SettingsFragment extends BaseScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.settings_view, container, false);

        setupHeader(view);

        addSettingsButton();

        return view;
    }

}
