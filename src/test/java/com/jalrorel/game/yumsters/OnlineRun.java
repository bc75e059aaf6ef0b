/*
 * The constructor starts a RecordsServer on a port the system picks, starts the game to its main
 * menu, then points HCOURL at the server and reloads the addresses. tapItem and result wait on
 * MenuScreen2's static state before acting, answerForm works on the latest Android dialog's views,
 * and whilePaused lets a test call into the game while its thread is held. stop shuts down the
 * game first, then the server.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/**
 * The online tests' part of a run: the records stand-in on a free port, with the setting HCOURL
 * pointed at it the way the program reads it (ConfigLoader, then MenuModel.loadAddresses), the game
 * started to its main menu, and the account form filled and answered.
 */
final class OnlineRun {
    final RecordsServer server;
    final GameRun run;

    /**
     * online: MenuModel.online (HCOC), offlineCache (HCOCL) and GameEngine.gsceEnabled (GSCE) set
     * as those settings would set them; otherwise they stay as the shipped settings leave them.
     */
    OnlineRun(boolean online) throws Exception {
        // Port 0 lets the system choose a free port; server.port() then gives the real one for the
        // address.
        server = new RecordsServer(0);
        server.start();
        run = GameRun.toMainMenu();
        // The address is set once the game has started, and loadAddresses runs after it, so
        // MenuModel ends up holding this address.
        ConfigLoader.put("HCOURL", "http://127.0.0.1:" + server.port());
        MenuModel.loadAddresses();
        if (online) {
            MenuModel.online = true;
            MenuModel.offlineCache = true;
            GameEngine.gsceEnabled = true;
        }
    }

    /** Taps item id once the screen shows it and has stopped sliding. */
    void tapItem(int id) throws InterruptedException {
        // A tap while inputState is nonzero could go unhandled; the 10 s wait fails with the
        // item's id.
        assertTrue("item " + id, GameRun.waitFor(() -> MenuScreen2.inputState == 0 && LevelRun.shows(id), 10000));
        run.tapItem(id);
    }

    /** The message of the result screen (19), once it is built and has stopped sliding. */
    static String result() throws InterruptedException {
        // Either item 5 or item 6 must be shown, whichever the result offers; label 0 is the
        // message, e.g. the OPROK text.
        assertTrue("result", GameRun.waitFor(() -> MenuScreen2.screenId == 19 && MenuScreen2.inputState == 0
                && (LevelRun.shows(5) || LevelRun.shows(6)), 30000));
        return MenuScreen2.itemLabels[0];
    }

    /** Waits for the account form, fills its fields and presses the button with the given text. */
    static void answerForm(String login, String password, String button) throws InterruptedException {
        assertTrue("account form", GameRun.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> views = new ArrayList<>();
        // collect walks the whole tree depth first from the decor view, so fields and buttons are
        // found however deeply the dialog's layout nests them.
        collect(dialog.getWindow().getDecorView(), views);
        List<EditText> fields = new ArrayList<>();
        for (View v : views) {
            if (v instanceof EditText) {
                fields.add((EditText) v);
            }
        }
        // Fields are taken in tree order: the first EditText gets the login, the second the
        // password; fewer than two throws IndexOutOfBoundsException.
        fields.get(0).setText(login);
        fields.get(1).setText(password);
        for (View v : views) {
            // button is a settings key, so e.g. "LOGIN" matches the text that key loads; every
            // button with that text is clicked.
            if (v instanceof Button && ((Button) v).getText().toString().equals(ConfigLoader.get(button))) {
                v.performClick();
            }
        }
        // The short idle gives the click's handling time to start before the caller's next wait.
        GameRun.idle(100);
    }

    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /**
     * Runs job while the game thread waits in the pause the app's own onPause starts, so that a
     * menu's call (GameEngine.startOnlineRequest) can be made for a button this test can't reach.
     */
    void whilePaused(Runnable job) throws InterruptedException {
        // pause runs the app's onPause; pausePending going false shows that the game thread has
        // reached the pause, and job must finish before resume releases it.
        run.activity.pause();
        assertTrue("paused", GameRun.waitFor(() -> !GameEngine.pausePending, 10000));
        job.run();
        run.activity.resume();
    }

    void stop() throws InterruptedException {
        run.stop();
        server.stop();
    }
}
