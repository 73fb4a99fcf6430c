package com.google.android.play.deku.screencapture;

/**
 * Represents the size of the screen capture.
 */
final class CaptureSize {
  /**
   * Capture surface size in pixels, as read from the start bundle.
   */
  final int width;
  final int height;

  CaptureSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
