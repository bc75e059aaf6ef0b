/*
 * Keeps the device vibrator and switches which Screen is current, hiding the old one before
 * showing the new one and recording it as AppCtrl's current canvas when it is a GameCanvas.
 */
package com.jalrorel.game.yumsters;

import android.os.Vibrator;

public final class DeviceController {
    private static Vibrator vibrator = null;
    private static DeviceController instance;

    /**
     * The vibrator is fetched only here, so the static vibrate returns false until some instance
     * has been constructed.
     */
    public DeviceController() {
        if (vibrator == null) {
            vibrator = (Vibrator) AppCtrl.context.getSystemService("vibrator");
        }
    }

    public static DeviceController getInstance() {
        if (instance == null) {
            instance = new DeviceController();
        }
        return instance;
    }

    public static boolean vibrate(int duration) {
        if (duration < 0) {
            throw new IllegalArgumentException();
        }
        if (vibrator != null) {
            vibrator.vibrate(duration);
            return true;
        }
        return false;
    }

    public static Screen getCurrentDisplayable() {
        return AppCtrl.currentDisplayable;
    }

    public final void setCurrentDisplayable(Screen screen) {
        synchronized (this) {
            // Passing the current screen again hides and re-shows it; passing null only hides it
            // and clears the current screen.
            if (AppCtrl.currentDisplayable != null) {
                AppCtrl.currentDisplayable.hide();
            }
            AppCtrl.currentDisplayable = screen;
            // A screen that is not a GameCanvas leaves currentCanvas pointing at the last canvas
            // shown.
            if (screen != null && (screen instanceof GameCanvas)) {
                AppCtrl.currentCanvas = (GameCanvas)screen;
            }
            if (AppCtrl.currentDisplayable != null) {
                AppCtrl.currentDisplayable.show();
            }
        }
    }
}
