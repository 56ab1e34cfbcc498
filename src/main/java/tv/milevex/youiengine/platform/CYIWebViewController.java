/*
 * Wraps an Android WebView so a native engine can drive it. The constructor builds and configures
 * the view on the UI thread, and most of the underscore methods post their WebView work to that
 * thread as well. The inner client turns page-start, finish, error and HTTP-auth callbacks into
 * native notifications posted to the engine queue. Each of those tasks checks for a nonzero
 * handle, so tasks that run after release do nothing. Back and forward availability is cached in
 * atomic flags, so it can be read without touching the WebView.
 */
package tv.milevex.youiengine.platform;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.milevex.youiengine.CYIActivity;
import tv.milevex.youiengine.CYITextureView;

public class CYIWebViewController implements CYIActivity.LifecycleListener
{
  private final static String LOG_TAG = "CYIWebView";
  
  /**
   * Holds at most one pending HTTP auth request and records whether it was cancelled, so the load
   * that follows can be reported as cancelled.
   */
  private class CYIWebViewClient extends WebViewClient
  {
    /**
     * Set in onReceivedHttpAuthRequest and nulled after proceed or cancel, so each request is
     * answered at most once and later calls do nothing.
     */
    private HttpAuthHandler authHandler = null;
    /**
     * Reset on every page start and read in onPageFinished to choose between the cancelled and
     * finished notifications.
     */
    private boolean bAuthenticationCancelled = false;

    /**
     * Atomic because the values are written on the UI thread but may be read from whatever thread
     * calls _canNavigateBack or _canNavigateForward.
     */
    private AtomicBoolean mCanNavigateBack = new AtomicBoolean(false);
    private AtomicBoolean mCanNavigateForward = new AtomicBoolean(false);

    public void authenticate(String username, String password) {
      if(authHandler != null) {
        authHandler.proceed(username, password);
        authHandler = null;
      }
    }
    
    public void cancelAuthentication() {
      if(authHandler != null) {
        bAuthenticationCancelled = true;
        authHandler.cancel();
        authHandler = null;
      }
    }

    public boolean canNavigateBack() {
      return mCanNavigateBack.get();
    }

    public boolean canNavigateForward() {
      return mCanNavigateForward.get();
    }

    @Override
    public void onPageStarted(WebView view, final String url, Bitmap favicon) {
      // Clearing the last reported URL lets a reload of the same page report finished again. For
      // example, after A finishes, mLastResponseUrl is "A"; loading A again resets it to "", so
      // the second finish is not suppressed.
      mLastResponseUrl = "";
      bAuthenticationCancelled = false;

      CYITextureView.postToEngineQueue(new Runnable() {
        public void run() {
          if (nativePointer != 0) {
            nativeNotifyLoadingStarted(nativePointer, url);
          }
        }
      });

      super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, final String url) {
      updateNavigationStatus(view);

      // Only the first finish for a URL since the last page start is reported; a repeated callback
      // with the same url sends nothing.
      if(!mLastResponseUrl.equals(url)) {
        if(bAuthenticationCancelled) {
          //If authentication was cancelled, report the load as cancelled instead of finished
          CYITextureView.postToEngineQueue(new Runnable() {
            public void run() {
              if (nativePointer != 0) {
                nativeNotifyLoadingCancelled(nativePointer);
              }
            }
          });
        } else  {
          // Set here on the UI thread, so a later onPageStarted's reset is not undone by this task.
          mLastResponseUrl = url;
          CYITextureView.postToEngineQueue(new Runnable() {
            public void run() {
              if (nativePointer != 0) {
                nativeNotifyLoadingFinished(nativePointer);
              }
            }
          });
        }
      }
      super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, final String description, String failingUrl) {
      updateNavigationStatus(view);

      CYITextureView.postToEngineQueue(new Runnable() {
        public void run() {
          if (nativePointer != 0) {
            nativeNotifyLoadingErrorOccurred(nativePointer, description);
          }
        }
      });
      super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Mailto links are handed to an external activity, and returning true stops the WebView from
      // loading them. A parse failure or a missing activity falls through to false, so the WebView
      // handles the URL itself.
      if(MailTo.isMailTo(url)) {
        try {
          Intent emailIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
          view.getContext().startActivity(emailIntent);
          return true;
        } catch (URISyntaxException e) {
          Log.e(LOG_TAG, "Failed parse  MailTo URI: " + url + " is a malformed URI.");
        } catch(ActivityNotFoundException e) {
          Log.e(LOG_TAG, "Failed to find an activity to open MailTo URI:" + url + ".");
        }
      }
      return false;
    }

    @Override
    public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler authHandler, final String host, final String realm) {
      // Stored until _authenticate or _cancelAuthentication answers it; until then the request
      // stays pending.
      this.authHandler = authHandler;

      CYITextureView.postToEngineQueue(new Runnable() {
        public void run() {
          if (nativePointer != 0) {
            nativeNotifyAuthRequired(nativePointer, host, realm);
          }
        }
      });
    }

