/*
 * A list row with an indicator text view and a progress bar; displayProgressBar and
 * hideProgressBar swap which of the two is visible. The inflated layout must contain both ids, or
 * these methods throw NullPointerException.
 */
package com.bradabex.ttb.codebase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradabex.ttb.R;

public class ListViewRow extends RelativeLayout {
    public ListViewRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicatorText(String indicatorText){
        TextView indicator = (TextView)findViewById(R.id.indicator);
        indicator.setText(indicatorText);
    }

    public void displayProgressBar(){
        View progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(VISIBLE);

        View indicator = findViewById(R.id.indicator);
        indicator.setVisibility(GONE);
    }

    public void hideProgressBar(){
        View progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(GONE);

        View indicator = findViewById(R.id.indicator);
        indicator.setVisibility(VISIBLE);
    }
}
