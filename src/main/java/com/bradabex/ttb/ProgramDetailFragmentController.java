/*
 * Builds a program detail screen from the item map stored under "data" in extraConfig, using other
 * extraConfig entries as paths into that map. loadData fills the header title, date label and
 * description, then appends action buttons to the actionView layout in a fixed order: audio play
 * and download, video watch and download, materials or transcript, and share, with bookmarks set
 * up last when a bookmark group exists. Actions that need a storage permission park their request
 * in requestedMediaConfig or requestedDownload and ask for it, and onRequestPermissionsResult
 * resumes the parked request by its request code. Download state lives in the DownloadManager
 * singleton, which the download buttons query on load and on every click. The description gains a
 * read more toggle only after its text is first reported as ellipsized.
 */
package com.bradabex.ttb;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bradabex.ttb.codebase.ActionButtonView;
import com.bradabex.ttb.codebase.AppConfig;
import com.bradabex.ttb.codebase.BaseProgramDetailFragmentController;
import com.bradabex.ttb.codebase.BaseScreenFragment;
import com.bradabex.ttb.codebase.DownloadManager;
import com.bradabex.ttb.codebase.DownloadOperation;
import com.bradabex.ttb.codebase.EllipsizingTextView;
import com.bradabex.ttb.codebase.FontMap;
import com.bradabex.ttb.codebase.ResourceMap;
import com.bradabex.ttb.codebase.util.AsyncFileDownloader;
import com.bradabex.ttb.codebase.util.CustomTypefaceSpan;
import com.bradabex.ttb.codebase.util.FeedFieldUtils;
import com.bradabex.ttb.codebase.util.MapUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Program Detail related controls/functions
 */

public class ProgramDetailFragmentController extends BaseProgramDetailFragmentController {

    /**
     * Distinct request codes let onRequestPermissionsResult tell which parked action to resume:
     * playing a local file, downloading audio, or downloading materials.
     */
    protected int REQUEST_PERMISSION_PLAY_FILE = 1001;
    protected int REQUEST_PERMISSION_DOWNLOAD_FILE = 1002;
    protected int REQUEST_PERMISSION_DOWNLOAD_MATERIALS = 1003;

    /**
     * The description, its read more link and the line limit read from the layout are fields
     * because the ellipsize listener and the expand toggle use them after loadData returns.
     */
    protected EllipsizingTextView descriptionLabel;
    protected TextView readMore;
    protected int maxLines;

    /**
     * Set from the audio field and then overwritten by the video field when both exist, so after
     * loadData it holds the last media URL with the base URL applied. The share section uses it as
     * a fallback.
     */
    protected String mediaUrl;
    /**
     * Filled during loadData and read by the share button's click handler, which may prefix it and
     * store the result back.
     */
    protected String shareUrl;
    /**
     * One slot shared by the audio download and materials paths. A second request made before the
     * first permission result arrives replaces the first.
     */
    protected DownloadInfo requestedDownload;
    /**
     * Last audio download started by downloadFile. A new one is begun only when this is null or
     * reports isReady.
     */
    private AsyncFileDownloader downloader;
    /**
     * Media config waiting for the read permission before playback. It is cleared once played.
     */
    protected Map<String, Object> requestedMediaConfig;

