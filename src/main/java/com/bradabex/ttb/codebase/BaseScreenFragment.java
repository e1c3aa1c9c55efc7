/*
 * Provides the shared base for the app's screen fragments. It builds a fragment by screen name
 * from AppConfig, holds its screen and extra config maps, and lays out a header with a title and
 * back, side-menu, settings or bookmark buttons. Navigation starts in navigateOnClick, which reads
 * an "onclick" config, builds the next fragment through instantiate and pushes it with
 * addFragmentToStack. popFragmentFromStack undoes a push, and unless a side menu is used, both
 * hand the tab activity the current ScreenInfo. Both config maps survive recreation as JSON
 * strings, and PDF links download in the background before opening through a FileProvider URI.
 */
package com.bradabex.ttb.codebase;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bradabex.ttb.R;
import com.bradabex.ttb.codebase.util.AsyncFileDownloader;
import com.bradabex.ttb.codebase.util.FeedFieldUtils;
import com.bradabex.ttb.codebase.util.MapUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screens are created by class name through Fragment.instantiate, so every subclass needs a public
 * constructor that takes no arguments.
 */
public class BaseScreenFragment extends Fragment {

    private static final String TAG = "BaseScreenFragment";

    /**
     * The screen that pushed this one. When it is set, setupHeader shows a back button instead of
     * the side-menu and settings buttons, and popFragmentFromStack makes it the current fragment
     * again.
     */
    protected BaseScreenFragment parentFragment;

    /**
     * Config of this screen as AppConfig returns it. Keys read here include "view", "headerStyle",
     * "showTabBar" and "bookmarkGroup".
     */
    protected Map<String, Object> screenConfig = new HashMap<>();

    /**
     * Per-instance options. It starts as the screen's "config" map and is overlaid with values
     * passed to instantiate, such as "url", "data", "prevData", "onclick", "headerTitle" and
     * "hideSettings".
     */
    protected Map<String, Object> extraConfig = new HashMap<>();

    protected String screenName;

    /**
     * Kept so that getScreenInfo can describe this screen with the arguments it was created with.
     */
    protected Bundle bundleArgs;

    /**
     * Used by the "title" and "mainnavtitle" header styles. It may be set before the view exists,
     * and setupHeader then shows it, unless extraConfig has a "headerTitle", which replaces it.
     */
    protected String headerTitle = null;

    protected Button leftButton, rightButton;

    protected View view;

    /**
     * Item saved when bookmarking, taken from extraConfig "data" or, failing that, "prevData".
     */
    protected Map<String,Object> bookmarkData = null;

    /**
     * Re-read from BookmarkManager each time the button is updated, so it follows the stored state
     * and not only local taps.
     */
    protected boolean isBookmarked = false;

    protected String bookmarkGroup;

    protected String bookmarkId;

    protected boolean allowSettingsButton = true;

    /**
     * Each flag is set after the first icon is applied, so swapping icons later does not change
     * the padding again.
     */
    protected boolean rightButtonSetup = false, leftButtonSetup = false;

    /**
     * Request code that onRequestPermissionsResult matches to resume showing the pending file.
     */
    protected int REQUEST_PERMISSION_READ_FILE = 1000;

    /**
     * Only one PDF download runs at a time. A new one starts only when this is null or reports
     * that it is ready.
     */
    private AsyncFileDownloader downloaderPDF;

    /**
     * Path waiting for read permission. displayFile is called again with it once permission is
     * granted.
     */
    protected String requestedFile;

