/*
 * Shows a swipeable image carousel in a ViewPager that moves on by itself every SLIDE_DURATION ms.
 * setImages must be called after the layout holding carouselContent and the three indicator views
 * has been inflated; it builds the pager, styles the arrow and link indicators from the
 * carouselSettings config, and starts the timer. Each item is either a String naming a drawable or
 * an http URL, or a Map with "image" and an optional "link". Page events drive the arrows: they
 * slide in when a page is selected and slide out while the user drags, and the timer is cancelled
 * on a drag and restarted when a page settles.
 */
package com.bradabex.ttb.codebase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bradabex.ttb.R;
import com.bradabex.ttb.codebase.util.AsyncImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CarouselView extends RelativeLayout {
	/**
	 * Set in setImages; the timer, the page listener and updateUrlIndicator all read it, so none
	 * of them may run before that call.
	 */
	protected ViewPager carouselContent;
	protected ArrayList<?> items;
	protected BaseScreenFragment parentFragment;

	public CarouselView(Context context) {
		super(context);
	}


	public CarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	/**
	 * Delay in milliseconds between automatic slide changes.
	 */
	protected final long SLIDE_DURATION = 4000;
	/**
	 * Does not repost itself; the next advance is scheduled when onPageSelected calls startSlides.
	 * With one item, moving to slide 0 selects no new page, so the cycle stops there.
	 */
	protected Runnable gotoNextSlide = new Runnable(){
		public void run() {
			int currentSlide = carouselContent.getCurrentItem();
			// Wraps to slide 0 from the last item; otherwise moves forward by one.
			if (currentSlide >= items.size() - 1) {
				carouselContent.setCurrentItem(0, true);
			} else {
				carouselContent.setCurrentItem(currentSlide + 1, true);
			}
		}
	};
	public void setImages(ArrayList<?> items, BaseScreenFragment parent) {
		this.items = items;
		this.parentFragment = parent;
		this.carouselContent = (ViewPager) this.findViewById(R.id.carouselContent);
		PagerAdapter adapter = new CarouselAdapter();
		this.carouselContent.setAdapter(adapter);
		TextView left_indicator = (TextView) CarouselView.this.findViewById(R.id.carousel_left);
		TextView right_indicator = (TextView) CarouselView.this.findViewById(R.id.carousel_right);
		TextView url_ind = (TextView) CarouselView.this.findViewById(R.id.url_indicator);

		
		String prevUnicodes = AppConfig.getInstance().getString("carouselSettings.prevImage");
		String nextUnicodes = AppConfig.getInstance().getString("carouselSettings.nextImage");
		String urlUnicodes = AppConfig.getInstance().getString("carouselSettings.urlImage");
		// The config strings are HTML; Html.fromHtml turns their entities into the glyphs that are
		// drawn with the FontAwesome typeface.
		String prevImage = Html.fromHtml(prevUnicodes).toString();
		String nextImage = Html.fromHtml(nextUnicodes).toString();
		String urlImage = Html.fromHtml(urlUnicodes).toString();
		Typeface fa = FontMap.getInstance().getTypeface(getContext(), "FontAwesome.otf");
		
		left_indicator.setText(prevImage);
		left_indicator.setTypeface(fa);
		right_indicator.setText(nextImage);
		right_indicator.setTypeface(fa);
		url_ind.setText(urlImage);
		url_ind.setTypeface(fa);
		
		// The first slide is showing, so there is no previous arrow; the next arrow is hidden only
		// when there is at most one item.
		left_indicator.setVisibility(View.INVISIBLE);
		if (items.size() <= 1)
			right_indicator.setVisibility(View.INVISIBLE);
		
		String indicatorColor = AppConfig.getInstance().getString("carouselSettings.indicatorColor");
		// Applied only when the setting is present, and the same color goes to all three
		// indicators.
		if(indicatorColor != null){
			left_indicator.setTextColor(Color.parseColor(indicatorColor));
			right_indicator.setTextColor(Color.parseColor(indicatorColor));
			url_ind.setTextColor(Color.parseColor(indicatorColor));
		}
		
		// Captured as finals for the anonymous listener; itemsSize is fixed at the time of this
		// call.
		final int itemsSize = items.size();
		final ViewPager finalCarouselContent = this.carouselContent;
		this.carouselContent.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			public void onPageSelected(int position) {
				TextView left_indicator = (TextView) CarouselView.this.findViewById(R.id.carousel_left);
				TextView right_indicator = (TextView) CarouselView.this.findViewById(R.id.carousel_right);
				boolean prev, next;
				// The previous arrow shows on any page after 0 and the next arrow on any page
				// before the last; for example, with 3 items, page 2 shows only the previous
				// arrow.
				if (position > 0)
					prev = true;
				else
					prev = false;
				if (position < itemsSize - 1)
					next = true;
				else
					next = false;
				// A kept (fill-after) animation would draw a hidden arrow, so it is cleared first.
				left_indicator.clearAnimation();
				right_indicator.clearAnimation();
				left_indicator.setVisibility(prev ? View.VISIBLE : View.INVISIBLE);
				right_indicator.setVisibility(next ? View.VISIBLE : View.INVISIBLE);
				
				if (prev) {
					Animation a = new Animation() {
						// The width is read once, when the animation object is built.
						int width = left_indicator.getWidth();
						protected void applyTransformation(float interpolatedTime, Transformation t) {
					        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) left_indicator.getLayoutParams();
					        // The margin runs from -width at time 0 to 0 at time 1, so the arrow
					        // slides in from beyond the left edge over 200 ms; for a width of 40
					        // the midpoint margin is -20.
					        layoutParams.leftMargin = (int)(interpolatedTime * width) - width;
					        left_indicator.setLayoutParams(layoutParams);
						}
					};
					a.setAnimationListener(new Animation.AnimationListener() {
						
						public void onAnimationStart(Animation animation) {
							
						}
						
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						public void onAnimationEnd(Animation animation) {
					        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) left_indicator.getLayoutParams();
					        // Sets the final margin to 0 so that the arrow rests in place once the
					        // animation ends.
					        layoutParams.leftMargin = 0;
					        left_indicator.setLayoutParams(layoutParams);
						}
					});
					a.setFillAfter(true);
					a.setDuration(200); // in ms
					left_indicator.startAnimation(a);
				}
				if (next) {
					Animation a = new Animation() {
						int width = right_indicator.getWidth();
						protected void applyTransformation(float interpolatedTime, Transformation t) {
					        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) right_indicator.getLayoutParams();
					        // Mirrors the left arrow on the right edge, sliding in from -width to
					        // 0.
					        layoutParams.rightMargin = (int)(interpolatedTime * width) - width;
					        right_indicator.setLayoutParams(layoutParams);
						}
					};
					a.setAnimationListener(new Animation.AnimationListener() {
						
						public void onAnimationStart(Animation animation) {
							
						}
						
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						public void onAnimationEnd(Animation animation) {
					        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) right_indicator.getLayoutParams();
					        layoutParams.rightMargin = 0;
					        right_indicator.setLayoutParams(layoutParams);
						}
					});
				
					a.setFillAfter(true);
					a.setDuration(200); // in ms
					right_indicator.startAnimation(a);
				}
				CarouselView.this.updateUrlIndicator();
				// Restarts the timer so that each newly selected page stays up for a full
				// SLIDE_DURATION.
				CarouselView.this.startSlides();
			}
			
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					// A user drag cancels the pending advance so that the pager does not jump in
					// the middle of a swipe.
					CarouselView.this.removeCallbacks(CarouselView.this.gotoNextSlide);
					TextView left_indicator = (TextView) CarouselView.this.findViewById(R.id.carousel_left);
					TextView right_indicator = (TextView) CarouselView.this.findViewById(R.id.carousel_right);
					boolean prev, next;
					if (finalCarouselContent.getCurrentItem() > 0)
						prev = true;
					else
						prev = false;
					if (finalCarouselContent.getCurrentItem() < itemsSize - 1)
						next = true;
					else
						next = false;
					
					if (prev) {
						Animation a = new Animation() {
							int width = left_indicator.getWidth();
							protected void applyTransformation(float interpolatedTime, Transformation t) {
						        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) left_indicator.getLayoutParams();
						        // The reverse of the slide-in: the margin goes from 0 to -width
						        // over 10 ms, moving the arrow out of view during the drag.
						        layoutParams.leftMargin = -(int)(interpolatedTime * width);
						        left_indicator.setLayoutParams(layoutParams);
							}
						};
						a.setAnimationListener(new Animation.AnimationListener() {
							int width = left_indicator.getWidth();
							
							public void onAnimationStart(Animation animation) {
								
							}
							
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							public void onAnimationEnd(Animation animation) {
						        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) left_indicator.getLayoutParams();
						        // Leaves the arrow at -width, which is where the next slide-in
						        // starts.
						        layoutParams.leftMargin = -width;
						        left_indicator.setLayoutParams(layoutParams);
							}
						});
						a.setFillAfter(true);
						a.setDuration(10); // in ms
						left_indicator.startAnimation(a);
					}
					if (next) {
						Animation a = new Animation() {
							int width = right_indicator.getWidth();
							protected void applyTransformation(float interpolatedTime, Transformation t) {
						        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) right_indicator.getLayoutParams();
						        layoutParams.rightMargin = -(int)(interpolatedTime * width);
						        right_indicator.setLayoutParams(layoutParams);
							}
						};
						a.setAnimationListener(new Animation.AnimationListener() {
							int width = right_indicator.getWidth();
							
							public void onAnimationStart(Animation animation) {
								
							}
							
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							public void onAnimationEnd(Animation animation) {
						        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) right_indicator.getLayoutParams();
						        layoutParams.rightMargin = -width;
						        right_indicator.setLayoutParams(layoutParams);
							}
						});
					
						a.setFillAfter(true);
						a.setDuration(10); // in ms
						right_indicator.startAnimation(a);
					}
				} else if(state == ViewPager.SCROLL_STATE_IDLE) {
					// When the pager settles, the timer restarts and the link indicator is
					// refreshed for the page now shown.
					CarouselView.this.startSlides();
					CarouselView.this.updateUrlIndicator();
				}
			}
		});
		adapter.notifyDataSetChanged();
		this.startSlides();
		this.updateUrlIndicator();
	}
	
	protected void startSlides(){
		// Removing first keeps at most one pending advance, so repeated calls only push the next
		// change back to a full SLIDE_DURATION.
		CarouselView.this.removeCallbacks(CarouselView.this.gotoNextSlide);
		CarouselView.this.postDelayed(CarouselView.this.gotoNextSlide, SLIDE_DURATION);

	}
	
	protected void updateUrlIndicator(){
		TextView url_indicator = (TextView) CarouselView.this.findViewById(R.id.url_indicator);
		// Uses the pager's current index, so items must still match the list the adapter was built
		// from.
		Object current = this.items.get(this.carouselContent.getCurrentItem());
		// plain image names carry no link
		Map<?, ?> slide = current instanceof Map ? (Map<?, ?>) current : null;
		// Visible only for a Map slide whose link is not null and whose text is not empty.
		if(slide != null && slide.get("link") != null && !slide.get("link").toString().isEmpty())
			url_indicator.setVisibility(View.VISIBLE);
		else
			url_indicator.setVisibility(View.INVISIBLE);

	}
	
	/**
	 * Builds one ImageView per item on demand; the ViewPager adds and removes these as pages come
	 * into range.
	 */
	private class CarouselAdapter extends PagerAdapter {
			public int getCount() {
				if (items != null)
					return items.size();
				return 0;
			}

			public Object instantiateItem(ViewGroup container, int position) {
		        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		        Display display = wm.getDefaultDisplay();
		        final int screenWidth = display.getWidth();
				Object item = items.get(position);
				ImageView imageView = new ImageView(getContext());
			    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				String carouselImage = null;
				String carouselLink = null;
				if (item instanceof Map) {
					Map<?, ?> carouselObj = (Map<?, ?>)item;
					Object image = carouselObj.get("image");
					Object link = carouselObj.get("link");
					carouselImage = image != null ? image.toString() : null;
					carouselLink = link != null ? link.toString() : null;
				} else {
					// An item that is not a Map is cast straight to String.
					carouselImage = (String)item;
				}
				if (carouselImage != null) {
				    // Anything not starting with "http" is treated as a drawable resource name;
				    // otherwise the image is loaded over the network.
				    if (!carouselImage.startsWith("http")) {
						imageView.setImageDrawable(ResourceMap.getInstance().getDrawableByName(CarouselView.this.getContext(), carouselImage));
					} else {
						AsyncImage.drawImageView(imageView, carouselImage, new AsyncImage.ImageLoadInterface() {
							
							public void onLoadingStarted(String url, View v) {
								
							}
							
							public void onLoadingFailed(String url, View v) {
								
							}
							
							public void onLoadingComplete(String url, View v, Bitmap b) {
								int originalWidth = b.getWidth();
								// Resizes the whole carousel so that the loaded image keeps its
								// aspect ratio at full screen width: an 800×400 bitmap on a
								// 1080-pixel screen gives a factor of 1.35 and a height of 540.
								float factor = (float)screenWidth / (float)originalWidth;
								float newHeight = b.getHeight() * factor;
								ViewGroup.LayoutParams lp = CarouselView.this.getLayoutParams();
								lp.height = (int)newHeight;
								CarouselView.this.setLayoutParams(lp);
							}
							
							public void onLoadingCancelled(String url, View v) {
								
							}
						});
					}
				}
				
				// Only slides with a non-empty link get a click handler, which pushes a "weblink"
				// screen with the link as its "url" option.
				if (carouselLink != null && !carouselLink.isEmpty()) {
					final String finalLink = carouselLink;
					imageView.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							Map<String, Object> options = new HashMap<String, Object>();
							options.put("url", finalLink);
							BaseScreenFragment fragment = BaseScreenFragment.instantiate(getContext(), null, "weblink", options);
							parentFragment.addFragmentToStack(fragment);
						}
					});
				}
				
		 	    carouselContent.addView(imageView);
			    return imageView;  
			}

			public void destroyItem(ViewGroup container, int position, Object object) { 
			    // isViewFromObject works because instantiateItem returns the same ImageView as the
			    // page key, so that view is what gets removed here.
			    container.removeView((View)object);
			}

			public boolean isViewFromObject(View view, Object object) { 
			    return view == ((View) object); 
			} 
				 
			public Parcelable saveState() {
			 	// No pager state is saved.
			 	return null;
			}

			
		}
}
