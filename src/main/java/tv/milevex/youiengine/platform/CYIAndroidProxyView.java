package tv.milevex.youiengine.platform;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import tv.milevex.youiengine.CYIActivity;
import tv.milevex.youiengine.CYITextureView;

/**
 *	Android Proxy View is a layer to allow a native Android UI view to overlay a YouiEngine
 * Window based view. Use of Android UI Proxy View is necessary to share the screen between
 * native Android views and views rendered using YouiEngine.
 *
 */

public class CYIAndroidProxyView extends AbsoluteLayout
{

	/*	Class Types	*/
	public class SnapshotContainer extends FrameLayout implements ViewTreeObserver.OnPreDrawListener
	{
		private boolean mbRenderToTexture = false;
		private boolean mbDispatchedDraw = false;
		private boolean mbChildViewDirty = false;


		/**
		 * SnapshotContainer Constructor
		 * @param activity
		 */
		SnapshotContainer(CYIActivity activity) 
		{
			super(activity);
		}

		/**
		 * SnapshotContainer toggle texture presentation
		 * @param bRenderToTexture
		 */
		void setRenderToTexture(boolean bRenderToTexture)
		{
			mbRenderToTexture = bRenderToTexture;
		}

		/**
		 * SnapshotContainer Request Snapshot
		 * Invalidates view if view is flagged for render to texture, and a change in child view was detected
		 */
		void requestSnapshot()
		{
			if(mbRenderToTexture && mbChildViewDirty) {
				postInvalidate();
			}
		}

		@Override
		public void addView(View child)
		{
			// add child view tree observer
			ViewTreeObserver observer = child.getViewTreeObserver();
			observer.addOnPreDrawListener(this);
			super.addView(child);
		}

		@Override
		public void removeView(View child)
		{
			// remove child view tree observer
			ViewTreeObserver observer = child.getViewTreeObserver();
			observer.removeOnPreDrawListener(this);
			super.removeView(child);
		}

		/**
		 * Runs before each child draw pass. If the previous pass reached dispatchDraw, the
		 * snapshot is current; otherwise the child changed without a draw, so requestSnapshot must
		 * force one.
		 */
		@Override
		public boolean onPreDraw() {
			// if child is flagged for dispatch draw, reset draw flag
			if(mbDispatchedDraw)
			{
				mbDispatchedDraw = false;
				mbChildViewDirty = false;
			}
			// if child draw not yet dispatched, set flag that child view is dirty
			else
			{
				mbChildViewDirty = true;
			}
			// Returning true lets the draw pass proceed.
			return true;
		}

		@Override
		protected void dispatchDraw(Canvas canvas)
		{
			// if flagged to render proxy view as YouiEngine Texture
			if(mbRenderToTexture)
			{
				// lock canvas to texture surface
				synchronized (mSurfaceLock) {
					Canvas surfaceCanvas;
					// Hardware canvas locking exists only from API 23; older levels or software
					// layers use a software canvas.
					if (isHardwareAccelerated() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						surfaceCanvas = mSurface.lockHardwareCanvas();
					} else {
						surfaceCanvas = mSurface.lockCanvas(null);
					}
					Drawable background = getBackground();
					// Clears the surface to the container's solid background color, or to 0 when
					// the background is not a ColorDrawable.
					surfaceCanvas.drawColor(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0);
					super.dispatchDraw(surfaceCanvas);
					mSurface.unlockCanvasAndPost(surfaceCanvas);
				}
				// The texture update is signalled on the engine queue, not the UI thread.
				CYITextureView.postToEngineQueue(new Runnable() {
					public void run() {
						// lock to ensure texture is not referenced while cleaning
						// up it's texture reference.
						synchronized(mCleanupLock)
						{
							if (!mIsCleanedUp)
							{
								nativeTextureUpdated(mNativePointer);
							}
						}
					}
				});
			}

			// The child is also drawn normally onto the view's own canvas.
			super.dispatchDraw(canvas);
			// notify that dispatch was called on child view
			mbDispatchedDraw = true;
		}
	}

	/*	Native Pointer 	*/
	private long mNativePointer;

	/*	Native Functions 	*/
	native void nativeTextureUpdated(long pointer);
	native int nativeGetTextureHandle(long pointer);
	native void nativeOnTouchOccurred();

	/*	Member Variables	*/
	private final static String LOG_TAG = "CYIAndroidProxyView";
	private View mPlatformView;
	private SnapshotContainer mContainer;
	private CYIActivity activity;
	private SurfaceTexture mSurfaceTexture;
	private Surface mSurface;
	private final Object mSurfaceLock = new Object();
	private final Object mCleanupLock = new Object();
	private int mNativeTextureHandle;
	private int mWidth = 0;
	private int mHeight = 0;
	private boolean mIsCleanedUp = false;

	/*	Lifecycle Methods	*/

