package com.google.android.play.deku.screencapture;

/** Settings of a SurfaceProjector; the projector reads none yet. */
public final class ProjectorConfig {}
