/*
 * The host's part of web views: the device's WebView reports each load to its client as a browser
 * engine does: the page starts, then finishes; a page that cannot be had (a host under .invalid,
 * which never resolves, or a file that is missing) starts, fails, then finishes. Each load is an
 * entry of the view's history; going back or forward loads that entry again.
 */
package host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class SystemWeb extends ShadowWebView {
    @RealObject
    private WebView view;
    private final List<String> history = new ArrayList<>();
    private int current = -1;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        visit(url);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        visit(baseUrl != null ? baseUrl : "about:blank");
    }

    @Implementation
    @Override
    protected boolean canGoBack() {
        return current > 0;
    }

    @Implementation
    @Override
    protected boolean canGoForward() {
        return current < history.size() - 1;
    }

    @Implementation
    @Override
    protected void goBack() {
        if (canGoBack()) {
            load(history.get(--current));
        }
    }

    @Implementation
    @Override
    protected void goForward() {
        if (canGoForward()) {
            load(history.get(++current));
        }
    }

    private void visit(String url) {
        history.subList(current + 1, history.size()).clear();
        history.add(url);
        current++;
        load(url);
    }

    private void load(String url) {
        WebViewClient client = getWebViewClient();
        if (client == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        new Handler(Looper.getMainLooper()).post(() -> {
            client.onPageStarted(view, url, null);
            if (uri.getHost() != null && uri.getHost().endsWith(".invalid")) {
                client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
            } else if ("file".equals(uri.getScheme()) && !new File(uri.getPath()).exists()) {
                client.onReceivedError(view, WebViewClient.ERROR_FILE_NOT_FOUND, "net::ERR_FILE_NOT_FOUND", url);
            }
            client.onPageFinished(view, url);
        });
    }
}
