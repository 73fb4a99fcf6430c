/*
 * Carries out the two display steps of a capture session: creating a VirtualDisplay that renders
 * into the caller's Surface, then showing a SurfaceControlPresentation on that display. A
 * SecurityException during creation, and any runtime failure while showing, reach the caller as
 * IllegalStateException. A failed show releases the display it was given, leaving the caller to
 * clean up only its own SurfaceControl.
 */
package com.google.android.play.deku.screencapture;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceControl;

/**
 * Creates a VirtualDisplay that renders into a capture surface and shows a
 * SurfaceControlPresentation on it, so that the hosted SurfaceControl is composed
 * into the captured surface by the system compositor.
 */
public final class SurfaceProjector {

  private final Context context;

  public SurfaceProjector(Context context, ProjectorConfig config) {
    this.context = context;
  }

  public final VirtualDisplay createVirtualDisplay(
      String name, Surface surface, int captureWidth, int captureHeight) {
    // Looked up on each call; a missing service throws before any display exists.
    DisplayManager displayManager =
        (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    if (displayManager == null) {
      throw new IllegalStateException("DisplayManager service not available");
    }

    try {
      // The display uses the requested capture size and the app's screen density. With
      // OWN_CONTENT_ONLY it shows only windows placed on it, here the presentation, instead of
      // mirroring another display.
      return displayManager.createVirtualDisplay(
          name,
          captureWidth,
          captureHeight,
          context.getResources().getDisplayMetrics().densityDpi,
          surface,
          DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
    } catch (SecurityException securityError) {

      // A denied display reaches the caller only as IllegalStateException, with the
      // SecurityException kept as its cause.
      throw new IllegalStateException(
          "Failed to create virtual display due to security exception", securityError);
    }
  }
  public final SurfaceControlPresentation showPresentation(
      VirtualDisplay virtualDisplay, SurfaceControl surfaceControl, ScaleFactor scale) {
    SurfaceControlPresentation presentation;
    try {
      Display display = virtualDisplay.getDisplay();
      presentation =
          new SurfaceControlPresentation(
              context, display, surfaceControl, scale);
      // Showing attaches the window; its draw listener then reparents the SurfaceControl onto this
      // display.
      presentation.show();
    } catch (RuntimeException error) {
      Log.e(
          TAG,
          String.format(
              "Failed to show SurfaceControlPresentation for captureId: %s with error: %s",
              virtualDisplay.getDisplay().getName(), error.getMessage()));
      // On failure the given display is released, so a failed show also ends the display it was
      // asked to use.
      virtualDisplay.release();
      throw new IllegalStateException("Failed to show SurfaceControlPresentation", error);
    }
    return presentation;
  }

  private static final String TAG = "SurfaceProjector";
}
