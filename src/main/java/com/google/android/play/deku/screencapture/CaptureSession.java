package com.google.android.play.deku.screencapture;

import android.hardware.display.VirtualDisplay;
import android.view.SurfaceControl;

/**
 * Holds the resources of an ongoing external screen capture session: the VirtualDisplay,
 * the child SurfaceControl and the SurfaceControlPresentation shown on that display.
 *
 * <p>The SurfaceControl and the presentation are replaced when the root view changes.
 */
final class CaptureSession {
  final CaptureSize size;
  final VirtualDisplay virtualDisplay;
  /**
   * Not final: setRootView replaces this and the presentation when the root view changes.
   */
  SurfaceControl surfaceControl;
  SurfaceControlPresentation presentation;


  CaptureSession(
      CaptureSize size,
      VirtualDisplay virtualDisplay,
      SurfaceControl surfaceControl,
      SurfaceControlPresentation presentation) {
    this.size = size;
    this.virtualDisplay = virtualDisplay;
    this.surfaceControl = surfaceControl;
    this.presentation = presentation;
  }
}
