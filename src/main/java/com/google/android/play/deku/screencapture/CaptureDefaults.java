/*
 * Holds one shared, empty ProjectorConfig for screen capture to use by default.
 */
package com.google.android.play.deku.screencapture;

/** Defaults of screen capture. */
final class CaptureDefaults {
  static final ProjectorConfig DEFAULT_CONFIG = new ProjectorConfig();

  private CaptureDefaults() {}
}
