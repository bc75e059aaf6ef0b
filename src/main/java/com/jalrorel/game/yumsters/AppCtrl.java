/*
 * Connects the Android activity to a game object that is loaded by class name. The constructor
 * stores the activity in static fields. onCreate sets up the window and a GameView, then starts a
 * background thread whose run waits for the view to report running, instantiates the game class
 * and moves it to state 1. From then on, lifecycle callbacks move that object between states 1 and
 * 2 and tell every registered AudioChannels to resume or suspend, but only once bStateReady is
 * set. Static helpers open assets with an optional width-specific prefix and start an activity
 * while blocking for its result.
 */
package com.jalrorel.game.yumsters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.InputStream;
import java.util.Vector;

public class AppCtrl implements Runnable {
   /**
    * Written by onActivityResult and read by the thread waiting in getActivityResult, which is why
    * it is volatile.
    */
   private static volatile Intent activityResult = null;
   public static AppCtrl appcontrol;
   public static Activity context;
   /**
    * Tried in front of the plain asset path when non-empty; applyScreenConfig picks it from the
    * width bucket.
    */
   private static String resourcePrefix = "";
   public static AppMidlet midlet;
   public static boolean bStateReady;
   public static boolean bStatePause;
   public static GameSurface midletview;
   public static Screen currentDisplayable;
   public static GameCanvas currentCanvas;
   /**
    * run combines this with the package name and the suffix Main to find the class to instantiate.
    */
   private static String midletClassName = "";
   /**
    * Holds AudioChannels instances; every access locks the vector itself, so dispatching never
    * overlaps an add or a remove.
    */
   private static Vector statusListeners = new Vector();
   private static final Object activityLock = new Object();
   private static volatile boolean awaitingResult = false;

   /**
    * Rejects a null activity; otherwise resets all static state, so a new activity instance
    * replaces the previous controller.
    */
   public AppCtrl(Activity activity) {
      if(activity == null) {
         throw new RuntimeException("activity == null, sex impossible!");
      } else {
         bStateReady = false;
         bStatePause = false;
         appcontrol = this;
         context = activity;
         midlet = null;
         midletview = null;
         currentDisplayable = null;
         currentCanvas = null;
      }
   }

   // 0 for narrow screens, 1 for exactly 320 px, 2 for wider ones
   private static int widthBucket(int px) {
      return px < 320 ? 0 : (px > 320 ? 2 : 1);
   }

   /**
    * Stops the view, which clears its running flag, and drops the game object; both destroy and
    * onDestroy rely on this.
    */
   private static void reset() {
      bStateReady = false;
      appcontrol = null;
      midlet = null;
      if(midletview != null) {
         midletview.stop();
         midletview = null;
      }

      currentDisplayable = null;
      currentCanvas = null;
   }

   /**
    * Calls resumeAll or suspendAll on each non-null listener, in the order they were added.
    */
   private static void dispatchStatus(boolean resumed) {
      synchronized(statusListeners) {
         int i = statusListeners.size();
         if(i > 0) {
            for(int j = 0; j < i; ++j) {
               Object o = statusListeners.get(j);
               if(o != null) {
                  if(resumed) {
                     ((AudioChannels)o).resumeAll();
                  } else {
                     ((AudioChannels)o).suspendAll();
                  }
               }
            }
         }
      }

   }

   public static void addApplicationStatusListener(AudioChannels listener) {
      synchronized(statusListeners) {
         statusListeners.addElement(listener);
      }
   }

   /**
    * Picks one entry from each configured array by width bucket. Example: a 480 px wide screen
    * gives bucket 2, so the prefix becomes sizeDirs[2], the class name emptyStrings[2] and the
    * orientation emptyInts[2]. If an array has fewer than bucket+1 entries, the index throws, the
    * exception is swallowed and that setting keeps its previous value.
    */
   private final void applyScreenConfig() {
      if((AssetPaths.sizeDirs != null && AssetPaths.sizeDirs.length != 0 || AssetPaths.emptyStrings != null && AssetPaths.emptyStrings.length != 0 || AssetPaths.emptyInts != null && AssetPaths.emptyInts.length != 0)) {
         DisplayMetrics metrics = new DisplayMetrics();
         context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
         int bucket = widthBucket(metrics.widthPixels);
         if(bucket < 0) {
            return;
         }

         if(AssetPaths.sizeDirs != null && AssetPaths.sizeDirs.length > 0) {
            try {
               resourcePrefix = AssetPaths.sizeDirs[bucket];
            } catch (Exception e) {
               ;
            }
         }

         if(AssetPaths.emptyStrings != null && AssetPaths.emptyStrings.length > 0) {
            try {
               midletClassName = AssetPaths.emptyStrings[bucket];
            } catch (Exception e) {
               ;
            }
         }

         if(AssetPaths.emptyInts != null && AssetPaths.emptyInts.length > 0) {
            try {
               int orientation = AssetPaths.emptyInts[bucket];
               context.setRequestedOrientation(orientation);
            } catch (Exception e) {
               ;
            }
         }
      }

   }

