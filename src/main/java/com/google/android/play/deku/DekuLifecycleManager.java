/*
 * Bridges the host app's activity lifecycle and display events to a remote Deku controller
 * service. initialize registers this instance as lifecycle callbacks and display listener, and the
 * first resume binds to the broker service in the Play Store package. The connection and callback
 * objects are constructed with this instance, and package-private accessors expose the service
 * references, version and flags. A resume is recorded at once, but the window token, bounds and
 * density are read and sent from a task posted to the decor view, and only if that activity is
 * still resumed. Layout changes are debounced into DebouncedDisplayChangeRunnable, and nearly all
 * state access synchronizes on this instance.
 */
package com.google.android.play.deku;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.UriMatcher;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;

import com.google.android.play.deku.config.DekuFeatureFlags;
import com.google.android.play.deku.screencapture.ScreenCaptureManager;

/**
 * Manages Deku lifecycle events for the host game.
 *
 * <p>Binds to the Deku broker service and manages the connection.
 *
 * <p>Manages the lifecycle of the host game activity, notifies the Deku controller service when
 * the game activity lifecycle changes. For example, notifies the Deku controller service when the
 * activity in the foreground changes.
 */
public class DekuLifecycleManager
    implements Application.ActivityLifecycleCallbacks, DisplayManager.DisplayListener {

  private static final String TAG = "DekuLifecycleManager";

  static final int MAX_BIND_ATTEMPTS = 5;
  /**
   * Each real layout change cancels the pending runnable and reposts it, so changes arriving 100
   * ms apart keep pushing the report back, and one report goes out 200 ms after the last change.
   */
  private static final long WINDOW_SIZE_CHANGE_DEBOUNCE_MS = 200L;

  /**
   * initialize registers the package name plus AUTHORITY_SUFFIX as authority and this path with
   * URI_MATCHER under code 1, which getExperimentDataCursor answers.
   */
  public static final String PATH_EXPERIMENT_DATA = "sidekickexperimentdata";
  public static final String AUTHORITY_SUFFIX = ".gpdeku.contentprovider0";

  private final DekuControllerCallback dekuControllerCallback =
      new DekuControllerCallback(this);
  private final ServiceConnection dekuConnection = new DekuConnection(this);
  /**
   * Assigned only in the task posted by onActivityResumed; sendActivityResumed sends nothing while
   * it is null.
   */
  private IBinder windowToken = null;
  /**
   * Window source for bounds, density and display id; set in the posted resume task and cleared
   * only when that same instance stops, not when it pauses.
   */
  private Activity activity = null;
  /**
   * Set synchronously on resume and cleared when the same instance pauses; posted tasks compare
   * against it to drop stale work.
   */
  private Activity currentResumedActivity = null;
  /**
   * Foreground state is tracked by class name, so pausing any instance of the last resumed class
   * clears activityInForeground.
   */
  private String lastResumedActivityName = null;
  private boolean activityInForeground = false;
  private IDekuBrokerService iDekuBrokerService = null;
  private IDekuControllerService iDekuControllerService = null;
  private boolean isBound = false;
  private boolean connected = false;
  /**
   * Incremented by every bind call, even failed ones; onActivityResumed binds only while it is
   * zero.
   */
  private int bindAttempts = 0;
  /**
   * Values above zero select the onActivityResumed protocol in sendActivityResumed; -1 or zero
   * selects onWindowUpdated.
   */
  private int dekuPlayVersion = -1;
  /**
   * Last pair reported through the debounced path, seeded when the listener is attached; the
   * runnable compares new readings against them to skip duplicates.
   */
  private Rect currentWindowBounds = null;
  private int currentDensityDpi = -1;

  private Handler mainThreadHandler;
  private final Application application;
  private final DisplayManager displayManager;
  private ScreenCaptureManager screenCaptureManager;
  private GameStateManager gameStateManager;
  private final SidekickExperimentInfoManager sidekickExperimentInfoManager;
  /**
   * Static, so every instance's initialize adds its authority to the same matcher.
   */
  private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  private static final int EXPERIMENT_INFO_URI = 1;

  private final View.OnLayoutChangeListener layoutChangeListener;
  private final Runnable windowBoundsChangedRunnable;

  DekuLifecycleManager(Application application) {
    this.application = application;
    mainThreadHandler = new Handler(Looper.getMainLooper());
    displayManager = (DisplayManager) application.getSystemService(Context.DISPLAY_SERVICE);
    sidekickExperimentInfoManager = new SidekickExperimentInfoManager(application);
    windowBoundsChangedRunnable = new DebouncedDisplayChangeRunnable(this);
    layoutChangeListener =
        (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
          // Layout passes that leave the frame unchanged are ignored, so they neither restart nor
          // trigger the debounce.
          if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
            return;
          }
          // Debounce bounds updates so only the last change in a burst is reported.
          mainThreadHandler.removeCallbacks(windowBoundsChangedRunnable);
          mainThreadHandler.postDelayed(windowBoundsChangedRunnable, WINDOW_SIZE_CHANGE_DEBOUNCE_MS);
        };
  }

  public DekuLifecycleManager(Context context) {
    // The application context is cast to Application.
    this((Application) context.getApplicationContext());
  }

  /**
   * Screen capture needs API 33; initialize creates ScreenCaptureManager only then.
   */
  static boolean isScreenCaptureSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
  }

  /**
   * Attaches {@link #layoutChangeListener} to the activity's decor view if Enhanced Window Bounds Tracking is
   * enabled.
   */
  private void attachLayoutChangeListenerIfNeeded(Window window) {
    // Below API 30 the bounds and density readers return no values, and the flag defaults to off
    // when unset.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
        || !DekuFeatureFlags.isFeatureEnabled("enableSdkEnhancedWindowBoundsTracking", false)) {
      return;
    }
    try {
      // The call to removeOnLayoutChangeListener followed by addOnLayoutChangeListener is meant
      // to guarantee that the listener is only attached once.
      window.getDecorView().removeOnLayoutChangeListener(layoutChangeListener);
      window.getDecorView().addOnLayoutChangeListener(layoutChangeListener);
      // Seeds the baseline, so the first debounced run reports only if the window differs from its
      // state at attach time.
      currentWindowBounds = getWindowBounds();
      currentDensityDpi = getDensityDpi();
    } catch (Throwable t) {
      Log.w(TAG, "Failed to attach layout change listener.", t);
    }
  }

  /** Connects to the Deku broker service in the Play Store app. */
  private synchronized void bind() {
    try {
      // Counted before bindService, so an exception still uses up the first-resume bind.
      bindAttempts++;
      Intent i = new Intent("com.google.android.play.deku.action.BIND_DEKU_BROKER_SERVICE");
      i.setPackage("com.android.vending");
      application.bindService(i, dekuConnection, Context.BIND_AUTO_CREATE);
    } catch (Throwable t) {
      Log.w(TAG, "bind failed.", t);
    }
  }

  private synchronized int getDensityDpi() {
    try {
      // Density comes from a context for the activity's display; returns -1 below API 30, with no
      // activity, or when the activity has no display.
      if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Display display = activity.getDisplay();
        if (display == null) {
          return -1;
        }
        Context displayContext = activity.createDisplayContext(display);
        return displayContext.getResources().getDisplayMetrics().densityDpi;
      }
    } catch (Throwable t) {
      Log.w(TAG, "getDensityDpi failed.", t);
    }
    return -1;
  }

  private synchronized int getDisplayId() {
    try {
      if (activity == null || activity.getWindow() == null) {
        return -1;
      }
      // getDisplay can return null on a detached decor view; the resulting exception is caught and
      // yields -1.
      return activity.getWindow().getDecorView().getDisplay().getDisplayId();
    } catch (Throwable t) {
      Log.w(TAG, "getDisplayId failed.", t);
    }
    return -1;
  }

  private synchronized Rect getWindowBounds() {
    try {
      // Returns null below API 30 or with no activity, which callers treat as no bounds.
      if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        return activity.getWindowManager().getCurrentWindowMetrics().getBounds();
      }
    } catch (Throwable t) {
      Log.w(TAG, "getWindowBounds failed.", t);
    }
    return null;
  }

  private synchronized void resetConnection() {
    try {
      isBound = false;
      connected = false;
      iDekuBrokerService = null;
      iDekuControllerService = null;
      // Clearing the flags bundle makes flag lookups fall back to their defaults until a new
      // bundle is supplied.
      DekuFeatureFlags.setFeatureFlagsBundle(null);
    } catch (Throwable t) {
      Log.w(TAG, "resetConnection failed.", t);
    }
  }

  private synchronized void sendActivityResumed() {
    try {
      // All four conditions are needed; the name, token and bounds go only to a connected service
      // for a foreground activity.
      if (!connected || iDekuControllerService == null || windowToken == null
          || !activityInForeground) {
        return;
      }
      Rect bounds = getWindowBounds();
      int densityDpi = getDensityDpi();
      // Newer protocol passes the activity name as an argument, empty if unknown; the older one
      // puts it in the bundle under "activityName" and calls onWindowUpdated.
      if (dekuPlayVersion > 0) {
        Bundle bundle = new Bundle();
        if (bounds != null) {
          bundle.putParcelable("windowBounds", bounds);
        }
        if (densityDpi != -1) {
          bundle.putInt("densityDpi", densityDpi);
        }
        if (iDekuControllerService != null && windowToken != null) {
          iDekuControllerService.onActivityResumed(
              lastResumedActivityName == null ? "" : lastResumedActivityName, windowToken, bundle);
        }
      } else {
        Bundle bundle = new Bundle();
        if (lastResumedActivityName != null) {
          bundle.putString("activityName", lastResumedActivityName);
        }
        if (bounds != null) {
          bundle.putParcelable("windowBounds", bounds);
        }
        if (densityDpi != -1) {
          bundle.putInt("densityDpi", densityDpi);
        }
        if (iDekuControllerService != null && windowToken != null) {
          iDekuControllerService.onWindowUpdated(windowToken, bundle);
        }
      }
    } catch (Throwable t) {
      // Reports event 3 or 2 depending on which protocol call was attempted.
      if (dekuPlayVersion > 0) {
        Log.w(TAG, "onActivityResumed failed.", t);
        logToServer(3, t);
      } else {
        Log.w(TAG, "onWindowUpdated failed.", t);
        logToServer(2, t);
      }
    }
  }

  /** Tries to register the layout change listener if the active activity is still resumed. */
  private synchronized void tryRegisterEnhancedLayoutChangeListener() {
    // Checked here to avoid a pointless post, and again inside the task because the activity may
    // pause or change before the task runs.
    if (!activityInForeground || activity == null) {
      return;
    }
    mainThreadHandler.post(
        () -> {
          synchronized (this) {
            if (!activityInForeground || activity == null) {
              return;
            }
            // Identity check ensures the listener goes on the window of the activity that is still
            // resumed.
            if (currentResumedActivity != activity) {
              return;
            }
            Window window = activity.getWindow();
            if (window == null) {
              return;
            }
            attachLayoutChangeListenerIfNeeded(window);
          }
        });
  }

  private synchronized void unbind() {
    try {
      // resetConnection runs before unbindService, so local state is cleared even if unbinding
      // throws.
      if (isBound) {
        resetConnection();
        application.unbindService(dekuConnection);
      }
    } catch (Throwable t) {
      Log.w(TAG, "unbind failed.", t);
    }
  }

  public synchronized Cursor getExperimentDataCursor(Uri uri, String[] projection) {
    try {
      // Only the URI registered by initialize returns a cursor; any other URI or a query failure
      // yields null.
      switch (URI_MATCHER.match(uri)) {
        case EXPERIMENT_INFO_URI:
          return sidekickExperimentInfoManager.queryExperimentInfo(projection);
        default:
          Log.w(TAG, "Unsupported URI: " + uri);
          return null;
      }
    } catch (Throwable e) {
      Log.e(TAG, "Failed to query experiment info", e);
      return null;
    }
  }

  public void initialize() {
    try {
      // Each step depends on the previous ones succeeding; an exception leaves later registrations
      // undone, including the URI used by getExperimentDataCursor.
      application.registerActivityLifecycleCallbacks(this);
      if (isScreenCaptureSupported()) {
        screenCaptureManager = new ScreenCaptureManager(application);
      }
      gameStateManager = new GameStateManager(application);
      displayManager.registerDisplayListener(this, mainThreadHandler);
      URI_MATCHER.addURI(
          application.getPackageName() + AUTHORITY_SUFFIX,
          PATH_EXPERIMENT_DATA,
          EXPERIMENT_INFO_URI);
    } catch (Throwable t) {
      Log.w(TAG, "initialize failed.", t);
    }
  }

  /**
   * A no-op without a controller service; event codes used in this class are 1 to 8, 11 and 12.
   */
  protected void logToServer(int logEvent, Throwable t) {
    if (iDekuControllerService != null) {
      try {
        iDekuControllerService.logException(logEvent, t.getClass().getName(), Log.getStackTraceString(t), Bundle.EMPTY);
      } catch (Throwable logError) {
        Log.w(TAG, "Failed to log to server: " + logError.getMessage());
      }
    }
  }

  @Override
  public synchronized void onActivityCreated(Activity activity, Bundle bundle) {
    try {
      String activityName = activity.getClass().getName();
      if (iDekuControllerService == null) {
        return;
      }
      iDekuControllerService.onActivityCreated(activityName, Bundle.EMPTY);
    } catch (Throwable t) {
      Log.w(TAG, "onActivityCreated failed.", t);
      logToServer(5, t);
    }
  }

  @Override
  public synchronized void onActivityDestroyed(Activity activity) {
    try {
      String activityName = activity.getClass().getName();
      // Compared by class name, and only while no activity is resumed, so an old instance of the
      // resumed activity's class leaves the foreground flag alone.
      if (activityName.equals(lastResumedActivityName) && currentResumedActivity == null) {
        activityInForeground = false;
      }
      if (iDekuControllerService == null) {
        return;
      }
      iDekuControllerService.onActivityDestroyed(activityName, Bundle.EMPTY);
    } catch (Throwable t) {
      Log.w(TAG, "onActivityDestroyed failed.", t);
      logToServer(8, t);
    }
  }

  @Override
  public synchronized void onActivityPaused(Activity activity) {
    try {
      // Identity comparison, so pausing an older instance does not clear the current one.
      if (activity == currentResumedActivity) {
        currentResumedActivity = null;
      }
      String activityName = activity.getClass().getName();
      if (activityName.equals(lastResumedActivityName)) {
        activityInForeground = false;
      }
      try {
        Window window = activity.getWindow();
        if (window != null) {
          // Detaching the listener and cancelling the pending report stop a debounced report for a
          // window that is no longer resumed.
          window.getDecorView().removeOnLayoutChangeListener(layoutChangeListener);
        }
      } catch (Throwable t) {
        Log.w(TAG, "Failed to remove layout change listener.", t);
      }
      mainThreadHandler.removeCallbacks(windowBoundsChangedRunnable);
      // Local cleanup above runs even while disconnected; only the remote notification and game
      // state update need the service.
      if (iDekuControllerService == null) {
        return;
      }
      iDekuControllerService.onActivityPaused(activityName, Bundle.EMPTY);
      if (gameStateManager != null) {
        gameStateManager.onActivityPaused();
      }
    } catch (Throwable t) {
      Log.w(TAG, "onActivityPaused failed.", t);
      logToServer(6, t);
    }
  }

  @Override
  public synchronized void onActivityResumed(Activity resumedActivity) {
    try {
      Window window = resumedActivity.getWindow();
      // Activities without a window are ignored entirely and never become current.
      if (window == null) {
        return;
      }
      currentResumedActivity = resumedActivity;
      lastResumedActivityName = resumedActivity.getClass().getName();
      activityInForeground = true;
      if (bindAttempts == 0) {
        // Binding happens from the first resume only; later reconnects go through bindToBroker.
        bind();
      }

      // Posting to the decor view lets the window finish attaching so its token is available.
      window
          .getDecorView()
          .post(
              () -> {
                synchronized (DekuLifecycleManager.this) {
                  try {
                    // Drops the task if another activity resumed or this one paused before it ran.
                    if (resumedActivity != currentResumedActivity || !activityInForeground) {
                      return;
                    }
                    activity = resumedActivity;
                    windowToken = window.getDecorView().getWindowToken();
                    sendActivityResumed();
                    if (activityInForeground) {
                      attachLayoutChangeListenerIfNeeded(window);
                    }

                    try {
                      View rootView = window.getDecorView().getRootView();
                      if (screenCaptureManager != null) {
                        screenCaptureManager.setRootView(rootView);
                      }
                    } catch (Throwable t) {
                      Log.w(TAG, "setRootView failed.", t);
                      logToServer(11, t);
                    }
                  } catch (Throwable t) {
                    Log.w(TAG, "getDecorView failed.", t);
                    logToServer(1, t);
                  }
                }
              });
    } catch (Throwable t) {
      Log.w(TAG, "onActivityResumed failed.", t);
      logToServer(3, t);
    }
  }

  @Override
  public void onActivitySaveInstanceState(
      Activity activity, Bundle outState) {}

  @Override
  public synchronized void onActivityStarted(Activity activity) {
    try {
      String activityName = activity.getClass().getName();
      if (iDekuControllerService == null) {
        return;
      }
      iDekuControllerService.onActivityStarted(activityName, Bundle.EMPTY);
    } catch (Throwable t) {
      Log.w(TAG, "onActivityStarted failed.", t);
      logToServer(4, t);
    }
  }

  @Override
  public synchronized void onActivityStopped(Activity activity) {
    try {
      // After a stop the bounds, density and display-id readers see no activity and return empty
      // values.
      if (this.activity == activity) {
        this.activity = null;
      }
      String activityName = activity.getClass().getName();
      // Mirrors onActivityDestroyed: the flag clears only when no activity is currently resumed.
      if (activityName.equals(lastResumedActivityName) && currentResumedActivity == null) {
        activityInForeground = false;
      }
      if (iDekuControllerService == null) {
        return;
      }
      iDekuControllerService.onActivityStopped(activityName, Bundle.EMPTY);
    } catch (Throwable t) {
      Log.w(TAG, "onActivityStopped failed.", t);
      logToServer(7, t);
    }
  }

  @Override
  public void onDisplayAdded(int displayId) {}

  @Override
  public synchronized void onDisplayChanged(int displayId) {
    try {
      Rect bounds = getWindowBounds();
      int densityDpi = getDensityDpi();
      if (iDekuControllerService == null || bounds == null || densityDpi == -1
          || displayId != getDisplayId()) {
        return;
      }
      if (iDekuControllerService != null) {
        // This path does not update the stored current bounds and density, so the debounced
        // runnable may later report the same values again.
        iDekuControllerService.onDisplayChanged(bounds, densityDpi, Bundle.EMPTY);
      }
    } catch (Throwable t) {
      Log.w(TAG, "onDisplayChanged failed.", t);
      logToServer(12, t);
    }
  }

  @Override
  public void onDisplayRemoved(int displayId) {}

  /** Returns whether the last resumed {@link Activity} is currently in the foreground. */
  public boolean getActivityInForeground() {
    // Unsynchronized read, so another thread may see a slightly stale value.
    return activityInForeground;
  }

  /** Gets the number of times the SDK has tried to bind to the Deku service. */
  protected int getBinderAttempts() {
    return bindAttempts;
  }

  DekuControllerCallbackApi getDekuControllerCallbackForTesting() {
    return dekuControllerCallback;
  }

  /** Gets the name of the last resumed activity. */
  public String getLastResumedActivityName() {
    return lastResumedActivityName;
  }

  /** Gets the window token associated with the {@link Activity} managed by this instance. */
  public IBinder getWindowToken() {
    return windowToken;
  }

  /** Sets a {@link GameStateManager} instance for testing. */
  void setGameStateManagerForTesting(GameStateManager gameStateManager) {
    this.gameStateManager = gameStateManager;
  }

  /** Sets a {@link ScreenCaptureManager} instance for testing. */
  void setScreenCaptureManagerForTesting(ScreenCaptureManager screenCaptureManager) {
    this.screenCaptureManager = screenCaptureManager;
  }

  final GameStateManager getGameStateManager() {
    return gameStateManager;
  }

  /**
   * Current bounds and density are shared with the debounced runnable, which reads and writes them
   * while holding this instance's lock.
   */
  final Rect getCurrentWindowBounds() {
    return currentWindowBounds;
  }

  final void setCurrentWindowBounds(Rect bounds) {
    currentWindowBounds = bounds;
  }

  final int getCurrentDensityDpi() {
    return currentDensityDpi;
  }

  final void setCurrentDensityDpi(int densityDpi) {
    currentDensityDpi = densityDpi;
  }

  /**
   * These wrappers give package code access to the private synchronized helpers, which acquire
   * this instance's lock.
   */
  final void resendActivityResumed() {
    sendActivityResumed();
  }

  final void bindToBroker() {
    bind();
  }

  final void unbindFromBroker() {
    unbind();
  }

  final void clearConnectionState() {
    resetConnection();
  }

  final Rect readWindowBounds() {
    return getWindowBounds();
  }

  final int readDensityDpi() {
    return getDensityDpi();
  }

  final void requestEnhancedLayoutListenerRegistration() {
    tryRegisterEnhancedLayoutChangeListener();
  }

  final DekuControllerCallback getDekuControllerCallback() {
    return dekuControllerCallback;
  }

  final boolean isActivityInForeground() {
    return activityInForeground;
  }

  final IDekuBrokerService getIDekuBrokerService() {
    return iDekuBrokerService;
  }

  final void setIDekuBrokerService(IDekuBrokerService service) {
    iDekuBrokerService = service;
  }

  final IDekuControllerService getIDekuControllerService() {
    return iDekuControllerService;
  }

  final void setIDekuControllerService(IDekuControllerService service) {
    iDekuControllerService = service;
  }

  /** Marks the service as bound; the argument is ignored. */
  final void setBound(boolean value) {
    isBound = true;
  }

  /** Marks the service as connected; the argument is ignored. */
  final void setConnected(boolean value) {
    connected = true;
  }

  final int getBindAttempts() {
    return bindAttempts;
  }

  final int getDekuPlayVersion() {
    return dekuPlayVersion;
  }

  /**
   * Set to a value above zero to switch sendActivityResumed to the onActivityResumed protocol.
   */
  final void setDekuPlayVersion(int version) {
    dekuPlayVersion = version;
  }

  final Handler getMainThreadHandler() {
    return mainThreadHandler;
  }

  final Application getApplication() {
    return application;
  }

  final ScreenCaptureManager getScreenCaptureManager() {
    return screenCaptureManager;
  }

  final SidekickExperimentInfoManager getSidekickExperimentInfoManager() {
    return sidekickExperimentInfoManager;
  }
}