    private void updateNavigationStatus(WebView view) {
      // Must be accessed from the UI thread
      mCanNavigateBack.set(view.canGoBack());
      mCanNavigateForward.set(view.canGoForward());
    }
  };
  
  /**
   * Last URL reported as finished; read and written only in the client's UI-thread callbacks.
   */
  private String mLastResponseUrl = "";

  private CYIActivity mActivity;
  /**
   * Handle passed to every native notification; set to zero on release, and each posted engine
   * task checks it before calling native code.
   */
  private long nativePointer;
  /**
   * Created asynchronously on the UI thread, so it is null until the constructor's runnable runs
   * and again after release; every use checks for null.
   */
  private WebView mWebView;
  private final CYIWebViewClient mWebViewClient = new CYIWebViewClient();
  
  //----------------- Native Methods -----------------
  native void nativeNotifyAuthRequired(long nativeHandle, String hostname, String realm);
  native void nativeNotifyLoadingStarted(long nativeHandle, String url);
  native void nativeNotifyLoadingErrorOccurred(long nativeHandle, String description);
  native void nativeNotifyLoadingFinished(long nativeHandle);
  native void nativeNotifyLoadingCancelled(long nativeHandle);
  native void nativeNotifyViewAvailable(long nativeHandle, View view);
  //--------------------------------------------------

  //-------------------- Lifecycle --------------------
  public CYIWebViewController(CYIActivity activity, long handle)
  {
    nativePointer = handle;
    mActivity = activity;
    // Registered at once so activity start and stop reach the view; removed in
    // _releaseNativePointer.
    mActivity.addLifecycleListener(this);

    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mWebView = new WebView(mActivity);
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Runs after mWebView is assigned, so the task it posts finds a non-null view and disables
        // overscroll from the start.
        _setOverpullEnabled(false);

        // Uses a hardware layer on API 23 and above and a software layer below that.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
          mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
          mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mWebView.setWebViewClient(mWebViewClient);

        WebSettings webViewSettings = mWebView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setUseWideViewPort(true);

        // The view is handed to native code only after it is fully configured and its client is
        // attached.
        CYITextureView.postToEngineQueue(new Runnable() {
          public void run() {
            if (nativePointer != 0) {
              nativeNotifyViewAvailable(nativePointer, mWebView);
            }
          }
        });
      }
    });
  }

  @Override
  public void onActivityStarted(CYIActivity activity) {
    // The null check covers lifecycle events that arrive before the view exists or after it has
    // been destroyed.
    if(mWebView != null) {
      mWebView.onResume();
      mWebView.resumeTimers();
    }
  }

  @Override
  public void onActivityStopped(CYIActivity activity) {
    if(mWebView != null) {
      mWebView.onPause();
      mWebView.pauseTimers();
    }
  }
  //---------------------------------------------------

  //-------------------- Interface --------------------
  private void _loadUrl(final String url) {
    mActivity.runOnUiThread(new Runnable() {
      public void run() {
        if(mWebView != null) {
          mWebView.loadUrl(url);
        }
      }
    });
  }

  private void _loadFile(final String filePath) {
    mActivity.runOnUiThread(new Runnable() {
      public void run() {
        if(mWebView != null) {
          mWebView.loadUrl("file:///" + filePath);
        }
      }
    });
  }

  private void _loadHTML(final String html) {
    mActivity.runOnUiThread(new Runnable() {
      public void run() {
        if(mWebView != null) {
          // Null base and history URLs; the string is loaded as UTF-8 HTML.
          mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
      }
    });
  }

  private void _navigateBack() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(mWebView != null) {
          mWebView.goBack();
        }
      }
    });
  }

  private void _navigateForward() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(mWebView != null) {
          mWebView.goForward();
        }
      }
    });
  }

  private boolean _canNavigateBack() {
    // Returns the cached flag instead of asking the WebView, so it is safe off the UI thread; the
    // value is only as fresh as the last finish or error callback.
    return this.mWebViewClient.canNavigateBack();
  }

  private boolean _canNavigateForward() {
    return this.mWebViewClient.canNavigateForward();
  }

  public void _setDecelerationRate(float decelerationRate) {
    //not implemented
  }

  private void _clearCache() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Removes every cookie held by the process-wide CookieManager, not only the cookies of
        // this view's pages.
        CookieSyncManager.createInstance(mActivity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        // Also clear webview default file caches.
        if(mWebView != null) {
          mWebView.clearCache(true);
        }
      }
    });
  }

  /**
   * Posted to the UI thread so the stored handler is only touched on the thread where
   * onReceivedHttpAuthRequest set it.
   */
  private void _authenticate(final String username, final String password) {
    mActivity.runOnUiThread(new Runnable() {
      public void run() {
        mWebViewClient.authenticate(username, password);
      }
    });
  }

  private void _cancelAuthentication() {
    mActivity.runOnUiThread(new Runnable() {
      public void run() {
        mWebViewClient.cancelAuthentication();
      }
    });
  }

  public void _setOverpullEnabled(final boolean value) {
    mActivity.runOnUiThread(new Runnable() {
      public void run() {
        if(mWebView != null) {
          // Passing true allows overscroll only when the content can scroll; false turns it off
          // entirely.
          int mode = value ? WebView.OVER_SCROLL_IF_CONTENT_SCROLLS : WebView.OVER_SCROLL_NEVER;
          mWebView.setOverScrollMode(mode);
        }
      }
    });
  }

  public void _setScrollEnabled(boolean value) {
    //not implemented
  }

  /**
   * The listener is removed and the handle zeroed at once on the caller's thread, while the view
   * teardown is posted. Any engine task that runs afterwards therefore skips its native call, even
   * if the view has not been destroyed yet.
   */
  private void _releaseNativePointer() {
    mActivity.removeLifecycleListener(this);
    mActivity.runOnUiThread(new Runnable() {
      public void run() {
        if (mWebView != null) {
          if(mWebView.getParent() instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)mWebView.getParent();
            vg.removeView(mWebView);
          }

          // Clear content and release web view.
          mWebView.loadUrl("about:blank");
          mWebView.destroy();
          mWebView = null;
        }
      }
    });

    nativePointer = 0;
  }
  //---------------------------------------------------
}