    /**
     * Builds a screen by name. The configured "view" name has "ViewController" replaced by
     * "FragmentController". For example "NewsViewController" is looked up as "<app
     * package>.NewsFragmentController", then as "com.bradabex.ttb.codebase.NewsFragmentController".
     */
    public static BaseScreenFragment instantiate( Context context, Bundle args, String screenName, Map<String,Object> extraConfig)
    {
        // look up the config of the screen to show
        Map<String,Object> screenConfig = AppConfig.getInstance().getScreenConfig( screenName);

        // derive the fragment class name from the configured view name
        String viewClassName = ((String)screenConfig.get("view")).replace( "ViewController", "FragmentController");

        // Stays null when neither package has the class.
        Class<?> cls = null;
        try
        {
            // The app's own package is tried first, so a class of the same name there takes
            // precedence over the shared codebase one.
            cls = Class.forName(context.getPackageName() + "." + viewClassName);
        } catch (ClassNotFoundException e)
        {
            try
            {
                cls = Class.forName("com.bradabex.ttb.codebase." + viewClassName);
            } catch (ClassNotFoundException e1)
            {
               Log.e( TAG, "could not find view class");
            }
        }

        // When neither lookup succeeds, the derived short name is passed on unchanged.
        String viewClassNameFinished = cls != null ? cls.getName() : viewClassName;

        return instantiate( context, viewClassNameFinished, args, screenName, screenConfig, extraConfig);
    }

    /**
     * Creates the fragment from a fully qualified class name and then sets its fields directly.
     * Only screenConfig and extraConfig are written to saved state, so screenName and
     * parentFragment are not restored after recreation.
     */
    public static BaseScreenFragment instantiate( Context context, String viewClassName, Bundle args, String screenName, Map<String,Object> screenConfig, Map<String,Object> extraConfig)
    {
        // The cast throws ClassCastException if the named class does not extend
        // BaseScreenFragment.
        BaseScreenFragment fragment = (BaseScreenFragment)Fragment.instantiate( context, viewClassName, args);

        fragment.bundleArgs = args;
        fragment.screenName = screenName;
        if( screenConfig != null)
        {
            fragment.screenConfig = screenConfig;
            // The map under "config" is used directly as extraConfig, so keys merged in below land
            // in that same map object.
            if( screenConfig.get("config") != null)
                fragment.extraConfig = ((Map)screenConfig.get("config"));
        }

        // Caller values replace keys of the same name from the screen's config. For example, a
        // "url" passed by navigateOnClick overrides a configured one.
        if( extraConfig != null)
            fragment.extraConfig.putAll( extraConfig);

        return fragment;
    }

