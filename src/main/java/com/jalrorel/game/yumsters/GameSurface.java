/*
 * Base surface view that turns Android key and touch events into calls on AppCtrl's current
 * GameCanvas. Keys go through a fixed table and then an optional static override table. Unmapped
 * keys, and events that arrive when no canvas is set, fall back to the normal view handling. The
 * running flag, cleared by stop and when the surface is destroyed, is the flag AppCtrl.run waits
 * on before loading the game.
 */
package com.jalrorel.game.yumsters;

import android.content.Context;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public abstract class GameSurface extends SurfaceView implements SurfaceHolder.Callback {
   int keyAction;
   public int offsetX = 0;
   public int offsetY = 0;
   /**
    * Rows of Android key code and game key code; the first matching row wins.
    */
   private final int[][] keyMap;
   int keyCode;
   /**
    * volatile because other threads read it; AppCtrl's loader thread polls it.
    */
   public volatile boolean running;
   public volatile int width;
   public volatile int height;
   private int mappedKey;
   private int keyLookup;
   protected SurfaceHolder holder;
   private int moveCount;
   private int touchX;
   /**
    * Each row maps a code to a replacement; being static, it applies to every surface.
    */
   protected static volatile int[][] extraKeyMap = null;
   private int touchY;

   public GameSurface(Context context) {
      super(context);
      new Paint();
      // Android key code -> game key code
      this.keyMap = new int[][]{{7, 48}, {8, 49}, {9, 50}, {10, 51}, {11, 52}, {12, 53}, {13, 54}, {14, 55}, {15, 56}, {16, 57}, {17, 42}, {18, 35}, {19, 19}, {20, 20}, {21, 21}, {22, 22}, {23, 23}, {4, Input.rightSoftKey}, {82, Input.leftSoftKey}, {29, 1048562}, {30, 1048563}, {52, 1048564}, {53, 1048565}};
      this.mappedKey = 0;
      this.keyLookup = 0;
      this.moveCount = 0;
      this.running = false;
      // Focus, including in touch mode, lets the view receive key events.
      this.setFocusable(true);
      this.setFocusableInTouchMode(true);
      this.holder = this.getHolder();
      this.holder.addCallback(this);
   }

   // Returns 0 when the key is not mapped; the extra map may override the built-in one
   private final int mapKey(int androidKey) {
      this.mappedKey = 0;

      int i;
      for(i = 0; i < this.keyMap.length; ++i) {
         if(this.keyMap[i][0] == androidKey) {
            this.mappedKey = this.keyMap[i][1];
            break;
         }
      }

      if(extraKeyMap != null) {
         // Example: if the built-in table maps key A to game code B and extraKeyMap has a row {B,
         // C}, the result is C; for an unmapped key K, a row {K, D} gives D; with no matching row,
         // the first lookup stands.
         this.keyLookup = this.mappedKey == 0?androidKey:this.mappedKey;

         for(i = 0; i < extraKeyMap.length; ++i) {
            if(extraKeyMap[i][0] == this.keyLookup) {
               this.mappedKey = extraKeyMap[i][1];
               break;
            }
         }
      }

      return this.mappedKey;
   }

   public final void stop() {
      this.running = false;
   }

   public abstract void paintCanvas(GameCanvas canvas);

   @Override
   public final boolean dispatchKeyEvent(KeyEvent event) {
      // Repeats are consumed, so a held key yields exactly one press and one release.
      if(event.getRepeatCount() > 0) {
         return true;
      } else {
         this.keyCode = event.getKeyCode();
         this.keyAction = event.getAction();
         // Only down (0) and up (1) are forwarded to the canvas; other actions go to the default
         // handling.
         if(this.keyAction == 0 || this.keyAction == 1) {
            GameCanvas canvas = AppCtrl.getCurrentCanvas();
            if(canvas != null) {
               int mapped = this.mapKey(this.keyCode);
               if(mapped != 0) {
                  if(this.keyAction == 0) {
                     canvas.onKeyPressed(mapped);
                  } else {
                     canvas.onKeyReleased(mapped);
                  }

                  // Each handled key pauses the UI thread for 30 ms, as does the fallback path
                  // below.
                  try {
                     Thread.sleep(30L);
                  } catch (Exception e) {
                     ;
                  }

                  return true;
               }
            }
         }

         try {
            Thread.sleep(30L);
         } catch (Exception e) {
            ;
         }

         return super.dispatchKeyEvent(event);
      }
   }

   @Override
   public final boolean dispatchTouchEvent(MotionEvent event) {
      boolean handled = false;
      int action = event.getAction();
      if(action == 2) {
         // Throttle floods of move events
         if(this.moveCount++ > 100) {
            SystemClock.sleep(60L);
            return true;
         }

         this.moveCount = 0;
      }

      GameCanvas canvas = AppCtrl.getCurrentCanvas();
      if(canvas != null) {
         switch(action) {
            // A press records its position so later move events can be compared with it.
            case 0:
               handled = true;
               this.touchX = (int)event.getX();
               this.touchY = (int)event.getY();
               canvas.onPointerPressed(this.touchX, this.touchY);
               break;
            case 1:
               handled = true;
               // After release, the next move is compared with 0,0 until another press.
               this.touchX = 0;
               this.touchY = 0;
               canvas.onPointerReleased((int)event.getX(), (int)event.getY());
               break;
            case 2:
               int x = (int)event.getX();
               int y = (int)event.getY();
               // A drag is reported only when the truncated position moved by at least one pixel.
               if(Math.abs(x - this.touchX) > 0 || Math.abs(y - this.touchY) > 0) {
                  this.touchX = x;
                  this.touchY = y;
                  canvas.onPointerDragged(this.touchX, this.touchY);
               }

               SystemClock.sleep(50L);
               handled = true;
               break;
            default:
               handled = false;
         }

         SystemClock.sleep(10L);
      } else {
         // With no canvas, the event goes to default handling after a 60 ms pause.
         SystemClock.sleep(60L);
         handled = super.dispatchTouchEvent(event);
      }

      return handled;
   }

   @Override
   public void surfaceDestroyed(SurfaceHolder holder) {
      // Also cleared by stop; AppCtrl.run polls this flag.
      this.running = false;
   }
}