    @Override
    public void loadData() {
        // Captured once as a final local so the click listeners below can reach DownloadManager
        // and analytics.
        final Context context = getActivity().getBaseContext();

        // Every lookup below reads from this map using a path string stored in extraConfig under a
        // field key such as audioField or shareField.
        final Map data = (Map)extraConfig.get("data");

        // title
        if (extraConfig.get("titleField") != null) {
            // The title is only set when titleField is configured.
            setHeaderTitle(FeedFieldUtils.getLabelForItem(data, extraConfig, "titleField"));
        }

        // update labels
        setLabel(R.id.labelDate, "dateField", "app.dateIcon");

        descriptionLabel = (EllipsizingTextView) view.findViewById(R.id.labelDescription);
        String description = MapUtil.getStringByPath(data, (String)extraConfig.get("descriptionField"));
        descriptionLabel.setText(description);
        descriptionLabel.setTypeface(AppConfig.getInstance().getCurrentFont(descriptionLabel.getTypeface()));
        // Read before any toggle changes it, so makeDescriptionExpandable can later restore the
        // collapsed height from the layout.
        maxLines = descriptionLabel.getMaxLines();
        // The listener shows the read more link and installs the toggle the first time the text is
        // ellipsized. If the text is never reported as ellipsized, the link stays hidden.
        descriptionLabel.addEllipsizeListener(new TextEllipsizeListener());

        // setup read more link
        readMore = (TextView)view.findViewById(R.id.readMore);
        // Stays hidden until TextEllipsizeListener reports truncation.
        readMore.setVisibility(View.GONE);
        readMore.setTypeface(AppConfig.getInstance().getCurrentFont(readMore.getTypeface()));
        // Color.parseColor throws IllegalArgumentException when app.linkColor is not a colour
        // string it understands.
        readMore.setTextColor(Color.parseColor(AppConfig.getInstance().getString("app.linkColor")));
        readMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (descriptionLabel != null) {
                    // Forwards the tap to the description, whose click listener, set by
                    // makeDescriptionExpandable, does the expand or collapse.
                    descriptionLabel.performClick();
                }
            }
        });

        // Each createActionButtonView call appends to this layout, so the order of the sections
        // below is the order of the buttons on screen.
        final LinearLayout actionView = (LinearLayout)view.findViewById(R.id.actionView);

        // audio button
        if (extraConfig.get("audioField") != null && MapUtil.getByPath(data, (String) extraConfig.get("audioField")) != null) {
            final ActionButtonView audioActionButtonView = createActionButtonView(actionView, AppConfig.getInstance().getString("app.actionDetailButton.listenIcon"), AppConfig.getInstance().getString("app.actionDetailButton.listenText"));
            mediaUrl = (String) MapUtil.getByPath(data, (String) extraConfig.get("audioField"));
            // The download URL comes from its own field and may differ from the streaming URL in
            // mediaUrl.
            final String downloadUrlSuffix = (String) MapUtil.getByPath(data, (String) extraConfig.get("audioDownloadField"));
            shareUrl = (String) MapUtil.getByPath(data, (String) extraConfig.get("shareField"));
            if (shareUrl == null || shareUrl.isEmpty()) {
                shareUrl = mediaUrl;
            }

            String temp = downloadUrlSuffix;
            // Relative paths get the base URL prepended: a base B and a suffix /files/a.mp3 give
            // B/files/a.mp3. Anything beginning with http, including https, is left alone, and so
            // is null.
            if (downloadUrlSuffix != null && !downloadUrlSuffix.startsWith("http")) {
                temp = AppConfig.getInstance().getString("app.baseUrl") + downloadUrlSuffix;
            }

            final String finalUrl = temp;
            if (!mediaUrl.startsWith("http")) {
                mediaUrl = AppConfig.getInstance().getString("app.baseUrl") + mediaUrl;
            }
            // Kept apart from mediaUrl, which the video section below reassigns.
            final String audioUrl = mediaUrl;

            // Created once and reused by every click. The url entry is rewritten on each click, so
            // it reflects whether a download exists at that moment.
            final Map<String, Object> mediaConfig = new HashMap<String, Object>();
            mediaConfig.put("type", "audio");
            if (extraConfig.get("titleField") != null) {
                mediaConfig.put("playingTitle", MapUtil.getStringByPath(data, (String) extraConfig.get("titleField")));
            }
            mediaConfig.put("playingText", "");

            audioActionButtonView.setButtonClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean playingDownload = false;
                    // A completed download of the download URL is played from its local path in
                    // preference to streaming audioUrl.
                    if (DownloadManager.getInstance(context).downloadExists(finalUrl)) {
                        mediaConfig.put("url", DownloadManager.getInstance().getFullPath(finalUrl));
                        playingDownload = true;
                    } else {
                        mediaConfig.put("url", audioUrl);
                    }

                    // Only local playback asks for the read permission, and streaming plays at
                    // once. When the permission is missing, the config is parked in
                    // requestedMediaConfig and played from onRequestPermissionsResult if the
                    // permission is granted.
                    if (playingDownload && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestedMediaConfig = mediaConfig;
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_PERMISSION_PLAY_FILE);
                    }
                    else {
                        // user has permissions to read to play local file
                        playMediaConfig(mediaConfig);
                    }
                }
            });

            // The label text passed here is replaced straight away by one chosen from the current
            // download state.
            final ActionButtonView downloadButton = createActionButtonView(actionView, AppConfig.getInstance().getString("app.actionDetailButton.downloadIcon"), AppConfig.getInstance().getString("app.actionDetailButton.downloadAudioText"));

            if (DownloadManager.getInstance(context).downloadExists(finalUrl)) {
                downloadButton.setLabel(AppConfig.getInstance().getTranslatedText("Remove Download"));
            }
            else {
                downloadButton.setLabel(AppConfig.getInstance().getTranslatedText(AppConfig.getInstance().getString("app.actionDetailButton.downloadAudioText")));
            }


            // download media button
            downloadButton.setButtonClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button toggles. An existing download is removed and the label reset.
                    // Otherwise a download is started, or, without write permission, parked in
                    // requestedDownload until the permission result arrives.
                    if (DownloadManager.getInstance(context).downloadExists(finalUrl)) {
                        DownloadManager.getInstance(context).removeDownload(finalUrl);
                        downloadButton.setLabel(AppConfig.getInstance().getTranslatedText(AppConfig.getInstance().getString("app.actionDetailButton.downloadAudioText")));
                    }
                    else {

                        // prepFilename derives the local file name from the URL.
                        final String filename = DownloadManager.prepFilename(finalUrl);

                        // check if we can write data first
                        DownloadInfo downloadInfo = new DownloadInfo();
                        downloadInfo.url = finalUrl;
                        downloadInfo.filename = filename;
                        downloadInfo.data = data;
                        downloadInfo.actionButton = downloadButton;
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            downloadFile(downloadInfo);
                        } else {
                            requestedDownload = downloadInfo;
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_PERMISSION_DOWNLOAD_FILE);
                        }
                    }
                    // firebase analytics
                    if (getActivity() != null) {
                        // Logged on every tap, removal included, but only while the fragment is
                        // attached to an activity.
                        FirebaseAnalytics.getInstance(context).setCurrentScreen(getActivity(), "download", null);
                    }
                }
            });

            // see if this is currently downloading
            if (DownloadManager.getInstance(context).isDownloading(finalUrl)) {
                DownloadOperation dl = DownloadManager.getInstance().getFromQueue(finalUrl);
                // With no queued operation for the URL, nothing is reattached and the button keeps
                // the label chosen above.
                if (dl != null) {
                    dl.getDownloader().setActionButton(downloadButton);
                    dl.getDownloader().setListener(new AsyncFileDownloader.DownloadButtonListener(downloadButton, finalUrl, data));
                }
            }

        }

        // video button
        if (extraConfig.get("videoField") != null && MapUtil.getByPath(data, (String) extraConfig.get("videoField")) != null) {
            ActionButtonView videoActionButtonView = createActionButtonView(actionView, AppConfig.getInstance().getString("app.actionDetailButton.watchIcon"), AppConfig.getInstance().getString("app.actionDetailButton.watchText"));
            // Overwrites mediaUrl, so with both audio and video present the field ends up holding
            // the video URL.
            mediaUrl = (String) MapUtil.getByPath(data, (String)extraConfig.get("videoField"));
            if (!mediaUrl.startsWith("http")) {
                mediaUrl = AppConfig.getInstance().getString("app.baseUrl") + mediaUrl;
            }

            // The video config fixes its url at load time and always streams. No local download is
            // checked before playback.
            final Map<String, Object> mediaConfig = new HashMap<String, Object>();
            mediaConfig.put("url", mediaUrl);
            mediaConfig.put("type", "video");
            if (extraConfig.get("titleField") != null) {
                mediaConfig.put("playingTitle", MapUtil.getStringByPath(data, (String) extraConfig.get("titleField")));
            }
            mediaConfig.put("playingText", "");

            // Inside the anonymous listener, this would be the listener, so the controller is
            // captured here.
            final ProgramDetailFragmentController controller = this;

            // Captures the header title as it stands now, for the player screen opened later.
            final String currentHeaderTitle = headerTitle;

            videoActionButtonView.setButtonClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The player screen is looked up by the name in R.string.mediaplayer_screen
                    // and receives mediaConfig as its config.
                    BaseScreenFragment fragment = BaseScreenFragment.instantiate(getActivity().getBaseContext(),
                            null,
                            getResources().getString(R.string.mediaplayer_screen),
                            mediaConfig);

                    fragment.setHeaderTitle(currentHeaderTitle);
                    controller.addFragmentToStack(fragment);
                }
            });


            final ActionButtonView downloadButton = createActionButtonView(actionView, AppConfig.getInstance().getString("app.actionDetailButton.downloadIcon"), AppConfig.getInstance().getString("app.actionDetailButton.downloadVideoText"));

            // Recomputes the same prefixed URL that mediaUrl holds at this point, kept final for
            // the listeners.
            String temp = (String) MapUtil.getByPath(data, (String) extraConfig.get("videoField"));
            if (!temp.startsWith("http")) {
                temp = AppConfig.getInstance().getString("app.baseUrl") + temp;
            }
            final String finalUrl = temp;

            if (DownloadManager.getInstance(context).downloadExists(finalUrl)) {
                downloadButton.setLabel(AppConfig.getInstance().getTranslatedText("Remove Download"));
            }
            else {
                downloadButton.setLabel(AppConfig.getInstance().getTranslatedText(AppConfig.getInstance().getString("app.actionDetailButton.downloadVideoText")));
            }

            downloadButton.setButtonClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is the same toggle as the audio download. This branch, however, checks
                    // no storage permission, registers no DownloadOperation with DownloadManager,
                    // and starts the task with execute, which runs it on AsyncTask's serial
                    // executor instead of the thread pool used by downloadFile.
                    if (DownloadManager.getInstance(context).downloadExists(finalUrl)) {
                        DownloadManager.getInstance(context).removeDownload(finalUrl);
                        downloadButton.setLabel(AppConfig.getInstance().getTranslatedText(AppConfig.getInstance().getString("app.actionDetailButton.downloadVideoText")));
                    } else {

                        String filename = DownloadManager.prepFilename(finalUrl);

                        // This local downloader shadows the field of the same name, so the isReady
                        // guard in downloadFile does not apply here.
                        AsyncFileDownloader downloader = new AsyncFileDownloader(downloadButton,
                                new AsyncFileDownloader.DownloadButtonListener(downloadButton, finalUrl, data),
                                getActivity().getWindow());
                        downloader.execute(finalUrl, DownloadManager.getInstance(context).getDownloadPath(), filename);
                    }

                    // firebase analytics
                    if (getActivity() != null) {
                        FirebaseAnalytics.getInstance(context).setCurrentScreen(getActivity(), "download", null);
                    }
                }
            });

            // see if this is currently downloading
            if (DownloadManager.getInstance(context).isDownloading(finalUrl)) {
                DownloadOperation dl = DownloadManager.getInstance().getFromQueue(finalUrl);
                if (dl != null) {
                    dl.getDownloader().setActionButton(downloadButton);
                    dl.getDownloader().setListener(new AsyncFileDownloader.DownloadButtonListener(downloadButton, finalUrl, data));
                }
            }
        }

        // materials button
        if (extraConfig.get("materialsField") != null && MapUtil.getByPath(data, (String)extraConfig.get("materialsField")) != null) {
            // The button appears only when the value contains http somewhere in it.
            final String materialUrl = MapUtil.getStringByPath(data, (String)extraConfig.get("materialsField"));
            if (materialUrl != null && materialUrl.contains("http")) {
                final ActionButtonView materialButton = createActionButtonView(actionView, AppConfig.getInstance().getString("app.actionDetailButton.materialsIcon"), null);
                materialButton.setLabel(AppConfig.getInstance().getTranslatedText("Transcript"));
                materialButton.setButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String url = materialUrl;
                        // Since the value already contains http, the base URL is prepended only
                        // when http appears after the start, as in a relative path with a query
                        // such as docs?src=http.... A value starting with http is used unchanged.
                        if (!materialUrl.startsWith("http")) {
                            url = AppConfig.getInstance().getString("app.baseUrl") + url;
                        }
                        final String finalUrl = url;
                        final String filename = DownloadManager.prepFilename(finalUrl);

                        // check if we can write data first
                        DownloadInfo downloadInfo = new DownloadInfo();
                        downloadInfo.url = finalUrl;
                        downloadInfo.filename = filename;
                        downloadInfo.data = data;
                        downloadInfo.actionButton = materialButton;
                        // Uses the same parked-permission flow as the audio download, but under
                        // its own request code, so the result resumes downloadMaterials, which
                        // opens the file when done.
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            downloadMaterials(downloadInfo);
                        } else {
                            requestedDownload = downloadInfo;
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_PERMISSION_DOWNLOAD_MATERIALS);
                        }

                        if (getActivity() != null) {
                            FirebaseAnalytics.getInstance(context).setCurrentScreen(getActivity(), "download", null);
                        }
                    }
                });
            }
        }
        else if (extraConfig.get("transcriptField") != null && MapUtil.getByPath(data, (String)extraConfig.get("transcriptField")) != null) {
            final String materialUrl = MapUtil.getStringByPath(data, (String)extraConfig.get("transcriptField"));
            if (materialUrl != null && materialUrl.contains("http")) {
                final ActionButtonView materialButton = createActionButtonView(actionView, AppConfig.getInstance().getString("app.actionDetailButton.materialsIcon"), null);
                materialButton.setLabel(AppConfig.getInstance().getTranslatedText("Transcript"));
                final ProgramDetailFragmentController controller = this;
                materialButton.setButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The transcript screen's settings come from AppConfig under
                        // screens.transcript.config, and the url entry is put into that returned
                        // map on each tap.
                        Map<String, Object> mediaConfig = (Map<String, Object>)AppConfig.getInstance().getObject("screens.transcript.config");
                        String url = materialUrl;
                        // When languageParameter is configured, the saved language from the
                        // translations preferences, or 1 if none is saved, is appended with & or ?
                        // depending on whether the URL already has a query. With parameter lang
                        // and saved value 2, t?id=5 becomes t?id=5&lang=2 and t becomes t?lang=2.
                        if (mediaConfig.containsKey("languageParameter"))
                        {
                            if (url.contains("?")) {
                                url += "&" + mediaConfig.get("languageParameter") + "=" + getActivity().getSharedPreferences("translations", Context.MODE_PRIVATE).getString("lang", "1");
                            }
                            else {
                                url += "?" + mediaConfig.get("languageParameter") + "=" + getActivity().getSharedPreferences("translations", Context.MODE_PRIVATE).getString("lang", "1");
                            }
                        }
                        mediaConfig.put("url", url);
                        BaseScreenFragment fragment = BaseScreenFragment.instantiate(getActivity().getBaseContext(),
                                null,
                                "transcript",
                                mediaConfig);

                        // The transcript screen opens without its settings button, and its header
                        // title is translated from the config when one is given.
                        fragment.setAllowSettingsButton(false);
                        if (mediaConfig.containsKey("headerTitle")) {
                            fragment.setHeaderTitle(AppConfig.getInstance().getTranslatedText((String) mediaConfig.get("headerTitle")));
                        }

                        controller.addFragmentToStack(fragment);
                    }
                });
            }
        }

        // share button
        if (AppConfig.getInstance().getString("app.actionDetailButton.shareText") != null) {
            // Without audio, the share field is used as well, else the video URL. An item with
            // neither shares no URL.
            if (shareUrl == null || shareUrl.isEmpty()) {
                shareUrl = (String) MapUtil.getByPath(data, (String) extraConfig.get("shareField"));
            }
            if (shareUrl == null || shareUrl.isEmpty()) {
                shareUrl = mediaUrl;
            }
            ActionButtonView actionButtonView = createActionButtonView(actionView, AppConfig.getInstance().getString("app.actionDetailButton.shareIcon"), AppConfig.getInstance().getString("app.actionDetailButton.shareText"));
            actionButtonView.setButtonClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");

                    // The base URL is applied at tap time and written back into shareUrl, so later
                    // taps send the already prefixed value. A null shareUrl is sent as null extra
                    // text.
                    if (shareUrl != null && !shareUrl.startsWith("http")) {
                        shareUrl = AppConfig.getInstance().getString("app.baseUrl") + shareUrl;
                    }

                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                    // createChooser asks the user to pick the receiving app on each tap, under the
                    // title Share.
                    startActivity(Intent.createChooser(sendIntent, "Share"));
                }
            });
        }

        // bookmarkGroup and setupBookmarks are inherited from the base controller. Nothing is set
        // up when the group is null.
        if (bookmarkGroup != null) {
            setupBookmarks();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The base class handles the result first.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Android delivers empty result arrays when the permission dialog is interrupted, so
        // nothing is resumed then. Each request here asks for one permission, so only the first
        // result is checked. On denial, the parked request stays in its field until the next
        // request replaces it.
        if (grantResults.length > 0) {
            if (requestCode == REQUEST_PERMISSION_PLAY_FILE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Plays the config parked by the audio play button, then clears the slot.
                playMediaConfig(requestedMediaConfig);
                requestedMediaConfig = null;
            }
            else if (requestCode == REQUEST_PERMISSION_DOWNLOAD_FILE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Both download codes read requestedDownload, so the request code, not the slot,
                // decides whether the audio or the materials path runs.
                downloadFile(requestedDownload);
                requestedDownload = null;
            }
            else if (requestCode == REQUEST_PERMISSION_DOWNLOAD_MATERIALS && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                downloadMaterials(requestedDownload);
                requestedDownload = null;
            }
        }
    }

    /**
     * Opens the media player screen with the given config, titled with headerTitle as it is at the
     * time of the call, and pushes it onto the fragment stack.
     */
    protected void playMediaConfig(Map<String, Object> mediaConfig) {

        BaseScreenFragment fragment = BaseScreenFragment.instantiate(getActivity().getBaseContext(),
                null,
                getResources().getString(R.string.mediaplayer_screen),
                mediaConfig);

        fragment.setHeaderTitle(headerTitle);
        this.addFragmentToStack(fragment);
    }

    protected void downloadFile(DownloadInfo downloadInfo) {

        // When the previous downloader exists and is not ready, the call does nothing and the
        // request is dropped.
        if (downloader == null || downloader.isReady()) {
            downloader = new AsyncFileDownloader(downloadInfo.actionButton,
                    new AsyncFileDownloader.DownloadButtonListener(downloadInfo.actionButton, downloadInfo.url, downloadInfo.data),
                    getActivity().getWindow());
            // executeOnExecutor with the thread pool lets this run alongside other AsyncTasks. The
            // arguments are the URL, the target directory and the file name.
            downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadInfo.url, DownloadManager.getInstance(getContext()).getDownloadPath(), downloadInfo.filename);

            // Registering the operation lets loadData find it through isDownloading and
            // getFromQueue and reattach a new button when the screen is built again.
            DownloadOperation dl = new DownloadOperation(downloadInfo.url, downloadInfo.data, downloader, downloadInfo.actionButton);
            DownloadManager.getInstance(getContext()).addToQueue(dl);
        }
    }

    protected void downloadMaterials(DownloadInfo downloadInfo) {

        // Each call makes a fresh downloader, with no readiness guard and no queue entry. On
        // completion, the file at the returned path is shown with displayFile from the base
        // controller.
        AsyncFileDownloader downloadMaterial = new AsyncFileDownloader(downloadInfo.actionButton, new AsyncFileDownloader.DownloadListener() {
            @Override
            public void onComplete(String filePath) {
                // show downloaded file
                displayFile(filePath);
            }
        }, getActivity().getWindow());
        downloadMaterial.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadInfo.url, DownloadManager.getInstance(getContext()).getDownloadPath(), downloadInfo.filename);
    }

    protected ActionButtonView createActionButtonView(ViewGroup view, String icon, String text) {
        // The layout name is action_button_view followed by AppConfig's text direction string, so
        // each direction can have its own button layout.
        Integer viewId = ResourceMap.getInstance().getLayoutId(getActivity().getBaseContext(), "action_button_view" + AppConfig.getInstance().getTextDirection());
        // Inflating with the parent but attachToRoot false gives the view layout params generated
        // by the parent without adding it yet. The cast below needs those to be LinearLayout
        // params, so the parent passed in must be a LinearLayout.
        ActionButtonView actionButtonView = (ActionButtonView)getActivity().getLayoutInflater().inflate(viewId, view, false);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)actionButtonView.getLayoutParams();
        // Only a bottom margin, from R.dimen.action_button_margin, spaces the stacked buttons.
        params.setMargins(0, 0, 0, (int)getResources().getDimension(R.dimen.action_button_margin));
        actionButtonView.setLayoutParams(params);
        // Clears any progress state before the button is shown.
        actionButtonView.resetProgress();
        actionButtonView.setIcon(icon);
        // A null text leaves the label for the caller to set, as the materials and transcript
        // buttons do.
        if (text != null) {
            actionButtonView.setLabel(AppConfig.getInstance().getTranslatedText(text));
        }

        // The button is attached only after it is fully configured.
        view.addView(actionButtonView);

        return actionButtonView;
    }

    /**
     * Fills a TextView with the item's value for configField plus an icon taken from the config
     * key configIcon and drawn in FontAwesome.otf through a span. An empty or missing value hides
     * the view instead.
     */
    protected void setLabel(int viewId, String configField, String configIcon) {
        // update labels
        final Map data = (Map)extraConfig.get("data");

        Typeface iconFont = FontMap.getInstance().getTypeface(getActivity().getBaseContext(), "FontAwesome.otf");
        TextView labelView = (TextView)view.findViewById(viewId);
        String labelText = FeedFieldUtils.getLabelForItem(data, extraConfig, configField);
        labelView.setTypeface(AppConfig.getInstance().getCurrentFont(labelView.getTypeface()));
        if (labelText != null && !labelText.isEmpty()) {

            // Html.fromHtml turns the configured HTML entity text into the icon character.
            String iconString = Html.fromHtml(AppConfig.getInstance().getString(configIcon)).toString();

            // icon goes after the text for left-to-right, before it otherwise
            if (AppConfig.getInstance().isTextDirectionLeft()) {
                Spannable span = new SpannableString(labelText + " " + iconString);
                // For example, label Daily (5 characters) and a one-character icon give Daily, a
                // space and the icon, length 7, so the span covers 6 to 7.
                // SPAN_EXCLUSIVE_INCLUSIVE makes text appended at its end take the icon font too.
                span.setSpan(new CustomTypefaceSpan(iconFont), span.length() - iconString.length(), span.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                labelView.setText(span);
            } else {
                Spannable span = new SpannableString(iconString + " " + labelText);
                // Here the icon leads, so the span runs from 0 to the icon length, which is 1 for
                // a single character.
                span.setSpan(new CustomTypefaceSpan(iconFont), 0, iconString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                labelView.setText(span);
            }
        }
        else {
            if (labelView != null) {
                labelView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds one download request so it can wait in requestedDownload across a permission request
     * and then be handed to downloadFile or downloadMaterials.
     */
    private class DownloadInfo {

        protected String url;
        protected Map<String, Object> data;
        protected String filename;
        protected ActionButtonView actionButton;
    }

    /**
     * Called once from TextEllipsizeListener. Each later tap flips the description between
     * collapsed and expanded and rewrites the readMore text to match.
     */
    protected void makeDescriptionExpandable() {

        descriptionLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // A line count above the layout limit is treated as expanded. With maxLines 3, an
                // expanded text of 7 lines collapses back to 3, while a count of 3 or fewer
                // expands.
                if (descriptionLabel.getLineCount() > maxLines) {
                    descriptionLabel.setMaxLines(maxLines);
                    Typeface font = FontMap.getInstance().getTypeface(getActivity().getBaseContext(), "FontAwesome.otf");
                    String readMoreText = AppConfig.getInstance().getTranslatedText("read more");
                    // Collapsing shows read more with one icon code and expanding shows read less
                    // with another, each drawn in FontAwesome.otf on the last character only.
                    String readMoreIcon = Html.fromHtml("&#xf0d7;").toString();
                    Spannable span = new SpannableString(readMoreText + " " + readMoreIcon);
                    span.setSpan( new CustomTypefaceSpan(font), span.length()-readMoreIcon.length(), span.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE );
                    readMore.setText(span);
                }
                else {
                    // 999 lines serves as the expanded limit, so a longer text would still be cut
                    // there.
                    descriptionLabel.setMaxLines(999);

                    Typeface font = FontMap.getInstance().getTypeface(getActivity().getBaseContext(), "FontAwesome.otf");
                    String readMoreText = AppConfig.getInstance().getTranslatedText("read less");
                    String readMoreIcon = Html.fromHtml("&#xf0d8;").toString();
                    Spannable span = new SpannableString(readMoreText + " " + readMoreIcon);
                    span.setSpan( new CustomTypefaceSpan(font), span.length()-readMoreIcon.length(), span.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE );
                    readMore.setText(span);
                }
            }
        });
    }

    /**
     * Reacts only to the first report that the text is ellipsized. It then shows the read more
     * link, removes every ellipsize listener so it cannot run again, and hands clicks over to
     * makeDescriptionExpandable. A report of false changes nothing.
     */
    private class TextEllipsizeListener implements EllipsizingTextView.EllipsizeListener {

        public TextEllipsizeListener() {}

        @Override
        public void ellipsizeStateChanged(boolean ellipsized) {

            if (ellipsized) {
                Typeface font = FontMap.getInstance().getTypeface(getActivity().getBaseContext(), "FontAwesome.otf");
                String readMoreText = AppConfig.getInstance().getTranslatedText("read more");
                String readMoreIcon = Html.fromHtml("&#xf0d7;").toString();
                Spannable span = new SpannableString(readMoreText + " " + readMoreIcon);
                span.setSpan( new CustomTypefaceSpan(font), span.length()-readMoreIcon.length(), span.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE );
                readMore.setText(span);
                readMore.setVisibility(View.VISIBLE);
                descriptionLabel.removeAllEllipsizeListeners();
                makeDescriptionExpandable();
            }
        }
    }
}
