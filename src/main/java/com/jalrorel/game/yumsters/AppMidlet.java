/*
 * Base for the game object that AppCtrl loads by name: subclasses supply start, pauseApp and
 * stopApp, and setState turns state changes into calls to them. Static helpers read the package
 * version, open a URL and ask AppCtrl to close the activity, each through the activity in
 * AppCtrl.context.
 */
package com.jalrorel.game.yumsters;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public abstract class AppMidlet {
    /**
     * 0 until the first setState; AppCtrl uses 1 for running and 2 for paused.
     */
    protected int state = 0;

    protected AppMidlet() {
    }

    /**
     * Returns versionName for the keys MIDlet-Version and versionName, versionCode as a decimal
     * string for versionCode, and null for any other key or when the package lookup fails.
     */
    public static String getAppProperty(String key) {
        String value = null;

        try {
            PackageInfo packageInfo = AppCtrl.context.getPackageManager().getPackageInfo(AppCtrl.context.getPackageName(), 0);
            if(!key.equals("MIDlet-Version") && !key.equals("versionName")) {
                if(key.equals("versionCode")) {
                    value = packageInfo.versionCode + "";
                }
            } else {
                value = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            ;
        }

        return value;
    }

    /**
     * Starts a VIEW intent with the BROWSABLE category; launch errors such as no matching app are
     * swallowed, and the method returns false in every case.
     */
    public static boolean openUrl(String url) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setData(Uri.parse(url));
            AppCtrl.context.startActivity(intent);
        } catch (Exception e) {
            ;
        }

        return false;
    }

    /**
     * Does nothing when no controller exists; errors while destroying are ignored.
     */
    public static void destroyApp() {
        try {
            if(AppCtrl.appcontrol != null) {
                AppCtrl.appcontrol.destroy();
            }
        } catch (Exception e) {
            ;
        }

    }

    protected abstract void start();

    // The new state is recorded even when the callback throws
    protected final void setState(int newState) {
        try {
            // A repeated call with the current state skips the callback, so the two setState(1)
            // calls from onStart and onResume start the game once.
            if(newState != this.state) {
                // 1 calls start() and 2 calls pauseApp(). Other values are only stored.
                switch(newState) {
                    case 1:
                        this.start();
                        break;
                    case 2:
                        this.pauseApp();
                }

                this.state = newState;
            }
        } finally {
            this.state = newState;
        }

    }

    protected abstract void stopApp();

    protected abstract void pauseApp();
}
