/*
 * Hosts an in-app WebView browser on the mobile site, with back, forward, home, refresh and
 * copy-URL controls, and watches its traffic for .mp4 addresses. WebClientClass sees navigations
 * and resource loads, and the isWaitingForVideo latch lets the first .mp4 match through. The match
 * is stored in videoUrl, and processVideo gives it a time-based videoId and shows a confirm
 * dialog. The dialog's buttons come back to onClick, which either stores a VideoInfo row and opens
 * DownloadActivity or opens StreamingVideoActivity with videoUrl and videoId. onPageFinished keeps
 * the URL bar, currentUrl and the back/forward icons in step with the WebView history.
 */
package com.telvonor.facebookvideosaver.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telvonor.facebookvideosaver.R;
import com.telvonor.facebookvideosaver.db.FbDatabase;
import com.telvonor.facebookvideosaver.db.VideoInfo;
import com.telvonor.facebookvideosaver.db.VideoInfoDAO;
import com.telvonor.facebookvideosaver.ui.DownloadActivity;
import com.telvonor.facebookvideosaver.ui.MainActivity;
import com.telvonor.facebookvideosaver.ui.SplashActivity;
import com.telvonor.facebookvideosaver.ui.StreamingVideoActivity;
import com.telvonor.facebookvideosaver.utils.ConnectionDetector;
import com.telvonor.facebookvideosaver.utils.Constants;
import com.telvonor.facebookvideosaver.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

