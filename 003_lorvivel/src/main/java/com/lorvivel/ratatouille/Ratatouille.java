/*
 * Wraps a native recognizer library in a Java object that queues every native call onto a
 * single-thread executor, so the calls reach native code one at a time and in the order they were
 * submitted. The constructor queues callback registration, then configuration, then persisted
 * state. Setters, channel updates and executeAsync add further tasks behind them. Version reads
 * and shutdown wait up to one second for their turn. All entry points lock on the class object, so
 * every instance shares that lock.
 */
package com.lorvivel.ratatouille;

import android.util.Log;

import com.lorvivel.ratatouille.channels.IRatatouilleChannelData;
import com.lorvivel.ratatouille.channels.RatatouilleChannelName;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Ratatouille {

  static {
    try {
      System.loadLibrary("ratatouille");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private RatatouilleClientCallback ratatouilleClientCallback;
  private RatatouilleConfig ratatouilleConfig;
  /**
   * The single worker that runs every native call; shutdown sets it to null and the execute
   * helpers rebuild it on demand.
   */
  private ThreadPoolExecutor threadPoolExecutor;
  /**
   * Cached native version string, null until fetched and reset to null when a sync fetch fails.
   */
  private String mVersion;
  private static final Object EXECUTE_LOCK = new Object();


  public Ratatouille(final RatatouilleClientCallback ratatouilleClientCallback,
      final RatatouilleConfig ratatouilleConfig,
      final RatatouillePersistence ratatouillePersistence) {
    synchronized (Ratatouille.class) {
      // The pool is built first because each later step queues a task, and with one worker native
      // code receives the callback, then the config, then the persistence, in that order.
      initThreadPool();
      setClientCallback(ratatouilleClientCallback);
      setConfig(ratatouilleConfig);
      init(ratatouillePersistence);
      if (ratatouilleClientCallback != null) {
        ratatouilleClientCallback.logMessage("Ratatouille created [version: " + getVersion() + "]");
      }
    }
  }

  private void initThreadPool() {

    // Core and maximum size are both one, so the three-minute keep-alive never retires the worker;
    // at most 50 tasks can wait, and any further execute is rejected.
    threadPoolExecutor = new ThreadPoolExecutor(1, 1, 3, TimeUnit.MINUTES,
        new ArrayBlockingQueue<Runnable>(50));
  }

  private void setClientCallback(final RatatouilleClientCallback ratatouilleClientCallback) {
    synchronized (Ratatouille.class) {
      // logException reads this field from the worker thread, and a null callback is still passed
      // to native code.
      this.ratatouilleClientCallback = ratatouilleClientCallback;
      executeOnThreadPoolAsync(new Runnable() {
        @Override public void run() {
          setClientCallbackCore(ratatouilleClientCallback);
        }
      });
    }
  }

  public void setConfig(final RatatouilleConfig ratatouilleConfig) {
    synchronized (Ratatouille.class) {
      this.ratatouilleConfig = ratatouilleConfig;
      // If the config or its JSON is null, only the field changes, nothing is queued and the
      // cached version is kept.
      if (ratatouilleConfig != null && ratatouilleConfig.toJson() != null) {
        executeOnThreadPoolAsync(new Runnable() {
          @Override public void run() {
            setConfigCore(ratatouilleConfig.toJson().toString());
          }
        });

        // Queued behind the config task, so the version is read after native code has applied the
        // config; a timeout leaves mVersion null.
        mVersion = getVersion(true);
      }
    }
  }

  private void init(final RatatouillePersistence ratatouillePersistence) {
    synchronized (Ratatouille.class) {
      if (ratatouillePersistence != null && ratatouillePersistence.toJson() != null) {
        executeOnThreadPoolAsync(new Runnable() {
          @Override public void run() {
            Log.i("rtdev", "persistence : " + ratatouillePersistence.toJson().toString());
            initCore(ratatouillePersistence.toJson().toString());
          }
        });
      }
    }
  }

  public void updateChannelData(final RatatouilleChannelName channelName,
      final IRatatouilleChannelData channelData,
      final OnRatatouilleFinishedListener onRatatouilleFinishedListener) {
    synchronized (Ratatouille.class) {
      try {
        executeOnThreadPoolAsync(new Runnable() {
          @Override public void run() {
            // The channel is passed by its enum constant name; if channelData is null or its JSON
            // fails, the wrapper logs the exception and the listener is skipped.
            updateChannelDataCore(channelName.name(), channelData.toJson().toString());
            if (onRatatouilleFinishedListener != null) {
              // A channel update has no result, so the listener always gets null, on the worker
              // thread.
              onRatatouilleFinishedListener.onFinish(null);
            }
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Runs on the worker thread, under a lock shared by all instances.
   */
  private RatatouilleResult execute() {
    synchronized (EXECUTE_LOCK) {
      return executeCore();
    }
  }

  public String getVersion() {
    return getVersion(false);
  }

  private String getVersion(boolean refreshFromNative) {
    // Refetches only when nothing is cached or a refresh is requested.
    if (mVersion == null || refreshFromNative) {
      try {
        mVersion = executeOnThreadPoolSync(new Callable<String>() {
          @Override public String call() throws Exception {
            return getVersionCore();
          }
        });
      } catch (Exception e) {
        logException(e);
      }
    }

    return mVersion;
  }

  private void logException(Exception e) {
    if (ratatouilleClientCallback != null) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      ratatouilleClientCallback.logMessage("ERROR: " + sw.toString());
    } else {
      e.printStackTrace();
    }
  }

  public void shutdown() {
    synchronized (Ratatouille.class) {

      try {
        // Runs after every pending task; a timeout is logged inside the helper and does not stop
        // the executor shutdown below.
        executeOnThreadPoolSync(new Callable<Void>() {
          @Override public Void call() throws Exception {
            shutdownCore();
            return null;
          }
        });

        // Tasks already queued still run, and the null field makes the next call build a fresh
        // pool.
        threadPoolExecutor.shutdown();
        threadPoolExecutor = null;
      } catch (Exception e) {
        logException(e);
      }
    }
  }

  private void executeOnThreadPoolAsync(final Runnable runnable) {
    synchronized (Ratatouille.class) {

      if (threadPoolExecutor == null) {
        initThreadPool();
      }

      try {
        // The wrapper catches task exceptions so that the lone worker survives and errors reach
        // logException; when the queue is full, execute throws, the exception is printed and the
        // task is dropped.
        threadPoolExecutor.execute(new Runnable() {
          @Override public void run() {
            try {
              runnable.run();
            } catch (Exception e) {
              logException(e);
            }
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private <T> T executeOnThreadPoolSync(final Callable<T> callable) {
    synchronized (Ratatouille.class) {

      if (threadPoolExecutor == null) {
        initThreadPool();
      }

      try {
        // The caller blocks here, holding the class lock, for at most one second. If queued tasks
        // take longer, null is returned and the callable still runs later, since it is not
        // cancelled.
        return threadPoolExecutor.submit(callable).get(1, TimeUnit.SECONDS);
      } catch (Exception e) {
        logException(e);
      }

      return null;
    }
  }

  public void executeAsync(final OnRatatouilleFinishedListener onRatatouilleFinishedListener) {
    synchronized (Ratatouille.class) {
      executeOnThreadPoolAsync(new Runnable() {
        @Override public void run() {
          // The result is computed and handed to the listener on the worker thread.
          RatatouilleResult result = execute();
          if (onRatatouilleFinishedListener != null) {
            onRatatouilleFinishedListener.onFinish(result);
          }
        }
      });
    }
  }

  /**
   * Each native method below is called only from a task on the executor, never on the caller's
   * thread.
   */
  private native RatatouilleResult executeCore();

  private native void updateChannelDataCore(String channelName, String channelData);

  private native void setConfigCore(String configJson);

  private native void setClientCallbackCore(RatatouilleClientCallback clientCallback);

  private native void initCore(String persistenceJson);

  private native String getVersionCore();

  private native void shutdownCore();
}
