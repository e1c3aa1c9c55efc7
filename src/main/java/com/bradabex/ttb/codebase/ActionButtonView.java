/*
 * Wraps an action button layout, filling child views found by id with an icon glyph, a label,
 * progress text and a click handler, and styling them from the shared configuration.
 */
package com.bradabex.ttb.codebase;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradabex.ttb.R;

public class ActionButtonView extends RelativeLayout {


	public ActionButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionButtonView(Context context) {
		super(context);
	}

	/**
	 * A null icon hides the view with INVISIBLE, which keeps its space in the layout; otherwise
	 * the text is parsed as HTML, so entity codes render as FontAwesome glyphs.
	 */
	public void setIcon(String icon) {
		TextView iconView = (TextView)findViewById(R.id.actionButtonIcon);
		if (icon != null) {
			iconView.setVisibility(View.VISIBLE);
			iconView.setTypeface(FontMap.getInstance().getTypeface(getContext(),"FontAwesome.otf"));
			iconView.setText(Html.fromHtml(icon));
			iconView.setTextColor(Color.parseColor(AppConfig.getInstance().getString("app.actionDetailButton.iconColor")));
		} else {
			iconView.setVisibility(View.INVISIBLE);
		}
	}

	public void setLabel(String label) {
		TextView labelView = (TextView)findViewById(R.id.actionButtonLabel);
		if (label != null) {
			labelView.setVisibility(View.VISIBLE);
			labelView.setText(label);
			// Uses the language's configured font if there is one, else keeps the view's current
			// typeface.
			labelView.setTypeface(AppConfig.getInstance().getCurrentFont(labelView.getTypeface()));
			labelView.setTextColor(Color.parseColor(AppConfig.getInstance().getString("app.actionDetailButton.labelColor")));
		} else {
			labelView.setVisibility(View.INVISIBLE);
		}
	}

	protected TextView percView;
	protected ProgressBar progressBar;
	/**
	 * Must run before setProgress, because this is where the percentage and progress views are
	 * looked up and stored; GONE hides them without reserving space.
	 */
	public void resetProgress() {
		percView = (TextView)findViewById(R.id.actionButtonPerc);
		percView.setVisibility(View.GONE);
		progressBar = (ProgressBar)findViewById(R.id.actionButtonProgress);
		progressBar.setVisibility(View.GONE);

	}

	public void setProgress(final Integer perc) {
		percView.setVisibility(View.VISIBLE);
		// For perc 42 this shows "42 %"; a null perc shows "null %".
		percView.setText(perc+" %");
		progressBar.setVisibility(View.VISIBLE);
	}

	public void setButtonClick(final OnClickListener listener) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.imageButton);
		// The null check lets layouts without this button accept the call and do nothing.
		if (imageButton != null) {
			imageButton.setOnClickListener(listener);
		}
	}
}
