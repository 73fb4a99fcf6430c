package com.google.android.play.deku;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Starts Play Games on PC support with the application: creates the lifecycle manager, and answers
 * the experiment data query at the package name plus {@link DekuLifecycleManager#AUTHORITY_SUFFIX}.
 */
public final class DekuContentProvider extends ContentProvider {
  private DekuLifecycleManager dekuLifecycleManager;

  @Override
  public boolean onCreate() {
    dekuLifecycleManager = new DekuLifecycleManager(getContext());
    dekuLifecycleManager.initialize();
    return true;
  }

  @Override
  public Cursor query(
      Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return dekuLifecycleManager.getExperimentDataCursor(uri, projection);
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
