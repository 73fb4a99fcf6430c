package com.google.android.play.deku.screencapture;

/** How much the captured content is scaled on each axis; at most 1, as no upscaling is done. */
public final class ScaleFactor {
  final float scaleX;
  final float scaleY;

  public ScaleFactor(float scaleX, float scaleY) {
    this.scaleX = scaleX;
    this.scaleY = scaleY;
  }
}