   /**
    * Requests a collection, then pauses the calling thread for 50 ms; an interruption is ignored.
    */
   public static final void gc() {
      System.gc();

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
         ;
      }

   }

   // Starts the activity and blocks until onActivityResult delivers its answer
   public static Intent getActivityResult(Intent intent) {
      // Only one request can wait at a time under this lock. The result is cleared first so an
      // earlier answer cannot leak into this call. This must not be called on the UI thread:
      // onActivityResult, which ends the loop below, is delivered there.
      synchronized(activityLock) {
         Intent result;
         try {
            activityResult = null;
            awaitingResult = true;
            // 113 is the only request code onActivityResult answers; results for other codes are
            // ignored.
            context.startActivityForResult(intent, 113);

            while(awaitingResult) {
               SystemClock.sleep(50L);
            }

            // null unless the started activity returned -1 (RESULT_OK).
            result = activityResult;
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }

         return result;
      }
   }

   public static final GameCanvas getCurrentCanvas() {
      return currentCanvas;
   }

   /**
    * Drops a leading slash, since asset paths are relative, and skips resourcePrefix. Any failure,
    * including an empty path or a missing asset, yields null.
    */
   public static AssetFileDescriptor getResourceAsAssetFileDescriptor(String path) {
      AssetFileDescriptor descriptor = null;

      try {
         String res;
         if(path.charAt(0) == 47) {
            res = path.substring(1);
         } else {
            res = path;
         }

         descriptor = context.getAssets().openFd(res);
      } catch (Exception err) {
         ;
      }

      return descriptor;
   }

   /**
    * Example: with prefix hd/ and path /img.png, it tries hd/img.png and then img.png, returning
    * the first stream that opens, or null if none opens. An empty path throws here because
    * charAt(0) runs outside the try.
    */
   public static InputStream getResourceAsStream(String path) {
      String target;
      if(path.charAt(0) == 47) {
         target = path.substring(1);
      } else {
         target = path;
      }

      String[] paths;
      if(resourcePrefix.length() == 0) {
         paths = new String[]{target};
      } else {
         paths = new String[]{resourcePrefix + target, target};
      }

      InputStream stream = null;

      for(int i = 0; i < paths.length; ++i) {
         try {
            stream = context.getAssets().open(paths[i]);
            if(stream != null) {
               break;
            }
         } catch (Exception err) {
            ;
         }
      }

      return stream;
   }

   public static void removeApplicationStatusListener(AudioChannels l) {
      synchronized(statusListeners) {
         statusListeners.removeElement(l);
      }
   }

   /**
    * Reports result -1 to any caller and finishes the activity; context is nulled last because the
    * calls before it still use it.
    */
   public void destroy() {
      reset();
      context.setResult(-1);
      context.finish();
      context = null;
   }

   /**
    * Storing the intent before clearing the volatile flag ensures the waiting thread sees the
    * intent as soon as it stops waiting.
    */
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(awaitingResult && requestCode == 113) {
         if(resultCode == -1) {
            activityResult = data;
         } else {
            activityResult = null;
         }

         awaitingResult = false;
      }

   }

   public void onCreate() {
      // Window features must be requested before setContentView, which is why these calls come
      // first.
      context.requestWindowFeature(1);
      context.requestWindowFeature(2);
      context.getWindow().setFlags(1152, 1152);
      // Runs before the view and the loader thread exist, so orientation, prefix and class name
      // are fixed before run reads them.
      this.applyScreenConfig();
      midletview = new GameView(context);
      context.setContentView(midletview);

      try {
         // Any failure here, such as a missing service or permission, is ignored and does not stop
         // start-up.
         TelephonyManager tm = (TelephonyManager)context.getSystemService("phone");
         if(tm != null) {
            System.setProperty("wireless.messaging.sms.smsc", tm.getNetworkOperator());
         }
      } catch (Exception err) {
         ;
      }

      // onCreate returns at once and the game object appears later. Lifecycle callbacks that
      // arrive before then see bStateReady false and do nothing.
      Thread th = new Thread(this);
      th.setPriority(10);
      th.start();
   }

   /**
    * The game object is stopped while it still exists; only then is shared state cleared and the
    * whole process ended.
    */
   public void onDestroy() {
      bStateReady = false;
      if(midlet != null) {
         midlet.stopApp();
      }

      reset();
      System.exit(0);
   }

   /**
    * Acts only after run has set bStateReady. State 2 makes setState call pauseApp, and audio is
    * suspended.
    */
   public void onPause() {
      if(bStateReady && midlet != null) {
         midlet.setState(2);
         bStatePause = true;
         dispatchStatus(false);
      }

   }

   /**
    * Android calls onStart and then onResume, so setState(1) runs twice, but only the first call
    * changes the state and calls start.
    */
   public void onResume() {
      this.onStart();
   }

   public void onStart() {
      if(bStateReady && midlet != null) {
         midlet.setState(1);
         bStatePause = false;
         dispatchStatus(true);
      }

   }

   /**
    * After onPause has already run, the repeated setState(2) does not call pauseApp again.
    */
   public void onStop() {
      this.onPause();
   }

   @Override
   public void run() {
      // Polls every 200 ms until the view sets its running flag.
      while(!midletview.running) {
         try {
            Thread.sleep(200L);
         } catch (Exception e) {
            ;
         }
      }

      gc();
      synchronized(this) {
         // The null check under the lock means the class is loaded at most once. If loading fails,
         // the thread returns with bStateReady still false, so the lifecycle methods never reach a
         // game object.
         if(midlet == null) {
            try {
               // For example, the name Foo resolves to com.jalrorel.game.yumsters.FooMain.
               String className = AppCtrl.class.getPackage().getName() + "." + midletClassName + "Main";
               Log.i("Strtr", "Starting " + className + "...");
               midlet = (AppMidlet)Class.forName(className).newInstance();
               if(midlet == null) {
                  throw new Exception("midlet is null");
               }
            } catch (Exception e) {
               Log.e("Strtr", "main MIDlet is not found!");
               e.printStackTrace();
               return;
            }
         }

         // bStateReady is set only after start() has returned on this thread.
         midlet.setState(1);
         bStateReady = true;
      }
   }
}
