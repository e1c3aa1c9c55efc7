/*
 * Carries what identifies and builds one screen: a tag, a class with its arguments, a name, two
 * config maps and a fragment reference.
 */
package com.bradabex.ttb.codebase;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.Map;

public class ScreenInfo {
    /**
     * Not final, unlike tag, clss and args, so it can be assigned after construction.
     */
    public Fragment fragment;
    public final String tag;
    public final Class<?> clss;
    public final Bundle args;
    public Map<String,Object> screenConfig;
    public Map<String,Object> extraConfig;
    public String screenName;

    public ScreenInfo(String tag, Class<?> clazz, Bundle args, String screenName, Map<String,Object> screenConfig, Map<String,Object> extraConfig) {
        this.tag = tag;
        this.clss = clazz;
        this.args = args;
        this.screenConfig = screenConfig;
        this.extraConfig = extraConfig;
        this.screenName = screenName;
    }

}
