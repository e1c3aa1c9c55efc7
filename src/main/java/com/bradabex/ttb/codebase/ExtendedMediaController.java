/*
 * Extends the platform MediaController so audio playback keeps its controls on screen, with
 * forceHide as the way to close them. It uses reflection on the base class's private "mWindow" and
 * "mRoot" fields to read or clear its window and to add a "Done" button. Each reflective method
 * catches any failure and only prints it, so callers get null or no change.
 */
package com.bradabex.ttb.codebase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;

import java.lang.reflect.Field;

public class ExtendedMediaController extends MediaController {

    protected Context context;
    private String type;
    protected BaseScreenFragment fragment;

    public ExtendedMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }


    public ExtendedMediaController(Context context) {
        super(context);

        this.context = context;
    }

    public ExtendedMediaController(Context context, BaseScreenFragment fragment) {
        super(context);

        this.fragment = fragment;
        this.context = context;
    }

    public Window getControllerWindow() {

        try {
            Field field = MediaController.class.getDeclaredField("mWindow");
            field.setAccessible(true);
            // Returns null if the field is missing or inaccessible.
            return (Window) field.get(this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Window clearWindow() {
        try {
            Field field = MediaController.class.getDeclaredField("mWindow");
            field.setAccessible(true);

            // Clears the base class's window reference. The method returns null whether or not
            // this succeeds.
            field.set(this,null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setType(String type){
        this.type = type;
    }

    // Audio playback keeps the controls visible
    @Override
    public void hide() {
        // setType must be called before hide runs. A timeout of 0 shows the controls until they
        // are hidden explicitly.
        if(type.equalsIgnoreCase("audio")){
            super.show(0);
        } else {
            super.hide();
        }
    }

    public void forceHide(){
        // Calls the base hide directly, bypassing the audio check in hide.
        super.hide();
    }

    protected void addDoneButton(){

        try {
            Field f = MediaController.class.getDeclaredField("mRoot");
            f.setAccessible(true);
            // The cast assumes the base class's root view is a LinearLayout. Anything else throws,
            // and the exception is only printed.
            LinearLayout root = (LinearLayout) f.get(this);

            Button done = new Button(context);
            done.setText("Done");
            root.addView(done);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

}
