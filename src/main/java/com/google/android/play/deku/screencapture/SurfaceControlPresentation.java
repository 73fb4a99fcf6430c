/*
 * Shows a window on a given Display whose only content is an empty full-size view, and uses that
 * window's draw pass to pull an outside SurfaceControl under it and scale it. onCreate builds the
 * layout, onStart adds the draw listener and onStop removes it. Reparenting therefore happens only
 * between start and stop, and only once the layout exists.
 */
package com.google.android.play.deku.screencapture;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.AttachedSurfaceControl;
import android.view.Display;
import android.view.SurfaceControl;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.util.Objects;

/**
 * A Presentation that hosts a SurfaceControl on the display of a VirtualDisplay.
 *
 * <p>On each draw, the source SurfaceControl is reparented to the presentation's window and
 * scaled by the given scale factor.
 */
public final class SurfaceControlPresentation extends Presentation {

  private final SurfaceControl surfaceControl;
  private final ScaleFactor scale;
  /**
   * Set in onCreate; onStart and onStop skip their work while it is null.
   */
  private View layout;
  /**
   * Kept so that onStop removes the same listener instance that onStart added.
   */
  private ViewTreeObserver.OnDrawListener drawListener;

  public SurfaceControlPresentation(
      Context context, Display display, SurfaceControl surfaceControl, ScaleFactor scale) {
    super(context, display);
    this.surfaceControl = surfaceControl;
    this.scale = scale;
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    RelativeLayout.LayoutParams layoutParams =
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

    RelativeLayout rootLayout = new RelativeLayout(getContext());
    rootLayout.setLayoutParams(layoutParams);
    // Placeholder filling the window; the hosted surface appears through reparenting, not through
    // anything this view draws.
    View surfaceHost = new View(getContext());
    surfaceHost.setId(View.generateViewId());
    surfaceHost.setLayoutParams(layoutParams);
    rootLayout.addView(surfaceHost);
    layout = rootLayout;
    setContentView(layout);
  }

  @Override
  protected final void onStart() {
    super.onStart();
    if (layout != null) {
      // Runs on every draw, so the reparent and scale are applied again each frame. For example, a
      // scale of 0.5 by 0.5 turns a 1080 by 2400 source into 540 by 1200 on the display.
      drawListener =
          () -> {
            AttachedSurfaceControl attachedControl = layout.getRootSurfaceControl();
            // Null while the layout has no window; that draw is skipped, and later draws try
            // again.
            if (attachedControl == null) {
              Log.e(
                  TAG,
                  "AttachedSurfaceControl is null because the view is not attached to a window.");
              return;
            }
            // try-with-resources closes the transaction after apply and also when an exception is
            // thrown.
            try (SurfaceControl.Transaction transaction =
                    attachedControl.buildReparentTransaction(surfaceControl)) {
              if (transaction == null) {
                Log.e(TAG, "Failed to build reparent transaction");
                return;
              }
              transaction.setScale(surfaceControl, scale.scaleX, scale.scaleY);
              transaction.apply();
            } catch (RuntimeException e) {
              Log.e(TAG, "Failed to reparent surface control", e);
            }
          };

      layout.getViewTreeObserver().addOnDrawListener(Objects.requireNonNull(drawListener));
    }
  }

  @Override
  protected final void onStop() {
    super.onStop();
    if (layout != null) {
      // requireNonNull throws if onStart added no listener.
      layout.getViewTreeObserver().removeOnDrawListener(Objects.requireNonNull(drawListener));
      drawListener = null;
    }
  }

  private static final String TAG = "SurfaceControlPreso";
}
