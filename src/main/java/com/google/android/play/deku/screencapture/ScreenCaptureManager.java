package com.google.android.play.deku.screencapture;

import android.content.Context;
import android.hardware.display.VirtualDisplay;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.View;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the lifecycle of external screen capture sessions, keyed by capture session id.
 * The content of the root view is shown on a VirtualDisplay per session through a child
 * SurfaceControl of the root view's SurfaceControl.
 */
public final class ScreenCaptureManager {

  /**
   * Concurrent map, but every compound check-then-act on it happens under lock.
   */
  private final Map<Long, CaptureSession> sessionCaptures = new ConcurrentHashMap<>();
  // Lock to protect rootView and rootSurfaceControl
  private final Object lock = new Object();
  private final SurfaceControlUtil surfaceControlUtil;
  private final SurfaceProjector projector;
  private View rootView = null;
  private SurfaceControl rootSurfaceControl = null;

  public ScreenCaptureManager(Context context) {
    this(context, new SurfaceControlUtil());
  }

  private ScreenCaptureManager(Context context, SurfaceControlUtil surfaceControlUtil) {
    this.surfaceControlUtil = surfaceControlUtil;
    this.projector = new SurfaceProjector(context, CaptureDefaults.DEFAULT_CONFIG);
  }

  /**
   * Example: target 540 and root 1080 give 0.5; a target of 2160 gives 1.0 because scaling never
   * exceeds 1.
   */
  private static final float scaleFactor(int targetDimension, int rootDimension) {
    // A root view that is not laid out yet has width 0 and makes start throw; setRootView keeps
    // the sessions off such a view.
    if (rootDimension == 0) {
      throw new IllegalArgumentException(
          "Cannot calculate scale factor: parent root view dimension is zero.");
    }
    if (targetDimension > rootDimension) {
      Log.w(TAG, "Upscaling is not supported. Setting scale factor to 1.0f.");
      return 1.0f;
    }
    return (float) targetDimension / rootDimension;
  }