	/**
	 * Creates an instance of Android Proxy View
	 * @param activity
	 * @param pointer
	 */
	public CYIAndroidProxyView(final CYIActivity activity, final long pointer)
	{
		super(activity);

		this.activity = activity;
		mNativePointer = pointer;

		// The SurfaceTexture wraps a texture handle owned by native code, and the Surface lets
		// Android canvases draw into it.
		mNativeTextureHandle = nativeGetTextureHandle(mNativePointer);
		mSurfaceTexture = new SurfaceTexture(mNativeTextureHandle);
		mSurface = new Surface(mSurfaceTexture);

		// add Android Proxy View to activity on ui thread
		final CYIAndroidProxyView thisReference = this;
		// View hierarchy changes must run on the UI thread, so mContainer stays null until this
		// runnable runs; later methods check for null.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				setLayoutAnimation(null);
				mContainer = new SnapshotContainer(activity);
				mContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				addView(mContainer);
				activity.addPlatformView(thisReference);
			}
		});
	}

	/**
	 * Updates the Surface Texture
	 * Requests snapshot of the SnapShotContainer used to store a bitmap of a dirty Platform View
	 */
	public void update()
	{
		// Failures from updateTexImage are ignored, for example when no new frame is ready or the
		// surface was replaced.
		try
		{
			mSurfaceTexture.updateTexImage();
		}
		catch(Exception ignored)
		{
		}

		if (mContainer != null)
		{
			mContainer.requestSnapshot();
		}
	}

	/*	Queue Methods	*/

	/**
	 * Release Platform View
	 * Remove view from container layout
	 */
	private void releasePlatformView()
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(mPlatformView != null && mContainer != null)
				{
					mContainer.removeView(mPlatformView);
				}
				mPlatformView = null;
			}
		});
	}

	/*	Touch Handling	*/

	/**
	 * Called when touch event has occurred
	 * Notifies YouiEngine that a touch event has occurred
	 * @param ev the MotionEvent object containing full information about the event
	 * @return super implementation of onInterceptTouchEvent
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		nativeOnTouchOccurred();
		return super.onInterceptTouchEvent(ev);
	}

	/*	Bridge Methods	*/

	/**
	 * Update the SurfaceTexture Handle
	 */
	private void _updateSurfaceTextureHandle()
	{
		synchronized(mSurfaceLock)
		{
			mNativeTextureHandle = nativeGetTextureHandle(mNativePointer);

			// The old pair is released before it is replaced. Size is re-applied because a new
			// SurfaceTexture starts without the last size from _setViewRectangle.
			mSurface.release();
			mSurfaceTexture.release();
			mSurfaceTexture = new SurfaceTexture(mNativeTextureHandle);
			mSurface = new Surface(mSurfaceTexture);
			mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
		}
		update();
	}

	/**
	 * Set Platform View
	 * @param contents
	 */
	private void _setPlatformView(View contents)
	{
		// Queued before the add runnable, so the old view is removed before the new one is
		// attached.
		releasePlatformView();

		// adds platform view to the container layout on UI Thread
		activity.runOnUiThread(new Runnable() {
			public void run() {
				mPlatformView = contents;
				mPlatformView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				if(mContainer != null)
				{
					mContainer.addView(mPlatformView);
				}
			}
		});
	}

	/**
	 * Set the view rectangle at the provided coordinates and dimensions
	 * @param x, x coordinate for location of view
	 * @param y, y coordinate for location of view
	 * @param w, width of view
	 * @param h, height of view
	 */
	public void _setViewRectangle(final int x, final int y, final int w, final int h)
	{
		// set width and height
		mWidth = w;
		mHeight = h;

		// set the default buffer size of surface to provided width and height
		mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);

		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mContainer != null) {
					// if current container width and height do not match updated width and height,
					// set layout parameters
					if (w != mContainer.getWidth() || h != mContainer.getHeight())
					{
						// Position stays 0,0 in the layout; x and y are applied as translation
						// instead.
						mContainer.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, 0, 0));
					}
					// set the location of the container layout
					mContainer.setTranslationX(x);
					mContainer.setTranslationY(y);
				}
			}
		});
	}

	/**
	 * Sets visibility of proxy container
	 * Allows visibility to be controlled from YouiEngine
	 * @param bVisible, flag for visibility of container layout
	 */
	public void _setVisibility(final boolean bVisible)
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mContainer != null) {
					mContainer.setVisibility(bVisible ? VISIBLE : GONE);
				}
			}
		});
	}

	/**
	 * Sets the background color of the proxy container
	 * @param color, background color of container layout
	 */
	public void _setBackgroundColor(final int color)
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mContainer != null) {
					mContainer.setBackgroundColor(color);
				}
			}
		});
	}

	/**
	 * Cleanup shared object's data
	 */
	public void _cleanup()
	{
		synchronized(mCleanupLock)
		{
			// After this point queued texture updates no longer call native code with the pointer.
			mIsCleanedUp = true;
		}

		final CYIAndroidProxyView thisReference = this;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.removePlatformView(thisReference);
				// Released once the view is out of the layout and draws no more into the surface.
				synchronized (mSurfaceLock) {
					mSurface.release();
					mSurfaceTexture.release();
				}
			}
		});
	}

	/**
	 * Toggle texture presentation mode
	 * @param bRenderToTexture, flag to render to texture if true
	 */
	public void _toggleTexturePresentation(final boolean bRenderToTexture)
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mContainer != null) {
					mContainer.setRenderToTexture(bRenderToTexture);
					// Invalidating forces a draw so the new mode takes effect at once.
					mContainer.invalidate();
				}
			}
		});
	}
	
}
