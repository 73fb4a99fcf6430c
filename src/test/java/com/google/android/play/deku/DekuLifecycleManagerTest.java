/*
 * Robolectric tests that run the Deku code as it starts on a device and check what reaches the
 * Play Store broker. start() builds a DekuBroker, makes it the service that answers the broker's
 * bind intent, creates the content provider and then the launcher activity, and drains the main
 * looper. Each test then acts on the broker, the activity or the display, and compares the calls
 * the broker logged under DekuBroker.TAG, read back through ShadowLog. The broker and launcher
 * fields are set only by start(). The system property set in setUp is cleared in tearDown.
 */
package com.google.android.play.deku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.Parcel;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import com.android.vending.deku.DekuBroker;
import com.brarotra.UnityPlayerActivity;
import com.google.android.play.deku.config.DekuFeatureFlags;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

/** Play Games on PC, run from its start: the provider, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class DekuLifecycleManagerTest {
  /**
   * Authority of the provider that start() creates before the activity; the experiment-data test
   * also queries paths under it.
   */
  private static final String AUTHORITY = "com.brarotra.aoz.vn.gpdeku.contentprovider0";
  /**
   * Expected report for the launcher once it is resumed: 320x470 at 160 dpi matches Robolectric's
   * default screen qualifiers (w320dp-h470dp, mdpi).
   */
  private static final String RESUMED =
      "onActivityResumed com.brarotra.UnityPlayerActivity token true"
          + " {densityDpi=160, windowBounds=Rect(0, 0 - 320, 470)}";
  private final Application app = RuntimeEnvironment.getApplication();
  private DekuBroker broker;
  private ActivityController<UnityPlayerActivity> launcher;

  @Before
  public void setUp() {
    // As on a device, the activity's context is tied to its display (density and display id).
    System.setProperty("robolectric.createActivityContexts", "true");
  }

  @After
  public void tearDown() {
    // Clearing the property keeps tests that run later in the same JVM from inheriting
    // per-activity display contexts.
    System.clearProperty("robolectric.createActivityContexts");
  }

  /** The broker where the Play Store serves it, then the provider and the launcher activity. */
  private void start(int playVersion, boolean boundsTracking) {
    // The order matters: flags go into the broker before anything binds, the provider exists
    // before the activity, and the final idle() runs queued main-thread work, such as the bind
    // callback, before any test asserts.
    Bundle flags = new Bundle();
    // The display-change test passes true and the other tests pass false; the feature-flag
    // assertions read this same key back through DekuFeatureFlags.
    flags.putBoolean("enableSdkEnhancedWindowBoundsTracking", boundsTracking);
    broker = new DekuBroker(playVersion, flags);
    // An explicit intent (action plus the Play Store package) now connects to this broker instead
    // of failing to bind.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.google.android.play.deku.action.BIND_DEKU_BROKER_SERVICE")
            .setPackage("com.android.vending"),
        new ComponentName("com.android.vending", "DekuBroker"), broker);
    // Acquiring and closing a client at once only forces the provider for AUTHORITY to be created.
    app.getContentResolver().acquireContentProviderClient(AUTHORITY).close();
    // setup() takes the activity through create, start, postCreate, resume and visible.
    launcher = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    idle();
  }

  private static void idle() {
    // Runs only tasks that are due now without moving the clock; tasks posted with a delay need
    // idleFor, as in the debounce test.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Keeps the logged order; an empty prefix matches every message for the tag.
   */
  private static List<String> logs(String tag, String prefix) {
    List<String> lines = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      if (item.msg.startsWith(prefix)) {
        lines.add(item.msg);
      }
    }
    return lines;
  }

  private static List<String> calls(String prefix) {
    return logs(DekuBroker.TAG, prefix);
  }

  /** Waits (5 s at most) for a line from the polling thread. */
  private static List<String> await(String tag, String prefix, int count) throws Exception {
    // Polls up to 100 times at 50 ms, which is about 5 s, and stops as soon as enough lines exist.
    // The count must then match exactly, so one line too many also fails.
    for (int i = 0; i < 100 && logs(tag, prefix).size() < count; i++) {
      Thread.sleep(50);
    }
    assertEquals(count, logs(tag, prefix).size());
    return logs(tag, prefix);
  }

  private ServiceConnection dekuConnection() {
    // Picks the connection by its DekuConnection type, because other connections may also be bound
    // on the application.
    for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
      if (connection instanceof DekuConnection) {
        return connection;
      }
    }
    throw new AssertionError("not bound");
  }

  private File gameStateFile(String text) throws Exception {
    // The file lives at dataDir/sidekick/state.json, and the tests pass "/sidekick/state.json", so
    // the path in the extras is expected to be resolved under the data directory.
    File file = new File(app.getApplicationInfo().dataDir, "sidekick/state.json");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    return file;
  }

  private static Bundle polling(String path) {
    Bundle extras = new Bundle();
    extras.putString("deku_game_state_file_path", path);
    // With a 100 ms interval, the 400 ms sleeps in the tests cover about four polls.
    extras.putLong("deku_game_state_polling_interval_ms", 100L);
    return extras;
  }

  @Test
  public void connectReportsTheResumedActivityThenForwardsLifecycle() {
    start(3, false);
    // A second, plain activity shows that every activity's lifecycle is forwarded with an empty
    // bundle, not only the launcher's.
    Robolectric.buildActivity(Activity.class).create().start();
    launcher.pause().stop().destroy();
    assertEquals(
        Arrays.asList(
            "connect com.brarotra.aoz.vn client version 16",
            RESUMED,
            "onActivityCreated android.app.Activity {}",
            "onActivityStarted android.app.Activity {}",
            "onActivityPaused com.brarotra.UnityPlayerActivity {}",
            "onActivityStopped com.brarotra.UnityPlayerActivity {}",
            "onActivityDestroyed com.brarotra.UnityPlayerActivity {}"),
        calls(""));
  }

  @Test
  public void olderPlayVersionGetsWindowUpdatedWithTheActivityName() {
    // With Play version 0, the resumed launcher is reported as onWindowUpdated, with activityName
    // inside the bundle, and no onActivityResumed line appears.
    start(0, false);
    assertEquals(
        Arrays.asList(
            "onWindowUpdated token true {activityName=com.brarotra.UnityPlayerActivity,"
                + " densityDpi=160, windowBounds=Rect(0, 0 - 320, 470)}"),
        calls("onWindow"));
    assertTrue(calls("onActivityResumed").isEmpty());
  }

  @Test
  public void displayChangeIsReportedAndLayoutBurstsOnceAfterTheDebounce() {
    start(3, true);
    assertTrue(DekuFeatureFlags.isFeatureEnabled("enableSdkEnhancedWindowBoundsTracking", false));
    // The first report still carries 320x470, because the activity's bounds have not changed yet;
    // only the later layout pass reports 480x800.
    ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w480dp-h800dp");
    idle();
    assertEquals(Arrays.asList("onDisplayChanged [0,0][320,470] 160 {}"), calls("onDisplay"));

    RuntimeEnvironment.setQualifiers("w480dp-h800dp");
    View decor = launcher.get().getWindow().getDecorView();
    // Layouts at t=0 and t=150 ms give no report by t=300 and exactly one by t=400, so the report
    // arrives 150 to 250 ms after the last layout of the burst.
    decor.layout(0, 0, 100, 100);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    decor.layout(0, 0, 200, 100);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    assertEquals(1, calls("onDisplay").size());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals("onDisplayChanged [0,0][480,800] 160 {}", calls("onDisplay").get(1));
    assertEquals(2, calls("onDisplay").size());
  }

  @Test
  public void disconnectClearsTheConnectionState() {
    start(3, true);
    // Disconnecting must clear the flags and stop forwarding lifecycle events, as the pause that
    // follows shows.
    dekuConnection().onServiceDisconnected(new ComponentName("com.android.vending", "DekuBroker"));
    assertFalse(DekuFeatureFlags.isFeatureEnabled("enableSdkEnhancedWindowBoundsTracking", false));
    launcher.pause();
    assertTrue(calls("onActivityPaused").isEmpty());
  }

  @Test
  public void errorUnbinds() throws Exception {
    start(3, false);
    ServiceConnection connection = dekuConnection();
    // Error code 2 must unbind exactly the DekuConnection and no other connection.
    broker.sendError(2, null);
    assertEquals(Arrays.asList(connection), shadowOf(app).getUnboundServiceConnections());
  }

  @Test
  public void bindingDiedRebindsUpToFiveAttempts() {
    start(3, false);
    ServiceConnection connection = dekuConnection();
    // Together with the connect made at start, six binding deaths produce five connect lines in
    // all, so rebinding stops before one attempt per death.
    for (int i = 0; i < 6; i++) {
      connection.onBindingDied(new ComponentName("com.android.vending", "DekuBroker"));
      idle();
    }
    assertEquals(5, calls("connect").size());
  }

  @Test
  public void gameStateChangesReachTheListenerUntilUnregistered() throws Exception {
    start(3, false);
    // The awaits below rely on this listener's deliveries showing up as onGameStateChanged lines
    // under DekuBroker.TAG.
    Binder listener = new DekuBroker.GameStateLogger();
    gameStateFile("{\"level\":2}");
    broker.sendGameStateListener(true, listener, "s1", polling("/sidekick/state.json"));
    assertEquals(
        "onGameStateChanged s1 {deku_game_state_text={\"level\":2}}",
        await(DekuBroker.TAG, "onGameStateChanged", 1).get(0));

    // 51201 bytes is one more than 50 × 1024, so the file is refused with a log line and no
    // delivery. The next valid write gives the second delivery.
    char[] large = new char[51201];
    Arrays.fill(large, ' ');
    gameStateFile(new String(large));
    await("GameStateManager", "Game state file size (51201 bytes) exceeds", 1);
    gameStateFile("{\"level\":3}");
    await(DekuBroker.TAG, "onGameStateChanged", 2);

    broker.sendGameStateListener(false, listener, "s1", null);
    // The 150 ms wait lets a poll already in progress finish after unregistering; the 400 ms wait
    // then spans about four intervals with no new delivery.
    Thread.sleep(150);
    gameStateFile("{\"level\":4}");
    Thread.sleep(400);
    assertEquals(2, calls("onGameStateChanged").size());
  }

  @Test
  public void gameStateOutsideTheDataDirectoryIsNotRead() throws Exception {
    start(3, false);
    broker.sendGameStateListener(
        true, new DekuBroker.GameStateLogger(), "s1", polling("/../state.json"));
    // A path that climbs out of the data directory with ".." is refused with a log line and
    // nothing is delivered.
    await("GameStateManager", "Game state file path is outside", 1);
    assertTrue(calls("onGameStateChanged").isEmpty());
    launcher.pause();
  }

  @Test
  public void pauseOrADeadListenerEndsPolling() throws Exception {
    start(3, false);
    gameStateFile("{\"level\":1}");
    broker.sendGameStateListener(
        true, new DekuBroker.GameStateLogger(), "s1", polling("/sidekick/state.json"));
    await(DekuBroker.TAG, "onGameStateChanged", 1);
    // While the launcher is paused, a change to the file must not be delivered.
    launcher.pause();
    Thread.sleep(150);
    gameStateFile("{\"level\":2}");
    Thread.sleep(400);
    assertEquals(1, calls("onGameStateChanged").size());

    launcher.resume();
    AtomicInteger sent = new AtomicInteger();
    Binder dead =
        new Binder() {
          @Override
          protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
              throws DeadObjectException {
            sent.incrementAndGet();
            // Counts each transaction sent to the listener and fails it as a dead binder, so one
            // failure must end polling for that session, leaving the count at 1.
            throw new DeadObjectException();
          }
        };
    broker.sendGameStateListener(true, dead, "s2", polling("/sidekick/state.json"));
    await("GameStateManager", "Failed to send game state to session s2", 1);
    gameStateFile("{\"level\":3}");
    Thread.sleep(400);
    assertEquals(1, sent.get());
  }

  @Test
  public void failuresOnceConnectedAreLoggedToTheController() throws Exception {
    start(3, false);
    // Registering with null extras fails, and the failure reaches the broker as logException code
    // 13 with the exception class.
    broker.sendGameStateListener(true, new DekuBroker.GameStateLogger(), "s1", null);
    assertEquals(
        Arrays.asList("logException 13 java.lang.NullPointerException"), calls("logException"));
  }

  @Test
  public void screenCaptureShowsTheSessionOnAVirtualDisplayUntilStopped() throws Exception {
    start(3, false);
    Bundle capture = capture(7L);
    broker.sendEvent(capture);
    idle();
    // The capture adds a virtual display named ScreenCapture_ plus the session id, next to the
    // default "Built-in screen", and stopping the capture removes it again.
    assertEquals(Arrays.asList("Built-in screen", "ScreenCapture_7"), displayNames());
    broker.sendStopCapture(capture);
    idle();
    assertEquals(Arrays.asList("Built-in screen"), displayNames());
  }

  @Test
  public void rootViewsThatCannotHostACaptureLeaveNoSessionHalfMade() throws Exception {
    start(3, false);
    View decor = launcher.get().getWindow().getDecorView();
    // A zero-sized decor view cannot host a capture, so session 6 must leave no display behind.
    decor.layout(0, 0, 0, 0);
    broker.sendEvent(capture(6L));
    idle();
    assertEquals(Arrays.asList("Built-in screen"), displayNames());

    decor.layout(0, 0, 320, 470);
    broker.sendEvent(capture(7L));
    idle();
    decor.layout(0, 0, 0, 0);
    // Pausing and resuming while the root view is zero-sized must not log exception 11.
    launcher.pause().resume();
    idle();
    assertTrue(calls("logException 11").isEmpty());
    ((DekuConnection) dekuConnection()).manager.getScreenCaptureManager().setRootView(new View(app));
    decor.layout(0, 0, 320, 470);
    broker.sendEvent(capture(8L));
    idle();
    assertEquals(Arrays.asList("Built-in screen", "ScreenCapture_7", "ScreenCapture_8"), displayNames());
  }

  private static Bundle capture(long sessionId) {
    Bundle capture = new Bundle();
    capture.putLong("deku_capture_session_id", sessionId);
    // 160x235 is half of the 320x470 window, and texture name 0 only gives the Surface something
    // to wrap.
    capture.putParcelable("deku_capture_surface", new Surface(new SurfaceTexture(0)));
    capture.putInt("deku_capture_surface_width", 160);
    capture.putInt("deku_capture_surface_height", 235);
    return capture;
  }

  private List<String> displayNames() {
    List<String> names = new ArrayList<>();
    // Names are listed in the order DisplayManager returns them, with the default display first in
    // these tests.
    for (Display display : app.getSystemService(DisplayManager.class).getDisplays()) {
      names.add(display.getName());
    }
    return names;
  }

  @Test
  public void experimentDataIsAnsweredThroughTheProvider() throws Exception {
    start(3, false);
    // The cursor's columns follow the projection order: sidekickRendered true reads back as 1 and
    // playTreatment reads back as 2. An unknown path such as /x gives a null cursor.
    broker.sendPlayTreatmentInfo(2, null);
    broker.sendSidekickRenderedInfo(true, null);
    Uri uri = Uri.parse("content://" + AUTHORITY + "/sidekickexperimentdata");
    try (Cursor cursor =
        app.getContentResolver()
            .query(uri, new String[] {"sidekickRendered", "playTreatment"}, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals(1, cursor.getInt(0));
      assertEquals(2, cursor.getInt(1));
    }
    assertNull(
        app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/x"), null, null, null, null));
  }

  @Test
  public void featureFlagsReadOnlyBooleansAndClearWithANullBundle() {
    Bundle flags = new Bundle();
    flags.putBoolean("on", true);
    flags.putBoolean("off", false);
    // An int value of 1 must not read as enabled; a missing key or a null name gives back the
    // default, and a null bundle clears all values, so "on" falls back to false.
    flags.putInt("number", 1);
    DekuFeatureFlags.setFeatureFlagsBundle(flags);
    assertTrue(DekuFeatureFlags.isFeatureEnabled("on", false));
    assertFalse(DekuFeatureFlags.isFeatureEnabled("off", true));
    assertFalse(DekuFeatureFlags.isFeatureEnabled("number", false));
    assertTrue(DekuFeatureFlags.isFeatureEnabled("missing", true));
    assertTrue(DekuFeatureFlags.isFeatureEnabled(null, true));
    DekuFeatureFlags.setFeatureFlagsBundle(null);
    assertFalse(DekuFeatureFlags.isFeatureEnabled("on", false));
  }
}
