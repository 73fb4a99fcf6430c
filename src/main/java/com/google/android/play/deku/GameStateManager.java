/*
 * Runs one polling task on a background thread that reads a file under the app's data directory.
 * startPolling stores the listener, session and path, then schedules the task. stopPolling,
 * onActivityPaused and close all go through resetState, which cancels the task and restores the
 * defaults, and close also shuts the executor down. Each poll skips the file when it is missing,
 * over the size limit, outside the data directory or unmodified, and it sends only text that
 * differs from the last send.
 */
package com.google.android.play.deku;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Polls a game state file and sends changed contents to a registered listener. */
public final class GameStateManager {
  private final Context context;
  /**
   * A single thread means polls never overlap, though they run off the lock that guards the other
   * fields.
   */
  private final ScheduledExecutorService executor;
  private final AtomicReference<GameStateListener> listenerRef = new AtomicReference<>();

  /**
   * A value of 0 means nothing has been read yet. Because resetState zeroes it, the first poll
   * after a new registration reads the file.
   */
  private long lastModifiedSeen = 0L;
  private String lastContent;
  private String sessionId = "";
  /**
   * This path is relative and gets appended to the app's data directory, so it needs its leading
   * separator.
   */
  private String filePath = "/sidekick/current_game_state.json";
  private ScheduledFuture pollingTask;

  public GameStateManager(Context context) {
    this.executor = Executors.newSingleThreadScheduledExecutor();
    this.context = context;
  }

  private synchronized void resetState() {
    if (pollingTask != null) {
      // Passing false lets a poll that is already running finish instead of interrupting it.
      pollingTask.cancel(false);
      pollingTask = null;
    }
    listenerRef.set(null);
    sessionId = "";
    lastContent = null;
    filePath = "/sidekick/current_game_state.json";
    lastModifiedSeen = 0L;
  }

  private void sendGameState(GameStateListener listener, String gameStateText) {
    try {
      Bundle gameStateBundle = new Bundle();
      gameStateBundle.putString("deku_game_state_text", gameStateText);
      listener.onGameStateChanged(sessionId, gameStateBundle);
    } catch (DeadObjectException e) {
      Log.e(
          "GameStateManager",
          "Failed to send game state to session "
              + sessionId
              + ": "
              + e.getMessage());
      // A dead listener process ends the whole registration. Any other RemoteException is only
      // logged, and polling continues.
      resetState();
    } catch (RemoteException e) {
      Log.e(
          "GameStateManager",
          "Failed to send game state to session "
              + sessionId
              + ": "
              + e.getMessage());
    }
  }

  public synchronized void close() {
    resetState();
    // Once shut down, the executor takes no new tasks, so a later startPolling call throws
    // RejectedExecutionException.
    executor.shutdown();
  }

  /** Polling runs only while the activity is in the foreground, so a pause ends the registration. */
  public synchronized void onActivityPaused() {
    resetState();
  }

  /**
   * Canonical paths resolve ".." and symlinks, and the trailing separator stops a sibling such as
   * "/data/ab" from matching the base "/data/a". For example, "/data/a/../b" becomes "/data/b",
   * which fails the check.
   */
  private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
    String base = baseDir.getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      base = base + File.separator;
    }
    return file.getCanonicalPath().startsWith(base);
  }

  public synchronized void startPolling(
      GameStateListener listener, String sessionId, Bundle extras) {
    // Only one task runs at a time, so a still-running earlier registration is cancelled and
    // cleared first.
    if (pollingTask != null && !pollingTask.isDone()) {
      resetState();
    }

    listenerRef.set(listener);
    this.sessionId = sessionId;
    // Here extras must be non-null, because its getters are called directly.
    this.filePath =
        extras.getString(
            "deku_game_state_file_path", "/sidekick/current_game_state.json");
    // The polling interval defaults to 5000 ms. scheduleWithFixedDelay rejects a value of zero or
    // less with IllegalArgumentException, and the first poll comes 1000 ms after scheduling.
    long pollingIntervalMs =
        extras.getLong(
            "deku_game_state_polling_interval_ms",
            5000L);

    Log.i(
        "GameStateManager",
        "Starting game state polling for session: "
            + this.sessionId
            + " with interval: "
            + pollingIntervalMs
            + "ms and file path: "
            + this.filePath);
    pollingTask =
        executor.scheduleWithFixedDelay(
            () -> {
              GameStateListener currentListener = listenerRef.get();
              if (currentListener == null) {
                Log.w("GameStateManager", "GameStateListener is null, stopping polling.");
                // Under the lock, and only while still no listener is set, so a task that a new
                // registration started meanwhile keeps polling.
                synchronized (this) {
                  if (listenerRef.get() == null && pollingTask != null) {
                    pollingTask.cancel(false);
                    pollingTask = null;
                  }
                }
                return;
              }

              String dataDir = context.getApplicationInfo().dataDir;
              // The paths are joined by plain concatenation, giving dataDir +
              // "/sidekick/current_game_state.json" by default.
              String path = dataDir + this.filePath;

              String content = null;
              try {
                File file = new File(path);
                if (!isInsideDirectory(new File(dataDir), file)) {
                  Log.w("GameStateManager", "Game state file path is outside the data directory.");
                  return;
                }
                if (!file.exists()) {
                  Log.w("GameStateManager", "Game state file does not exist.");
                  return;
                }
                // 51200 bytes is 50 KiB, and an oversized file is skipped again on every poll.
                if (file.length() > 51200L) {
                  Log.w(
                      "GameStateManager",
                      "Game state file size ("
                          + file.length()
                          + " bytes) exceeds limit (51200 bytes), skipping read.");
                  return;
                }

                long currentLastModified = file.lastModified();
                // lastModifiedSeen changes only after a successful read, so a failed read is
                // retried on the next poll.
                if (currentLastModified == lastModifiedSeen) {
                  // File hasn't changed since we last saw it, skip reading.
                  return;
                }
                // The cast to int is safe because the size check above caps the length at 51200.
                byte[] bytes = new byte[(int) file.length()];
                try (FileInputStream inputStream = new FileInputStream(file)) {
                  inputStream.read(bytes);
                }
                content = new String(bytes, StandardCharsets.UTF_8);
                lastModifiedSeen = currentLastModified;
              } catch (IOException | RuntimeException e) {
                Log.e(
                    "GameStateManager",
                    "Failed to read game state file: " + e.getMessage());
              }
              // Touching the file without changing its text sends nothing. Since resetState clears
              // lastContent, the first read after a re-registration is always sent.
              if (content != null && !content.equals(lastContent)) {
                lastContent = content;
                sendGameState(currentListener, content);
              }
            },
            1000L,
            pollingIntervalMs,
            TimeUnit.MILLISECONDS);
  }

  /**
   * Neither the listener nor the session argument is compared. They are only logged, and any call
   * clears the current registration.
   */
  public synchronized void stopPolling(GameStateListener listener, String sessionId, Bundle extras) {
    Log.i(
        "GameStateManager",
        "Unregistering game state listener " + listener + " for session: " + sessionId);
    resetState();
  }
}
