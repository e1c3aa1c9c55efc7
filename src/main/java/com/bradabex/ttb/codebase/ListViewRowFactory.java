/*
 * Builds one list row for a feed item, taking its layout and styling from a configured cell style.
 * The section's tableCellStyle name selects a style map from AppConfig, and that map's view name
 * plus the text direction picks the layout resource. The view name then decides which labels get
 * text, font and optional colour, and whether an image is loaded from the item. Finally, any
 * indicator text view gets the FontAwesome face and either the style's indicator markup or a fixed
 * default.
 */
package com.bradabex.ttb.codebase;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradabex.ttb.R;
import com.bradabex.ttb.codebase.util.AsyncImage;
import com.bradabex.ttb.codebase.util.FeedFieldUtils;
import com.bradabex.ttb.codebase.util.MapUtil;

import java.util.Map;

public class ListViewRowFactory {
	@SuppressWarnings("unchecked")
	public static ListViewRow createRowView(Context context, Map<String, Object> feedSection, Map<String, Object> item, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//inflate layout
		String tableCellStyle = (String) feedSection.get("tableCellStyle");
		// The config path is the prefix plus the section's style name, so a style named basic is
		// read from tableCellStyles.basic.
		Map<String, Object> tableCellStyles = (Map<String, Object>)AppConfig.getInstance().getObject("tableCellStyles." + tableCellStyle);
		// With no style map the view stays empty, so the layout name has nothing between list_ and
		// the direction suffix, and none of the branches below match.
		String view = "";
		if (tableCellStyles != null) { 
			view = (String) tableCellStyles.get("view");
		}
		// For a withIcon view, for example, the resource name is list_withIcon followed by
		// whatever getTextDirection returns. Passing false lets the parent supply layout params
		// without attaching the row, so the caller decides where it goes.
		ListViewRow layout = (ListViewRow)inflater.inflate(ResourceMap.getInstance().getLayoutId(context, "list_" + view + AppConfig.getInstance().getTextDirection()), parent, false);
		//add text
		if (view.equalsIgnoreCase("withIcon")) {
			TextView label = (TextView)layout.findViewById(R.id.label);
			// The item's title is resolved through the section's cellTitleField setting; each
			// branch repeats this so every layout shares the same title handling.
			String labelStr = FeedFieldUtils.getLabelForItem (item, feedSection, "cellTitleField");
			label.setText(labelStr);
			label.setTypeface(AppConfig.getInstance().getCurrentFont(label.getTypeface()));
			// The colour is set only when the style defines it, so otherwise the layout's own
			// colour stays. Color.parseColor throws IllegalArgumentException on a string it cannot
			// read.
			if (tableCellStyles.containsKey("titleColor")) {
				label.setTextColor(Color.parseColor((String)tableCellStyles.get("titleColor")));
			}
			TextView sublabel = (TextView)layout.findViewById(R.id.sublabel);
			String sublabelStr = FeedFieldUtils.getLabelForItem (item, feedSection, "cellSubTitleField");
			sublabel.setText(sublabelStr);
			sublabel.setTypeface(AppConfig.getInstance().getCurrentFont(sublabel.getTypeface()));
			if (tableCellStyles.containsKey("subtitleColor")) {
				sublabel.setTextColor(Color.parseColor((String)tableCellStyles.get("subtitleColor")));
			}
			//image
			ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);
			// cellImageField holds a path into the item map; the URL found there is handed to
			// AsyncImage with no fallback image.
			String imgUrl = MapUtil.getStringByPath(item, (String) feedSection.get("cellImageField"));
			AsyncImage.drawImageView(imageView, imgUrl, null);
		}
		else if (view.equalsIgnoreCase("withoutIcon")) {
			TextView label = (TextView)layout.findViewById(R.id.label);
			String labelStr = FeedFieldUtils.getLabelForItem (item, feedSection, "cellTitleField");
			label.setText(labelStr);
			label.setTypeface(AppConfig.getInstance().getCurrentFont(label.getTypeface()));
			if (tableCellStyles.containsKey("titleColor")) {
				label.setTextColor(Color.parseColor((String)tableCellStyles.get("titleColor")));
			}
		}
		else if (view.equalsIgnoreCase("centeredText")) {
			TextView label = (TextView)layout.findViewById(R.id.label);
			String labelStr = FeedFieldUtils.getLabelForItem (item, feedSection, "cellTitleField");
			label.setText(labelStr);
			label.setTypeface(AppConfig.getInstance().getCurrentFont(label.getTypeface()));
			if (tableCellStyles.containsKey("titleColor")) {
				label.setTextColor(Color.parseColor((String)tableCellStyles.get("titleColor")));
			}
		}
		else if (view.equalsIgnoreCase("withoutIconSublabel")) {
			TextView label = (TextView)layout.findViewById(R.id.label);
			String labelStr = FeedFieldUtils.getLabelForItem (item, feedSection, "cellTitleField");
			label.setText(labelStr);
			label.setTypeface(AppConfig.getInstance().getCurrentFont(label.getTypeface()));
			if (tableCellStyles.containsKey("titleColor")) {
				label.setTextColor(Color.parseColor((String)tableCellStyles.get("titleColor")));
			}
			TextView sublabel = (TextView)layout.findViewById(R.id.sublabel);
			String sublabelStr = FeedFieldUtils.getLabelForItem (item, feedSection, "cellSubTitleField");
			sublabel.setText(sublabelStr);
			sublabel.setTypeface(AppConfig.getInstance().getCurrentFont(sublabel.getTypeface()));
			if (tableCellStyles.containsKey("subtitleColor")) {
				sublabel.setTextColor(Color.parseColor((String)tableCellStyles.get("subtitleColor")));
			}
		}
		else if (view.equalsIgnoreCase("twoColSublabels")) {
			TextView label = (TextView)layout.findViewById(R.id.label);
			String labelStr = FeedFieldUtils.getLabelForItem (item, feedSection, "cellTitleField");
			label.setText(labelStr);
			label.setTypeface(AppConfig.getInstance().getCurrentFont(label.getTypeface()));
			if (tableCellStyles.containsKey("titleColor")) {
				label.setTextColor(Color.parseColor((String)tableCellStyles.get("titleColor")));
			}
			TextView sublabel = (TextView)layout.findViewById(R.id.sublabel);
			String sublabelStr = FeedFieldUtils.getLabelForItem (item, feedSection, "cellSubTitleField");
			sublabel.setText(sublabelStr);
			sublabel.setTypeface(AppConfig.getInstance().getCurrentFont(sublabel.getTypeface()));
			// This branch reads the key subTitleColor with a capital T, so style maps for this
			// view must use that spelling to colour the sublabel.
			if (tableCellStyles.containsKey("subTitleColor")) {
				sublabel.setTextColor(Color.parseColor((String)tableCellStyles.get("subTitleColor")));
			}
		}
		//add indicator font
		TextView indicator = (TextView)layout.findViewById(R.id.indicator);
    	// Only layouts that contain an indicator view are touched; the null check lets layouts
    	// leave it out.
    	if (indicator != null) {
    		indicator.setTypeface(FontMap.getInstance().getTypeface(context, "FontAwesome.otf"));
    		// The style map is checked for null here because this part runs for every view,
    		// including ones with no style.
    		if (tableCellStyles != null && tableCellStyles.containsKey("indicator")) {
    			indicator.setText(Html.fromHtml((String) tableCellStyles.get("indicator")));
    		}
    		else {
    			// The default is an HTML entity, converted to plain text through toString, while a
    			// configured indicator keeps the Spanned returned by Html.fromHtml.
    			String indicatorText = "&#xf054;";
    			indicator.setText(Html.fromHtml(indicatorText).toString());
		    }
    	}
		return layout;
	}
}
