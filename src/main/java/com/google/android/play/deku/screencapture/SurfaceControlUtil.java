package com.google.android.play.deku.screencapture;

import android.os.Build;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;
import android.view.View;

/**
 * The SurfaceControl work of screen capture: a root layer attached to the root view's window, the
 * child layers under it that each session shows, and the root's release.
 */
final class SurfaceControlUtil {

  /** Throws unless the platform has the SurfaceControl and VirtualDisplay calls that capture uses. */
  void ensureSupported() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      throw new UnsupportedOperationException("Screen capture needs API 33 or higher.");
    }
  }

  /**
   * Returns a new layer reparented under the view's window, or null when the view is not attached
   * to a window or the window has no surface yet.
   */
  SurfaceControl getSurfaceControl(View view) {
    AttachedSurfaceControl attachedControl = view.getRootSurfaceControl();
    if (attachedControl == null) {
      return null;
    }
    SurfaceControl root = new SurfaceControl.Builder().setName("DekuCaptureRoot").build();
    SurfaceControl.Transaction transaction = attachedControl.buildReparentTransaction(root);
    if (transaction == null) {
      root.release();
      return null;
    }
    transaction.apply();
    transaction.close();
    return root;
  }

  SurfaceControl createChildSurfaceControl(SurfaceControl parent) {
    return new SurfaceControl.Builder().setName("DekuCaptureChild").setParent(parent).build();
  }

  /** Detaches the root layer from the window, then releases it. */
  void releaseRootSurfaceControl(SurfaceControl root) {
    try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
      transaction.reparent(root, null).apply();
    }
    root.release();
  }
}
