/*
 * Shows a web page inside a section. createRootSectionView builds a WebView sized from the JS
 * object's width and height, can block drag scrolling, enables JavaScript and emits a "loaded"
 * event with the URL to the JS section each time a page finishes. configure and the proxy's
 * refresh both load the section's url, reloading instead when it equals the WebView's original
 * URL. The proxy also lets JavaScript read the current URL and run scripts in the page.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.me_at.javascript.JSCoreBridge;

public class WebViewSection extends Section {
    private WebView mWebView;
    Float widthDpJSV;
    Float heightDpJSV;
    /**
     * Property names read from the JS section object.
     */
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String URL = "url";
    public static final String NONE = "none";
    public static final String FILL = "fill";
    public static final String FIT = "fit";
    public static final String STRETCH = "stretch";
    public static final String SCROLL_ENABLED = "scrollable";
    BitmapFactory.Options options;

    @Override
    View createRootSectionView(Context context, JSObject jsSection, Float requiredWidth) {
        mWebView = new WebView(context);

        JSCoreBridge jsCoreBridge = mJSCoreBridge;
        // Missing width or height reads as 0; the values are truncated to int (120.7 becomes 120)
        // and passed unconverted to createMarginLayoutParams.
        widthDpJSV = jsCoreBridge.getFloat(jsSection, WIDTH, 0f);
        heightDpJSV = jsCoreBridge.getFloat(jsSection, HEIGHT, 0f);

        mWebView.setLayoutParams(createMarginLayoutParams(widthDpJSV.intValue(), heightDpJSV.intValue()));

        // Disable scrolling: swallow move events and hide the scroll bars.
        boolean scrollable = jsCoreBridge.getBoolean(jsSection, SCROLL_ENABLED, true);
        if(!scrollable) {
            mWebView.setVerticalScrollBarEnabled(scrollable);
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_MOVE is consumed, so drags never reach the WebView while down
                    // and up events still pass through and taps keep working.
                    return (event.getAction() == MotionEvent.ACTION_MOVE);
                }
            });

            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setHorizontalScrollBarEnabled(false);
        }

        // WebViewClient allows you to handle
        // onPageFinished and override Url loading.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                JSCoreBridge jsCoreBridge = mJSCoreBridge;
                // Calls the JS section's emit function with the event name "loaded" and the
                // finished URL.
                jsCoreBridge.invoke(mJsSection, "emit", "loaded", url);
            }
        });

        return mWebView;
    }

    public WebViewSection(Context context, JSObject jsSection, Float requiredWidth) {
        super(context, jsSection, requiredWidth);
    }

    @Override
    public void configure() {
        try {
            super.configure();
            updateWebView();

        } catch (JSException ex) {
            ex.printStackTrace();
        }
    }

    private void updateWebView() {
        JSCoreBridge jsCoreBridge = mJSCoreBridge;

        // With no url property the view loads about:blank.
        String url = jsCoreBridge.getString(mJsSection, URL, "about:blank");
        // Before any load getOriginalUrl gives null, so the comparison fails and the first call
        // always uses loadUrl.
        if(url.equals(mWebView.getOriginalUrl())) {
            mWebView.reload();
        } else {
            mWebView.loadUrl(url);
        }
    }

    @Override
    protected SectionProxy getProxy(JSContext context) throws JSException {
        return new WebViewSectionProxy(context);
    }

    class WebViewSectionProxy extends SectionProxy implements WebViewSectionJsExport {
        public WebViewSectionProxy(JSContext c) throws JSException {
            super(c);

            JSCoreBridge.getInstance().proxyMethods(this, WebViewSectionJsExport.class);
        }

        @Override
        public String currentURL() {
            // Reports the WebView's current URL, which can differ from the configured url after
            // navigation inside the page.
            return mWebView.getUrl();
        }

        @Override
        public void evaluateJavascript(String x) {
            try {
                // The result callback is null, so the script's return value is discarded, and any
                // exception is caught and dropped.
                mWebView.evaluateJavascript(x, null);
            } catch(Exception ex) {

            }
        }

        @Override
        public void refresh() {
            // Base refresh runs first, then the page is loaded or reloaded from the current url
            // property.
            super.refresh();
            updateWebView();
        }
    }

    interface WebViewSectionJsExport extends JsExport {
        String currentURL();

        void evaluateJavascript(String script);

        void refresh();
    }
}
