/*
 * Runs the cab provider's OAuth sign-in inside a WebView and hands the resulting access token to
 * BookingConfirmActivity. onCreate settles the extras bundle, sets up the WebView and loads the
 * authorization URL from Constants. MyWebViewClient then watches each page and redirect. Finished
 * pages drive a banner: it slides in on the first login page. On the permission page it reports
 * success, runs a script that calls back into MyJavaScriptInterface with the page's username
 * field, and then slides out. A redirect carrying access_token ends the screen by forwarding the
 * token with all incoming extras, while a denied-access redirect ends it with a toast.
 */
package com.galberix.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.galberix.app.R;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.Utils;

/**
 * Class to handle logic of login screen of Ola for the booking cab
 * <p/>
 */
public class OyeWebViewActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private WebView webView;
    /**
     * Extras used by the toolbar title and by the hand-off to BookingConfirmActivity. onCreate
     * takes them from the saved state first, then from the launching intent, and otherwise makes
     * an empty bundle, so the field is never null afterwards.
     */
    private Bundle mExtras = null;
    /**
     * Cleared by the first finished page whose URL contains api/login, so later loads of that page
     * do not replay the banner's slide-in.
     */
    private boolean isFirstPageLoad = true;
    /**
     * The alert banner. MyJavaScriptInterface's constructor assigns this same view back to the
     * field.
     */
    TextView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.oye_webview);

        contentView = (TextView) findViewById(R.id.alert_message);

        // A restored state wins over the intent because onSaveInstanceState copies mExtras into
        // it, so cab_type and the other extras survive recreation.
        if (savedInstanceState != null)
            mExtras = savedInstanceState;
        else if (getIntent().getExtras() != null)
            mExtras = getIntent().getExtras();

        if (mExtras == null)
            mExtras = new Bundle();

        setToolbar();

        // Init webview
        webView = (WebView) findViewById(R.id.webView1);
        // Clearing history, form data and cache, together with LOAD_NO_CACHE, makes each visit
        // load the authorization page from the network instead of from stored content.
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);

        WebSettings w = webView.getSettings();
        w.setCacheMode(WebSettings.LOAD_NO_CACHE);
        w.setDomStorageEnabled(true);

        webView.getSettings().setJavaScriptEnabled(true);
        // The name "INTERFACE" must match window.INTERFACE in the script injected by
        // onPageFinished. JavaScript is enabled on the line above, before any page loads.
        webView.addJavascriptInterface(new MyJavaScriptInterface(contentView), "INTERFACE");

        WebViewClient webViewClient = new MyWebViewClient();
        webView.setWebViewClient(webViewClient);
        WebChromeClient webChromeClient = new WebChromeClient();
        webView.setWebChromeClient(webChromeClient);

        // Append a custom marker to the User-Agent string
        w.setUserAgentString(w.getUserAgentString() + " galberix");

        // get login url from constants and load in webview
        webView.loadUrl(Constants.getOlaAuthorizationUrl());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putAll(mExtras);
    }

    private void setToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        // Layouts without the toolbar get no title; setTextInToolbar dereferences mToolbar, so it
        // is only reached after this check.
        if (mToolbar == null)
            return;

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        if (mExtras != null) {
            // A missing cab_type gives an empty suffix, so the title is the fixed prefix with a
            // trailing space.
            String cabType = (mExtras.getString("cab_type") != null) ? mExtras.getString("cab_type") : "";
            setTextInToolbar("Book Ola " + cabType);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setTextInToolbar(String inputString) {
        ((TextView) mToolbar.findViewById(R.id.place_name_tv)).setText(inputString);
    }

    /*
        Passes the access token on to BookingConfirmActivity and closes this screen
    */
    private void setAccessTokenAndRedirectToBookingPage(String accessToken) {
        // Puts the token into mExtras under ACCESS_TOKEN_FROM_INTENT and copies the whole bundle,
        // so BookingConfirmActivity also receives cab_type and any other incoming extras; finish
        // takes this screen off the back stack.
        Intent i = new Intent(OyeWebViewActivity.this, BookingConfirmActivity.class);
        mExtras.putString("ACCESS_TOKEN_FROM_INTENT", accessToken);
        i.putExtras(mExtras);
        startActivity(i);
        finish();
    }


    /**
     * Webview client to handle the loading and redirect url of ola oauth
     */
    private class MyWebViewClient extends WebViewClient {

        /**
         * Hides the spinner that onPageStarted showed, then picks the banner action by URL
         * substring: api/login (only the first time) or api/permission. Other pages only hide the
         * spinner.
         */
        @Override
        public void onPageFinished(final WebView view, String url) {

            findViewById(R.id.webview_progress).setVisibility(View.INVISIBLE);
            final TextView wv = (TextView) findViewById(R.id.alert_message);
            if (url.contains("api/login") && isFirstPageLoad) {
                isFirstPageLoad = false;
                // Waits 500 ms and reads the banner height when it runs. Moving from minus that
                // height to 0 slides the banner down into its place over 500 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TranslateAnimation animate = new TranslateAnimation(
                                0,                 // fromXDelta
                                0,                 // toXDelta
                                -wv.getHeight(),                 // fromYDelta
                                0);                // toYDelta
                        wv.setVisibility(View.VISIBLE);
                        animate.setDuration(500);
                        animate.setInterpolator(new AccelerateInterpolator(0.5f));
                        wv.startAnimation(animate);
                    }
                }, 500);


            } else if (url.contains("api/permission")) {
                wv.setText("Logged in Successfully");
                // Runs a script in the loaded page that reads the value of the element with id
                // username and passes it to processContent through the INTERFACE bridge. This
                // relies on that element existing on the permission page.
                view.loadUrl("javascript:window.INTERFACE.processContent(document.getElementById('username').value);");

                // One second later the banner moves up by its own height and is made invisible,
                // which leaves the success text on screen long enough to be read.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TranslateAnimation animate = new TranslateAnimation(
                                0,                 // fromXDelta
                                0,                 // toXDelta
                                0,                 // fromYDelta
                                -wv.getHeight());                // toYDelta
                        wv.setVisibility(View.INVISIBLE);
                        animate.setDuration(500);
                        animate.setInterpolator(new AccelerateInterpolator(0.5f));
                        wv.startAnimation(animate);
                    }
                },1000);
            }

            super.onPageFinished(view, url);
        }

        /*
        Show the progress indicator while a page loads
         */

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            findViewById(R.id.webview_progress).setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the part before '#' is logged, so the fragment that holds the token stays out
            // of the log.
            Log.v("URL", "webview : " + url.split("#")[0]);

            // A URL with access_token opens the booking screen and consumes the navigation. If the
            // parsed token is null or empty, the URL falls through to the super call and loads
            // normally.
            if (url.contains("access_token")) {
                String accessToken = getAccessToken(url);
                if (accessToken != null && !accessToken.isEmpty()) {
                    Log.v("URL", "token received");
                    setAccessTokenAndRedirectToBookingPage(accessToken);
                    return true;
                }
            } else if (url.contains("#error=access_denied")) {
                // A denied-access fragment sets the refreshed flag to Y, asks the user to accept
                // the permission and closes the screen.
                Constants.setRefreshedValue("Y");
                Utils.showToast(OyeWebViewActivity.this, "Please accept permission to book Ola Cab", Toast.LENGTH_LONG);
                finish();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        /*
            Function to extract accessToken from the redirection url
         */
        private String getAccessToken(String redirectionUrl) {

            // Returns the value of the first fragment parameter, whatever its name. For
            // cb#access_token=abc&expires_in=3600, splitting on '#' gives
            // access_token=abc&expires_in=3600, splitting on '&' gives access_token=abc, and
            // splitting on '=' gives abc.
            String[] accessTokenSubString = redirectionUrl.split("#");
            String[] splitedByToken = accessTokenSubString[1].split("&");
            String[] token = splitedByToken[0].split("=");
            return token[1];
        }
    }
    class MyJavaScriptInterface
    {

        public MyJavaScriptInterface(TextView contentView)
        {
            OyeWebViewActivity.this.contentView = contentView;
        }

        @JavascriptInterface
        public void processContent(final String content)
        {
            Log.v("Text", "::::" + content);
            // Saves the page value under the EMAIL_OLA preference. The text update is posted to
            // the banner because WebView calls JavaScript interface methods on a background
            // thread.
            AndroidUtils.setSharedPreference(OyeWebViewActivity.this, "EMAIL_OLA", content);
            contentView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    contentView.setText(content);
                }
            });
        }
    }
}