@SuppressLint("SetJavaScriptEnabled")
public class FbFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "FbFragment";
    /**
     * Request code checked in onRequestPermissionsResult; a result under any other code shows the
     * permission banner again.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Cast from getActivity in onAttach, so the host must be a MainActivity or the cast throws
     * ClassCastException.
     */
    private MainActivity activity;
    private Context context;
    private WebView webView;
    private ImageView webBack;
    private ImageView webCopy;
    private ImageView webHome;
    private ImageView webNext;
    private ImageView webRefresh;
    private Button btnAllow;
    private LinearLayout layoutPermission;

    private AlertDialog noInternetDialog;
    private AlertDialog actionDialog;
    private Dialog loadingProgress;
    private SwipeRefreshLayout swipeRefreshLayout;

    private ConnectionDetector connectionDetector;

    private EditText webUrl;

    /**
     * Page loaded by the home button and after a main-frame load error while online.
     */
    private String fbAddress = "https://m.facebook.com/";
    /**
     * Set in onPageFinished and copied to the clipboard by the copy button.
     */
    private String currentUrl = "https://m.facebook.com/";
    /**
     * Set by WebClientClass when an .mp4 address is found; saved on download and passed on for
     * streaming.
     */
    private String videoUrl;
    /**
     * Time-based key from processVideo, shared by the database row and both activity intents.
     */
    private String videoId;
    /**
     * One-shot latch for video detection. It is cleared on the first ".mp4" URL seen and set again
     * in processVideo, or when a link holds no video address, so later .mp4 URLs are ignored while
     * one is being processed.
     */
    boolean isWaitingForVideo = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        activity = (MainActivity) getActivity();
        // Built here because it needs the context; onClick and onReceivedError query it for
        // connectivity.
        connectionDetector = new ConnectionDetector(context);
    }

    @Nullable
    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_fb, container, false);

        layoutPermission = view.findViewById(R.id.layout_permission);

        btnAllow = view.findViewById(R.id.btn_allow);
        btnAllow.setOnClickListener(this);

        webBack = view.findViewById(R.id.back);
        webNext = view.findViewById(R.id.next);
        webHome = view.findViewById(R.id.home);
        webRefresh = view.findViewById(R.id.refresh);
        webCopy = view.findViewById(R.id.copy);
        webUrl = view.findViewById(R.id.url);

        // Both history buttons start disabled and grey; setBack and setForward update them after
        // each finished page.
        webBack.setEnabled(false);
        webBack.getDrawable().setColorFilter(getResources().getColor(R.color.color9a9a9a), PorterDuff.Mode.SRC_ATOP);
        webNext.setEnabled(false);
        webNext.getDrawable().setColorFilter(getResources().getColor(R.color.color9a9a9a), PorterDuff.Mode.SRC_ATOP);

        webBack.setOnClickListener(this);
        webNext.setOnClickListener(this);
        webHome.setOnClickListener(this);
        webRefresh.setOnClickListener(this);
        webCopy.setOnClickListener(this);

        webView = view.findViewById(R.id.web_view);

        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        // Pull-to-refresh reloads the page; onPageFinished stops the spinner when the load ends.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            webView.reload();
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        });

        // On API 19 and up the WebView draws on a hardware layer, below that in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Wide viewport with overview mode fits the page width to the screen; JavaScript and DOM
        // storage are on for the site's scripts.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        // A fixed mobile user agent is sent with every request from this WebView.
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        // Remote debugging of page contents is on only when the app's FLAG_DEBUGGABLE bit is set.
        webView.setWebContentsDebuggingEnabled(
                (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                // Page console output goes to logcat with its line number and source.
                Log.d(TAG, cmsg.message() + " -- From line "
                        + cmsg.lineNumber() + " of "
                        + cmsg.sourceId());
                return super.onConsoleMessage(cmsg);
            }
        });
        // WebClientClass handles navigation, resource loads, load errors and page-finished
        // updates.
        webView.setWebViewClient(new WebClientClass());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }
        });
        // Permission is checked before the first load; the banner hides at once when access is
        // already granted.
        checkAndRequestPermission();
        // The URL bar is filled here by hand because onPageFinished only updates it once this load
        // ends.
        webView.loadUrl("https://m.facebook.com");
        webUrl.setText("https://m.facebook.com");

        return view;
    }

    /**
     * When write access to external storage is missing, asks for it through the host activity with
     * PERMISSION_REQUEST_CODE and leaves the banner as it is. When access is already granted,
     * hides the banner.
     */
    private void checkAndRequestPermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        } else {
            layoutPermission.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the banner only for this request code with a first result of granted; an empty result
     * array, a denial or another code makes it visible.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            layoutPermission.setVisibility(View.GONE);
        } else {
            layoutPermission.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes WebView events: navigations and resource loads are scanned for .mp4 addresses,
     * main-frame errors fall back home, and finished pages refresh the toolbar.
     */
    public class WebClientClass extends WebViewClient {

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            if (!url.contains(".mp4")) {
                view.loadUrl(url);
            } else {
                if (isWaitingForVideo) {
                    isWaitingForVideo = false;
                    try {
                        showProgress();
                        // The video address sits between "src=" and "&source" in the decoded link
                        String decodedUrl = URLDecoder.decode(url, "ASCII");
                        if (decodedUrl.contains("src=") && decodedUrl.contains("&source")) {
                            videoUrl = decodedUrl.substring(decodedUrl.indexOf("src="), decodedUrl.indexOf("&source"));
                            videoUrl = videoUrl.substring(videoUrl.indexOf("https:"));
                            processVideo();
                        } else {
                            // No video address in this link, so the next .mp4 link is still
                            // looked at.
                            isWaitingForVideo = true;
                        }
                        // The spinner from showProgress is closed on both branches before the link
                        // is consumed.
                        if (loadingProgress != null && loadingProgress.isShowing()) {
                            loadingProgress.dismiss();
                        }
                        return true;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (url.contains(".mp4") && isWaitingForVideo) {
                isWaitingForVideo = false;
                try {
                    String decodedUrl = URLDecoder.decode(url, "ASCII");
                    // The latch was cleared just above; processVideo sets it again once the
                    // address is taken.
                    if (decodedUrl.contains(".mp4")) {
                        videoUrl = decodedUrl;
                        processVideo();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // When a page itself fails to load, the home page is loaded only while a connection
            // exists. When offline the error page stays. A failed image or script changes nothing.
            if (request.isForMainFrame() && connectionDetector.isConnectingToInternet()) {
                view.loadUrl(fbAddress);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webUrl.setText(url);
            currentUrl = url;
            LogUtil.d(TAG, "Current url: " + url);
            // setBack and setForward call getResources, which needs an attached fragment, so
            // toolbar updates are skipped once detached.
            if (isAdded()) {
                setBack();
                setForward();
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }
    }

    /**
     * Re-arms the isWaitingForVideo latch and gives the found video a new id. The id is the current
     * time in milliseconds as a string, e.g. "1700000000000", and serves as the database key and
     * the intent extra.
     */
    private void processVideo() {
        isWaitingForVideo = true;
        videoId = String.valueOf(System.currentTimeMillis());
        // The dialog reads videoUrl and videoId only when a button is pressed, so a newer find
        // before that replaces the pending video.
        showConfirmActionDialog();
        LogUtil.d(TAG, "subStringUrl = " + videoUrl);
    }

    /**
     * Builds the non-cancelable loading dialog once and reuses it; a copy already showing is
     * dismissed first so show is not stacked.
     */
    private void showProgress() {
        if (loadingProgress != null && loadingProgress.isShowing()) {
            loadingProgress.dismiss();
        }

        if (loadingProgress == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View view = getLayoutInflater().inflate(R.layout.loading_progress, null);
            builder.setView(view);
            loadingProgress = builder.create();
            loadingProgress.setCancelable(false);
        }

        // The window background is made transparent so only the inflated layout is drawn.
        loadingProgress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingProgress.setCancelable(false);
        loadingProgress.show();
    }

    /**
     * Runs only while attached, since building the dialog uses getLayoutInflater. The dialog and
     * its three button listeners are made once and reused, and this fragment's onClick handles
     * close, download and watch.
     */
    private void showConfirmActionDialog() {
        if (isAdded()) {
            if (actionDialog != null && actionDialog.isShowing()) {
                actionDialog.dismiss();
            }

            if (actionDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View view = getLayoutInflater().inflate(R.layout.dialog_confirm_download, null);
                ImageView btnClose = view.findViewById(R.id.btn_close);
                Button btnDownload = view.findViewById(R.id.btn_download);
                Button btnWatch = view.findViewById(R.id.btn_watch);

                btnClose.setOnClickListener(this);
                btnDownload.setOnClickListener(this);
                btnWatch.setOnClickListener(this);
                builder.setView(view);
                actionDialog = builder.create();
            }

            actionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Not cancelable, so it closes only through its own buttons.
            actionDialog.setCancelable(false);
            actionDialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        // Toolbar, permission banner and confirm-dialog buttons all land here and are told apart
        // by view id.
        switch (view.getId()) {
            case R.id.btn_allow:
                checkAndRequestPermission();
                break;

            case R.id.back:
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;

            case R.id.next:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                break;

            case R.id.home:
                webView.loadUrl(fbAddress);
                break;
            case R.id.refresh:
                webView.reload();
                break;

            case R.id.btn_close:
                if (actionDialog != null && actionDialog.isShowing()) {
                    actionDialog.dismiss();
                }
                break;

            case R.id.copy:
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies currentUrl, the last finished page, not text typed into the URL bar.
                ClipData clip = ClipData.newPlainText("label", currentUrl);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, currentUrl + " was copied", Toast.LENGTH_SHORT).show();
                break;

            // With a connection, a VideoInfo keyed by videoId is stored as downloading and
            // DownloadActivity opens with that id; without one the no-internet dialog shows.
            case R.id.btn_download:
                if (actionDialog != null && actionDialog.isShowing()) {
                    actionDialog.dismiss();
                }
                if (!connectionDetector.isConnectingToInternet()) {
                    showNoInternetDialog();
                } else {
                    VideoInfo videoInfo = new VideoInfo();
                    videoInfo.setId(videoId);
                    videoInfo.setUrl(videoUrl);
                    videoInfo.setDownloadStatus(Constants.STATUS_DOWNLOADING);

                    VideoInfoDAO videoInfoDAO = FbDatabase.getInstance(context).getVideoInfoDAO();
                    // A row already under this videoId means this find was already queued, so
                    // pressing download twice for one find inserts and opens only once.
                    VideoInfo tmpVideoInfo = videoInfoDAO.queryOnePost(videoId);
                    if (tmpVideoInfo == null) {
                        videoInfoDAO.insert(videoInfo);

                        Intent intent = new Intent(context, DownloadActivity.class);
                        intent.putExtra(Constants.VIDEO_ID, videoId);
                        startActivity(intent);
                    }
                }
                break;

            case R.id.btn_watch:
                if (actionDialog != null && actionDialog.isShowing()) {
                    actionDialog.dismiss();
                }
                if (!connectionDetector.isConnectingToInternet()) {
                    showNoInternetDialog();
                } else {
                    // With a connection, streaming starts here only while the host activity's
                    // isAdLoaded flag is false; when it is true nothing more is done here.
                    if (!activity.isAdLoaded) {
                        streamVideo();
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Built once and reused. Cancel closes it, and the how-to-use row opens SplashActivity with
     * the HOW_TO_USE extra and then closes it. A touch outside does not close it.
     */
    private void showNoInternetDialog() {
        if (noInternetDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View view = getLayoutInflater().inflate(R.layout.dialog_no_internet, null);
            LinearLayout layout = view.findViewById(R.id.layout_how_to_use);
            Button btnCancel = view.findViewById(R.id.btn_cancel);

            btnCancel.setOnClickListener(v -> noInternetDialog.dismiss());
            layout.setOnClickListener(v -> {
                Intent intent = new Intent(context, SplashActivity.class);
                intent.putExtra(Constants.HOW_TO_USE, Constants.HOW_TO_USE);
                startActivity(intent);
                noInternetDialog.dismiss();
            });
            builder.setView(view);
            noInternetDialog = builder.create();
        }

        noInternetDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        noInternetDialog.setCanceledOnTouchOutside(false);
        noInternetDialog.show();
    }

    /**
     * Enables forward and paints it black when the WebView has forward history; otherwise disables
     * it and greys it.
     */
    private void setForward() {
        if (webView.canGoForward()) {
            webNext.setEnabled(true);
            webNext.getDrawable().setColorFilter(getResources().getColor(R.color.colorBlack), PorterDuff.Mode.SRC_ATOP);
        } else {
            webNext.setEnabled(false);
            webNext.getDrawable().setColorFilter(getResources().getColor(R.color.color9a9a9a), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Lets the host ask whether a back press can step through web history.
     */
    public boolean canWebGoBack() {
        return webView.canGoBack();
    }

    /**
     * Steps back in web history while there is any. At the start of the history it greys the
     * button and passes the back press to the host activity.
     */
    public void onBackPress() {
        if (webView.canGoBack()) {
            webBack.setEnabled(true);
            webBack.getDrawable().setColorFilter(getResources().getColor(R.color.colorBlack), PorterDuff.Mode.SRC_ATOP);
            webView.goBack();
        } else {
            webBack.setEnabled(false);
            webBack.getDrawable().setColorFilter(getResources().getColor(R.color.color9a9a9a), PorterDuff.Mode.SRC_ATOP);
            activity.onBackPressed();
        }
    }

    /**
     * Same rule as setForward, for the back button and back history.
     */
    private void setBack() {
        if (webView.canGoBack()) {
            webBack.setEnabled(true);
            webBack.getDrawable().setColorFilter(getResources().getColor(R.color.colorBlack), PorterDuff.Mode.SRC_ATOP);
        } else {
            webBack.setEnabled(false);
            webBack.getDrawable().setColorFilter(getResources().getColor(R.color.color9a9a9a), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Opens the streaming screen for the latest found video, with both extras taken from fields
     * set by WebClientClass and processVideo.
     */
    public void streamVideo() {
        Intent intent = new Intent(context, StreamingVideoActivity.class);
        intent.putExtra(Constants.VIDEO_URL, videoUrl);
        intent.putExtra(Constants.VIDEO_ID, videoId);
        context.startActivity(intent);
    }
}
