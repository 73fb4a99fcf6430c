package com.google.android.play.deku;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;

/**
 * Keeps the experiment values that the controller sends (the Play treatment and whether the
 * sidekick was rendered) and answers them as a one-row cursor.
 */
final class SidekickExperimentInfoManager {
  static final String COLUMN_PLAY_TREATMENT = "playTreatment";
  static final String COLUMN_SIDEKICK_RENDERED = "sidekickRendered";

  private final SharedPreferences preferences;

  SidekickExperimentInfoManager(Context context) {
    preferences = context.getSharedPreferences("deku_sidekick_experiment", Context.MODE_PRIVATE);
  }

  void setPlayTreatment(int playTreatment) {
    preferences.edit().putInt(COLUMN_PLAY_TREATMENT, playTreatment).apply();
  }

  void setSidekickRendered(boolean sidekickRendered) {
    preferences.edit().putBoolean(COLUMN_SIDEKICK_RENDERED, sidekickRendered).apply();
  }

  /** A null projection gives every column; an unknown column reads as null. */
  Cursor queryExperimentInfo(String[] projection) {
    if (projection == null) {
      projection = new String[] {COLUMN_PLAY_TREATMENT, COLUMN_SIDEKICK_RENDERED};
    }
    Object[] row = new Object[projection.length];
    for (int i = 0; i < projection.length; i++) {
      if (COLUMN_PLAY_TREATMENT.equals(projection[i])) {
        // -1 is the unknown value until the controller sends a treatment.
        row[i] = preferences.getInt(COLUMN_PLAY_TREATMENT, -1);
      } else if (COLUMN_SIDEKICK_RENDERED.equals(projection[i])) {
        row[i] = preferences.getBoolean(COLUMN_SIDEKICK_RENDERED, false) ? 1 : 0;
      }
    }
    MatrixCursor cursor = new MatrixCursor(projection, 1);
    cursor.addRow(row);
    return cursor;
  }
}