  /** Sets the root View whose content will be captured. This is required for the capture to work. */
  public final void setRootView(View view) {
    synchronized (lock) {
      View previousRootView = this.rootView;
      this.rootView = view;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // With no sessions only the view is stored; rootSurfaceControl is fetched lazily by
        // startCapture.
        if (!sessionCaptures.isEmpty()) {
          // A view that is not laid out yet can't be scaled to, so the sessions aren't moved to it.
          SurfaceControl surfaceControl =
              view.getWidth() == 0 || view.getHeight() == 0
                  ? null
                  : surfaceControlUtil.getSurfaceControl(view);
          if (surfaceControl == null) {
            Log.w(TAG, "Failed to get SurfaceControl for new root view.");
            // Returning here keeps the sessions on the old root's children, and rootView on the
            // old view with them.
            this.rootView = previousRootView;
            return;
          }

          this.rootSurfaceControl = surfaceControl;
          // Move every ongoing capture onto a child of the new root's SurfaceControl.
          for (CaptureSession ongoingCapture : sessionCaptures.values()) {
            // The old child is released before the new one exists, so a failure below leaves this
            // session with a released control.
            ongoingCapture.surfaceControl.release();
            SurfaceControl newSurfaceControl =
                surfaceControlUtil.createChildSurfaceControl(surfaceControl);

            ongoingCapture.surfaceControl = newSurfaceControl;
            ongoingCapture.presentation.dismiss();
            try {
              ongoingCapture.presentation =
                  projector.showPresentation(
                      ongoingCapture.virtualDisplay,
                      newSurfaceControl,
                      new ScaleFactor(
                          scaleFactor(ongoingCapture.size.width, rootView.getWidth()),
                          scaleFactor(ongoingCapture.size.height, rootView.getHeight())));
            } catch (RuntimeException presentationError) {
              newSurfaceControl.release();
              // Sessions already moved stay on the new root and the rest keep released controls;
              // the exception leaves the loop part way.
              throw new IllegalStateException(
                  "Failed to create/show SurfaceControlPresentation", presentationError);
            }
          }
        }
      }
    }
  }

  /**
   * Creates the capture resources for the session described by the bundle, using the root view
   * as the content source.
   */
  public final void startCapture(Bundle captureParams) {
    // A missing id reads as 0, so such bundles all share session 0.
    long captureId = captureParams.getLong(KEY_CAPTURE_SESSION_ID);
    synchronized (lock) {
      View currentRootView = this.rootView;
      if (currentRootView == null) {
        Log.w(TAG, "rootView is null, cannot get SurfaceControl for session: " + captureId);
        return;
      }
      // Called before any SurfaceControl work.
      surfaceControlUtil.ensureSupported();
      if (rootSurfaceControl == null) {
        rootSurfaceControl = surfaceControlUtil.getSurfaceControl(currentRootView);
      }
      // A repeated start for the same id is a no-op and keeps the first session's size and
      // surface.
      if (sessionCaptures.containsKey(captureId)) {
        Log.d(TAG, "Capture resources already exist for session: " + captureId);
        return;
      }
      SurfaceControl childSurfaceControl =
          surfaceControlUtil.createChildSurfaceControl(rootSurfaceControl);

      Surface surface = captureParams.getParcelable(KEY_CAPTURE_SURFACE);
      // Returns after childSurfaceControl was created, so that child is released first.
      if (surface == null) {
        Log.w(TAG, "Surface is null, cannot create VirtualDisplay");
        childSurfaceControl.release();
        return;
      }
      int captureWidth = captureParams.getInt(KEY_CAPTURE_SURFACE_WIDTH);
      int captureHeight = captureParams.getInt(KEY_CAPTURE_SURFACE_HEIGHT);

      VirtualDisplay virtualDisplay;
      SurfaceControlPresentation presentation;
      try {
        // The scale is taken first, so a root view that is not laid out throws before any display
        // exists; if showing fails, the projector releases the display itself.
        ScaleFactor scale =
            new ScaleFactor(
                scaleFactor(captureWidth, currentRootView.getWidth()),
                scaleFactor(captureHeight, currentRootView.getHeight()));
        virtualDisplay =
            projector.createVirtualDisplay(
                "ScreenCapture_" + captureId, surface, captureWidth, captureHeight);
        presentation = projector.showPresentation(virtualDisplay, childSurfaceControl, scale);
      } catch (RuntimeException captureError) {
        // Nothing is stored, so the child is released here.
        childSurfaceControl.release();
        throw captureError;
      }
      sessionCaptures.put(
          captureId,
          new CaptureSession(
              new CaptureSize(captureWidth, captureHeight),
              virtualDisplay,
              childSurfaceControl,
              presentation));
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "Capture resources created for session: " + captureId);
      }
    }
  }

  /**
   * Releases the capture resources of the session described by the bundle, and the root
   * SurfaceControl once no session is left.
   */
  public final void stopCapture(Bundle captureParams) {
    long captureId = captureParams.getLong(KEY_CAPTURE_SESSION_ID);
    synchronized (lock) {
      // An unknown id is tolerated; the root release below still runs.
      CaptureSession capture = sessionCaptures.get(captureId);
      if (capture != null) {
        capture.surfaceControl.release();
        capture.virtualDisplay.release();
        capture.presentation.dismiss();
        sessionCaptures.remove(captureId);
        Log.d(TAG, "Capture resources removed for session: " + captureId);
      }

      // The root control is dropped once the last session ends, so the next start fetches it
      // again.
      if (sessionCaptures.isEmpty() && this.rootSurfaceControl != null) {
        surfaceControlUtil.releaseRootSurfaceControl(this.rootSurfaceControl);
        this.rootSurfaceControl = null;
      }
    }
  }

  private static final String TAG = "ScreenCaptureManager";
  private static final String KEY_CAPTURE_SESSION_ID = "deku_capture_session_id";
  private static final String KEY_CAPTURE_SURFACE = "deku_capture_surface";
  private static final String KEY_CAPTURE_SURFACE_WIDTH = "deku_capture_surface_width";
  private static final String KEY_CAPTURE_SURFACE_HEIGHT = "deku_capture_surface_height";
}