    /**
     * A null view does nothing. When a headerStyle is set, the view must hold R.id.headerView. The
     * view is stored so setHeaderTitle can update the title later.
     */
    protected void setupHeader(View view)
    {
        if( view == null)
            return;

        this.view = view;

        if( screenConfig == null)
            return;

        // Without a "headerStyle", no header or buttons are built, but the tab bar visibility
        // below still applies.
        String headerStyleName = (String)screenConfig.get("headerStyle");
        if( headerStyleName != null)
        {
            // Style definitions live under "headerStyles.<name>" in the app config, and only
            // "titleImage" is read from them here.
            Map<String,Object> headerStyle = (Map<String,Object>)AppConfig.getInstance().getObject("headerStyles." + headerStyleName);

            HeaderView headerView = (HeaderView)view.findViewById(R.id.headerView);
            RelativeLayout.LayoutParams headerLayout = (RelativeLayout.LayoutParams)headerView.getLayoutParams();

            // The bottom margin is header_height minus header_max_height, floored. A gap of -20.5
            // px becomes -21, because floor rounds negative values away from zero.
            headerLayout.bottomMargin = (int)Math.floor( getResources().getDimension(R.dimen.header_height) - getResources().getDimension(R.dimen.header_max_height));
            headerView.setLayoutParams( headerLayout);

            // Raises the header above overlapping siblings in drawing order.
            headerView.bringToFront();

            // A "titleImage" in the style takes precedence over the style name when choosing the
            // layout.
            if( headerStyle.get( "titleImage") != null)
            {
                // handle image / logo as title?
                getActivity().getLayoutInflater().inflate(R.layout.header_image, headerView);
            }
            else
            {
                // Style names match case-insensitively. A name that matches none of the three adds
                // no layout.
                if (headerStyleName.equalsIgnoreCase( "notitle"))
                {
                    // add no title header
                    getActivity().getLayoutInflater().inflate(R.layout.header_notitle, headerView);
                }
                else if (headerStyleName.equalsIgnoreCase("title"))
                {
                    // add title header
                    getActivity().getLayoutInflater().inflate(R.layout.header_title, headerView);

                    TextView headerTextView = (TextView) headerView.findViewById(R.id.headerTitle);
                    if( headerTextView != null)
                    {
                        // A translated "headerTitle" from extraConfig replaces any title given
                        // earlier through setHeaderTitle.
                        if( extraConfig.containsKey( "headerTitle"))
                            headerTitle = AppConfig.getInstance().getTranslatedText((String)extraConfig.get( "headerTitle"));
                        headerTextView.setText(headerTitle);
                        // Applies the app's current font, derived from the label's existing
                        // typeface.
                        headerTextView.setTypeface(AppConfig.getInstance().getCurrentFont( headerTextView.getTypeface()));
                    }
                }
                else if (headerStyleName.equalsIgnoreCase("mainnavtitle"))
                {
                    // add title header
                    getActivity().getLayoutInflater().inflate(R.layout.header_mainnavtitle, headerView);

                    // Same title handling as the "title" style, but on the main-navigation layout.
                    TextView headerTextView = (TextView) headerView.findViewById(R.id.headerTitle);
                    if( headerTextView != null)
                    {
                        if( extraConfig.containsKey( "headerTitle"))
                            headerTitle = AppConfig.getInstance().getTranslatedText((String)extraConfig.get( "headerTitle"));
                        headerTextView.setText(headerTitle);
                        headerTextView.setTypeface(AppConfig.getInstance().getCurrentFont( headerTextView.getTypeface()));
                    }
                }
            }

            // setup header nav buttons

            rightButton = (Button)headerView.findViewById( R.id.rightButton);
            // Buttons come from whichever layout was inflated, and either may be missing. Both
            // start hidden, and each setter checks for null.
            leftButton = (Button)headerView.findViewById( R.id.leftButton);

            if( rightButton != null)
                rightButton.setVisibility( View.INVISIBLE);
            if( leftButton != null)
                leftButton.setVisibility( View.INVISIBLE);

            // A pushed screen gets a translated back button. A top-level screen gets the side-menu
            // and settings buttons instead.
            if( parentFragment != null)
            {
                // back button added
                setLeftButton( AppConfig.getInstance().getTranslatedText( "Back"), true);
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Going back removes this screen and restores the parent as the current
                        // fragment.
                        popFragmentFromStack();
                    }
                });
            }
            else
            {
                // With a side menu, the left slot holds the menu icon, so addSettingsButton moves
                // settings to the right.
                if( AppConfig.getInstance().hasSideMenu())
                {
                    addSideMenuButton();
                }

                // settings button added unless hidden
                if( !extraConfig.containsKey( "hideSettings") || (!(Boolean)extraConfig.get( "hideSettings")))
                    addSettingsButton();
            }
        }
        else
        {
            // not showing title / header
        }

        // side menu /tabbar visibility
        if( !AppConfig.getInstance().hasSideMenu())
        {
            // The tab bar only matters without a side menu. A screen "showTabBar" of false hides
            // it; otherwise "app.showTabBar" decides. When neither is false, the bar is shown
            // again, which undoes a hide set by an earlier screen.
            if( screenConfig.containsKey( "showTabBar") && !((Boolean)screenConfig.get("showTabBar")))
            {
                View scrollerV = getActivity().findViewById(R.id.tabscrollcontainer);
                scrollerV.setVisibility(View.GONE);
            }
            else
            {
                if( (AppConfig.getInstance().getObject("app.showTabBar") != null) && !((Boolean)AppConfig.getInstance().getObject("app.showTabBar")))
                {
                    View scrollerV = getActivity().findViewById(R.id.tabscrollcontainer);
                    scrollerV.setVisibility(View.GONE);
                }
                else
                {
                    View scrollerV = getActivity().findViewById(R.id.tabscrollcontainer);
                    scrollerV.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Turns the right button into an icon-only button: the icon sits on top and is centred by top
     * padding, the width is fixed, and there is no text.
     */
    protected void setRightButton( Drawable drawable)
    {
        if( rightButton == null)
            return;

        rightButton.setCompoundDrawablesWithIntrinsicBounds( null, drawable, null, null);

        // correct padding and other layout values only once
        if( !rightButtonSetup)
        {
            rightButton.setPadding( rightButton.getPaddingLeft(), rightButton.getPaddingTop(), rightButton.getPaddingRight(), rightButton.getPaddingBottom());
            rightButtonSetup = true;
        }

        int imageHeight = drawable.getIntrinsicHeight();
        // The top padding centres the icon vertically. For a 44 px button and a 25 px image, (44 -
        // 25) * 0.5 = 9.5, and the cast truncates it to 9. An image taller than the button gives
        // negative padding.
        int padding = (int)(((float)rightButton.getResources().getDimensionPixelSize( R.dimen.header_button_height) - imageHeight) * .5f);
        rightButton.setPadding( 0, padding, 0, 0);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)rightButton.getLayoutParams();
        params.width = (int)this.getResources().getDimension( R.dimen.header_image_button_width);

        // Zero text size and empty text keep any label from taking space beside the icon.
        rightButton.setTextSize( 0);
        rightButton.setText("");
        rightButton.setLayoutParams( params);

        rightButton.setVisibility( View.VISIBLE);
    }

    /**
     * Text version of the left button. With showArrowForExit, the back-arrow background is
     * applied; otherwise the existing background stays.
     */
    protected void setLeftButton( String buttonText, boolean showArrowForExit)
    {
        if( leftButton == null)
            return;

        leftButton.setText( buttonText);
        leftButton.setTypeface( AppConfig.getInstance().getCurrentFont( leftButton.getTypeface()));
        leftButton.setVisibility( View.VISIBLE);

        if( showArrowForExit)
        {
            leftButton.setBackgroundResource( R.drawable.navbackbuttonback);
        }
    }

    /**
     * Text version of the right button, using the app's current font.
     */
    protected void setRightButton( String buttonText)
    {
        if( rightButton == null)
            return;

        rightButton.setText( buttonText);
        rightButton.setTypeface( AppConfig.getInstance().getCurrentFont( rightButton.getTypeface()));
        rightButton.setVisibility( View.VISIBLE);
    }


    /**
     * Only affects headers built after the call, because addSettingsButton reads the flag just
     * once, while setupHeader runs.
     */
    public void setAllowSettingsButton( boolean allow)
    {
        allowSettingsButton = allow;
    }

    /**
     * The settings button appears only when it is allowed, the header has a left button, and the
     * app is online or "app.noConnectionTab" is not configured.
     */
    protected void addSettingsButton()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService( Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Connectivity is checked only when "app.noConnectionTab" is configured. When it is null,
        // the button shows even when offline.
        boolean online = (AppConfig.getInstance().getString( "app.noConnectionTab") == null) || ((networkInfo != null) && networkInfo.isConnected());

        if( allowSettingsButton && (leftButton != null) && online)
        {
            String iconName = AppConfig.getInstance().getString( "app.settingsIcon");

            // With a side menu, settings goes in the right slot and opens the shared
            // SettingsActivity. Otherwise it takes the left slot.
            if( AppConfig.getInstance().hasSideMenu())
            {
                setRightButton( ResourceMap.getInstance().getDrawableByName(getActivity(), iconName));

                if( rightButton != null)
                    rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), SettingsActivity.class);
                            getActivity().startActivity(intent);
                        }
                    });
            }
            else
            {
                setLeftButton( ResourceMap.getInstance().getDrawableByName(getActivity(), iconName));
                // Resets the width to wrap content after setLeftButton fixed it to
                // header_image_button_width.
                ViewGroup.LayoutParams params = leftButton.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

                leftButton.setLayoutParams(params);

                final Class cls;
                Class settingsClass = null;
                try
                {
                    // A SettingsActivity in the app's package is preferred, and the shared class
                    // is used when none exists there.
                    settingsClass = Class.forName(getActivity().getPackageName() + ".SettingsActivity");
                } catch (ClassNotFoundException e)
                {
                    settingsClass = com.bradabex.ttb.codebase.SettingsActivity.class;
                } catch( Exception e)
                {
                    Log.e( TAG, "could not instantiate settings activity: ", e);
                }
                // Copied into a final variable so the click listener can capture it.
                cls = settingsClass;

                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), cls);
                        getActivity().startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * The click casts the host to SideMenuActivity, so only that activity type may host screens
     * that use this button.
     */
    protected void addSideMenuButton()
    {
        String iconName = AppConfig.getInstance().getString( "app.sidemenuIcon");
        setLeftButton( ResourceMap.getInstance().getDrawableByName( getActivity(), iconName));
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SideMenuActivity)getActivity()).openDrawer();
            }
        });
    }

    /**
     * Replaces the contents of the side-menu frame or the tab content frame with the new fragment,
     * adds it to the back stack, and then records it as current in the tab activity.
     */
    protected void addFragmentToStack( BaseScreenFragment fragment)
    {
        // Set before the transaction, so the new screen's header shows a back button when its view
        // is built.
        fragment.setParentFragment( this);

        // A commit that throws, such as one made after state was saved, is only printed. The
        // bookkeeping below still runs.
        try {
            if( AppConfig.getInstance().hasSideMenu())
            {
                // Both the tag and the back-stack name come from this parent screen's tag, not
                // from the new fragment's.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, getScreenTag()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(getScreenTag()).commit();
            }
            else
            {
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, fragment, getScreenTag()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(getScreenTag()).commit();
            }
        } catch( Exception e)
        {
            e.printStackTrace();
        }

        // update current fragment stack
        ScreenInfo screenInfo = getScreenInfo();
        // A fresh ScreenInfo describing this screen is paired with the fragment now on show.
        screenInfo.fragment = fragment; // store reference to new fragment

        // Only the tab activity tracks the current fragment; a side-menu host is not updated.
        if( !AppConfig.getInstance().hasSideMenu())
            ((TabsMainActivity)getActivity()).setCurrentFragment( screenInfo);
    }

    /**
     * Removes this fragment, pops the back stack, and hands the tab activity this screen's info
     * paired with parentFragment. Does nothing once the fragment is detached from its activity.
     */
    protected void popFragmentFromStack()
    {
        if( getActivity() != null)
        {
            // The commit and popBackStack are queued for the fragment manager to run, not run
            // immediately.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            getActivity().getSupportFragmentManager().popBackStack();

            // update current fragment stack
            ScreenInfo screenInfo = getScreenInfo();
            screenInfo.fragment = parentFragment; // store reference to parent fragment

            if( !AppConfig.getInstance().hasSideMenu()) {
                ((TabsMainActivity) getActivity()).setCurrentFragment(screenInfo);
            }
        }
    }

    public void setParentFragment( BaseScreenFragment parentFragment)
    {
        this.parentFragment = parentFragment;
    }

    /**
     * Saves both config maps as JSON strings through Jackson, to be read back in onCreateView and
     * onActivityCreated. If serialisation fails, the error is logged and neither map is saved.
     */
    @Override
    public void onSaveInstanceState( Bundle outState)
    {
        super.onSaveInstanceState( outState);

        try
        {
            ObjectMapper objectMapper = new ObjectMapper();
            outState.putString( "screenConfig", objectMapper.writeValueAsString( screenConfig));
            outState.putString( "extraConfig", objectMapper.writeValueAsString( extraConfig));
        } catch( Exception e)
        {
            Log.e( "save", "error saving fragment instance", e);
        }
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState)
    {
        // Each time the activity is created, the screen is reported to analytics under screenName.
        super.onActivityCreated( savedInstanceState);
        // Tracked here, once the screen has its activity.
        trackScreenView( getActivity());

        // Restores extraConfig again after onCreateView has already restored it, so any change
        // made in between is replaced by the saved copy.
        if( savedInstanceState != null)
        {
            try
            {
                ObjectMapper objectMapper = new ObjectMapper();
                if( savedInstanceState.containsKey( "extraConfig"))
                    extraConfig = objectMapper.readValue(savedInstanceState.getString("extraConfig"), Map.class);
            } catch( Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The tag is built from this instance's hash code, for example "screen12345678". It stays the
     * same for this object but differs after the fragment is recreated.
     */
    public String getScreenTag()
    {
        return "screen" + this.hashCode();
    }

    /**
     * Each call builds a new ScreenInfo from the fields' current values.
     */
    public ScreenInfo getScreenInfo()
    {
        return new ScreenInfo( getScreenTag(), getClass(), bundleArgs, screenName, screenConfig, extraConfig);
    }

    /**
     * Reads the "onclick" entry in extraConfig and either downloads a file or opens its "screen"
     * with data from the tapped item. Without "onclick", a tap does nothing.
     */
    public void navigateOnClick( Map<String,Object> item, Object jsonSource)
    {
        // constrain to activity lifecycle
        if( getActivity() == null || getActivity().getBaseContext() == null)
            return;

        if( extraConfig.containsKey( "onclick"))
        {
            Map<String,Object> onclickConfig = MapUtil.makeDeepClone( (Map<String,Object>)extraConfig.get( "onclick"));
            String navTarget = (String)onclickConfig.get( "screen");
            // This local map hides the field of the same name. It becomes the next screen's extra
            // config and always carries the tapped item as "prevData".
            Map<String,Object> extraConfig = new HashMap<>();
            extraConfig.put( "prevData", item);

            // "feedField" names the item key that holds the next screen's feed address. For
            // example, feedField "link" with an item whose "link" is "x" gives url "x".
            if( onclickConfig.get( "feedField") != null)
            {
                // dynamic content to be loaded
                extraConfig.put( "url", (String)item.get( onclickConfig.get( "feedField")));
                if( onclickConfig.containsKey( "itemsField"))
                    extraConfig.put( "itemsField", (String)onclickConfig.get( "itemsField"));
            }
            else if( onclickConfig.get( "feedData") != null)
            {
                // A list of paths builds a "data" map. The entry "item" maps to the tapped item,
                // and any other path is looked up in jsonSource. For example, ["item",
                // "meta.title"] gives {item: tapped item, meta.title: value at that path}.
                if( onclickConfig.get( "feedData") instanceof ArrayList)
                {
                    Map<String,Object> feedData = new HashMap<>();
                    ArrayList<String> fetchList = (ArrayList)onclickConfig.get( "feedData");

                    for( int i = 0; i < fetchList.size(); i++)
                    {
                        String path = fetchList.get( i);
                        if( path.equalsIgnoreCase( "item"))
                        {
                            feedData.put( path, item);
                        }
                        else
                        {
                            feedData.put( path, MapUtil.getByPath( (Map<String,Object>) jsonSource, path));
                        }
                    }

                    extraConfig.put( "data", feedData);
                }
                else if( ((String)onclickConfig.get( "feedData")).equalsIgnoreCase( "item"))
                {
                    // A plain string counts only when it is "item", in any case. Any other string
                    // adds no data.
                    extraConfig.put( "data", item);
                }
            }
            else if( onclickConfig.get( "download") != null)
            {
                // "download" holds the path inside the item to the file's address, and the local
                // file name is derived from that address.
                String fileURL = MapUtil.getStringByPath( item, (String)onclickConfig.get( "download"));
                String localName = DownloadManager.prepFilename( fileURL);

                // A tap while a download is still running is ignored.
                if( downloaderPDF == null || downloaderPDF.isReady())
                {
                    // When the download finishes, the resulting path goes to displayFile.
                    downloaderPDF = new AsyncFileDownloader(null, new AsyncFileDownloader.DownloadListener() {

                        @Override
                        public void onComplete(String result) {
                            displayFile( result);
                        }
                    }, getActivity().getWindow());

                    downloaderPDF.execute(fileURL, DownloadManager.getInstance( getActivity()).getDownloadPath(), localName);
                }

                // A download never opens a new screen.
                return;
            }

            // The next screen gets no arguments Bundle; its data travels only in extraConfig.
            BaseScreenFragment fragment = BaseScreenFragment.instantiate( getActivity().getBaseContext(), null, navTarget, extraConfig);

            // check for dynamic title
            if( onclickConfig.containsKey( "headerTitleField"))
            {
                // A title taken from the item is set before the new fragment's view exists.
                // setupHeader later shows it, unless the target's config has its own
                // "headerTitle". A null label leaves the title unset.
                String dynamicTitle = FeedFieldUtils.getLabelForItem( item, onclickConfig, "headerTitleField");
                if( dynamicTitle != null)
                    fragment.setHeaderTitle( dynamicTitle);
            }

            addFragmentToStack( fragment);
        }
    }

    public String getHeaderTitle()
    {
        return headerTitle;
    }

    /**
     * Stores the title for setupHeader. If the header is already built, it also updates the label
     * directly, without changing its font.
     */
    public void setHeaderTitle( String headerTitle)
    {
        this.headerTitle = headerTitle;

        // check view first...
        if( view != null)
        {
            HeaderView headerView = (HeaderView)view.findViewById(R.id.headerView);
            if( headerView != null)
            {
                TextView headerTextView = (TextView) headerView.findViewById(R.id.headerTitle);
                if( headerTextView != null)
                {
                    headerTextView.setText( headerTitle);
                }
            }
        }
    }

    /**
     * Opens a downloaded file as a PDF in another app through a FileProvider content URI, first
     * asking for storage read permission if needed. Does nothing when detached or when the path is
     * empty.
     */
    public void displayFile( String filepath)
    {
        // if we gave permission already to read file
        if( (getActivity() != null) && !filepath.isEmpty())
        {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if( permissionCheck == PackageManager.PERMISSION_GRANTED)
            {
                File file = new File( filepath);

                // The authority is the package name plus ".fileprovider". It must match a provider
                // declared for the app, and the file must lie in a path that provider shares, or
                // getUriForFile throws.
                Uri fileURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);

                Intent target = new Intent(Intent.ACTION_VIEW);
                PackageManager mgr = getActivity().getPackageManager();
                target.setType("application/pdf");
                // Looks for a PDF viewer by type alone, before the content URI is attached.
                List<ResolveInfo> list = mgr.queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) {
                    target.setDataAndType( fileURI, "application/pdf");
                    // Grants the chosen viewer temporary read access to this content URI.
                    target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(target);
                } else {
                    // no pdf viewers installed
                    Toast.makeText(getActivity().getBaseContext(), "no PDF application installed", Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                // no permissions given to read files, request permission
                requestedFile = filepath;
                // The fragment's own request sends the result to this fragment's
                // onRequestPermissionsResult.
                requestPermissions( new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_READ_FILE);
            }
        }
    }

    /**
     * Only the first result is checked. A denial leaves the file unopened and requestedFile still
     * set.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if( requestCode == REQUEST_PERMISSION_READ_FILE)
        {
            if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                displayFile( requestedFile);
        }
    }

    /**
     * A bookmarkGroup in the screen config takes precedence over one in extraConfig; with neither,
     * nothing is set up. Otherwise it needs bookmarkData and a right button in the header.
     */
    public void setupBookmarks()
    {
        // does this screen have bookmarks at all?
        if( screenConfig.containsKey( "bookmarkGroup"))
            bookmarkGroup = (String)screenConfig.get( "bookmarkGroup");
        else if( (extraConfig != null) && extraConfig.containsKey( "bookmarkGroup"))
            bookmarkGroup = (String)extraConfig.get( "bookmarkGroup");

        if( bookmarkGroup != null)
        {
            if( (extraConfig != null) && (extraConfig.containsKey( "data")))
                bookmarkData = (Map<String,Object>)extraConfig.get( "data");
            else if( (extraConfig != null) && extraConfig.containsKey( "prevData"))
                bookmarkData = (Map<String,Object>)extraConfig.get( "prevData");

            // The id field comes from "bookmarks.<group>". For example, idField "guid" makes the
            // item's "guid" value the bookmark id.
            String idField = (String)((Map<String,Object>)AppConfig.getInstance().getObject("bookmarks." + bookmarkGroup)).get("idField");
            bookmarkId = (String)bookmarkData.get( idField);
            isBookmarked = false;

            String iconName = AppConfig.getInstance().getString( "app.bookmarkIcon");

            // Shows the unbookmarked icon first, then updateBookmarkButton below replaces it with
            // the stored state.
            setRightButton( ResourceMap.getInstance().getDrawableByName(getActivity().getBaseContext(), iconName));

            ViewGroup.LayoutParams params = rightButton.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

            rightButton.setLayoutParams(params);

            // Each tap adds the item when it is not bookmarked and removes it when it is.
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toggle bookmarked current item
                    if( bookmarkData != null)
                    {
                        if( isBookmarked)
                            BookmarkManager.getInstance( getActivity().getBaseContext()).removeEntry( bookmarkId, bookmarkGroup);
                        else
                            BookmarkManager.getInstance( getActivity().getBaseContext()).addEntry( bookmarkId, bookmarkGroup, bookmarkData);

                        // State is read back from the store after the change, so the icon shows
                        // what the store now holds.
                        isBookmarked = BookmarkManager.getInstance().getEntry( bookmarkId, bookmarkGroup) != null;
                        updateBookmarkButton();
                    }
                }
            });

            updateBookmarkButton();
        }
    }

    /**
     * Reads the bookmark state from BookmarkManager and shows the matching bookmarked or
     * unbookmarked icon. Returns early when detached.
     */
    public void updateBookmarkButton()
    {
        if(getActivity() == null ||getActivity().getBaseContext() == null)
            return;

        isBookmarked = BookmarkManager.getInstance( getActivity().getBaseContext()).getEntry( bookmarkId, bookmarkGroup) != null;

        if( isBookmarked)
        {
            String iconName = AppConfig.getInstance().getString( "app.bookmarkedIcon");
            setRightButton( ResourceMap.getInstance().getDrawableByName(getActivity().getBaseContext(), iconName));
        }
        else
        {
            String iconName = AppConfig.getInstance().getString( "app.bookmarkIcon");
            setRightButton( ResourceMap.getInstance().getDrawableByName(getActivity().getBaseContext(), iconName));
        }

        // Resets the width to wrap content after setRightButton fixed it to
        // header_image_button_width.
        ViewGroup.LayoutParams params = rightButton.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        rightButton.setLayoutParams(params);
    }

    public String getBookmarkGroup()
    {
        return bookmarkGroup;
    }

    public Button getLeftButton() {
        return leftButton;
    }

    /**
     * Icon-only left button, like the right one but without vertical centring. The first call adds
     * 2 px of left padding.
     */
    protected void setLeftButton( Drawable drawable)
    {
        if( leftButton == null)
            return;

        leftButton.setCompoundDrawablesWithIntrinsicBounds( null, drawable, null, null);

        // correct padding and other layout values only once
        if( !leftButtonSetup)
        {
            leftButton.setPadding( leftButton.getPaddingLeft() + 2, leftButton.getPaddingTop(), leftButton.getPaddingRight(), leftButton.getPaddingBottom());
            leftButtonSetup = true;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)leftButton.getLayoutParams();
        params.width = (int)this.getResources().getDimension( R.dimen.header_image_button_width);

        leftButton.setTextSize( 0);
        leftButton.setText("");
        leftButton.setLayoutParams( params);

        leftButton.setVisibility( View.VISIBLE);
    }

    /**
     * Restores both config maps from their saved JSON, which Jackson reads back as plain maps and
     * lists. This base version returns no view.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if( savedInstanceState != null)
        {
            try
            {
                ObjectMapper objectMapper = new ObjectMapper();
                if( savedInstanceState.containsKey( "screenConfig"))
                    screenConfig = objectMapper.readValue(savedInstanceState.getString("screenConfig"), Map.class);
                if( savedInstanceState.containsKey( "extraConfig"))
                    extraConfig = objectMapper.readValue(savedInstanceState.getString("extraConfig"), Map.class);
            } catch( Exception e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Reports screenName to Firebase Analytics as the current screen, only while the fragment is
     * attached to an activity.
     */
    protected void trackScreenView( Context context)
    {
        if( getActivity() != null) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.setCurrentScreen(getActivity(), this.screenName, null /* class override */);
        }
    }

    /**
     * Always true in this class.
     */
    public boolean shouldOnBackPressed() {
        return true;
    }
}
