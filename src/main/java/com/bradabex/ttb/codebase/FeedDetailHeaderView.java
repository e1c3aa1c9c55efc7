/*
 * Fills a feed screen's header from two maps: the header config names the fields and colors, and
 * the feed config's prevData map holds the values. setContent shows the image at imageField, shows
 * the description as plain text, and applies the optional colors through Color.parseColor.
 */
package com.bradabex.ttb.codebase;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradabex.ttb.R;
import com.bradabex.ttb.codebase.util.AsyncImage;

import java.util.Map;

public class FeedDetailHeaderView extends RelativeLayout {
    protected int maxLines;

    public FeedDetailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedDetailHeaderView(Context context) {
        super(context);
    }


    public void setContent(Map<String, Object> viewConfig, Map<String, Object> rowConfig){
        if(viewConfig.containsKey("backgroundColor")){
            this.setBackgroundColor(Color.parseColor((String)viewConfig.get("backgroundColor")));
        }

        // rowConfig must contain prevData. The image and the description are looked up in it by
        // the field names the header config gives.
        Map<String, Object> data = (Map)rowConfig.get("prevData");
        ImageView imageView = (ImageView)this.findViewById(R.id.imageView);
        String imageSource = (String)data.get(viewConfig.get("imageField"));
        if(imageView != null && imageSource != null){
            AsyncImage.drawImageView(imageView, imageSource, null);
        }

        String descriptionField = (String)viewConfig.get("descriptionField");
        TextView descriptionText = (TextView)this.findViewById(R.id.textView);
        // Cleared first so that a missing description leaves the view empty. The HTML is parsed
        // and then flattened to plain text by toString.
        descriptionText.setText("");

        if(data.containsKey(descriptionField)){
            descriptionText.setText(Html.fromHtml((String)data.get(descriptionField)).toString());
        }

        if(viewConfig.containsKey("textColor")){
            descriptionText.setTextColor(Color.parseColor((String)viewConfig.get("textColor")));
        }
    }

    protected void makeExpandable(){

    }
}
