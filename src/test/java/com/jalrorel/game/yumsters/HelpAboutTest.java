/*
 * Walks the help screens and the About screen through MenuStart.go and GameRun's key and tap
 * input. Each shown page is checked against the text ConfigLoader gives for the topic's key at
 * that page index.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpAboutTest {
    static String page() {
        // The page text is always the second-to-last item label of the screen.
        return MenuScreen2.itemLabels[MenuScreen2.itemCount - 2];
    }

    static boolean showsPage(String[] topic, int page) throws InterruptedException {
        // Polls for up to three seconds, since a page change reaches the labels only on a later
        // frame.
        return GameRun.waitFor(() -> ConfigLoader.get(topic[page]).equals(page()), 3000);
    }

    // The four help topics open on their first page and turn pages by keys and by taps on the
    // arrows; About shows the version.
    @Test
    public void helpPagesAndAboutVersion() throws Exception {
        GameRun run = GameRun.toMainMenu();
        MenuStart.go(run, 3, 27);
        for (int topic = 0; topic < 4; topic++) {
            MenuStart.go(run, 33 + topic, 28);
            assertTrue(showsPage(GameConstants.hintGroups[topic], 0));
            MenuStart.go(run, 18, 27);
        }
        // A held key turns a page each frame; a tap on an arrow turns one.
        MenuStart.go(run, 33, 28);
        String[] rules = GameConstants.helpKeys;
        run.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // layoutParams[1] is the page index the screen shows, as the comparisons below use it.
        assertTrue("key turns", GameRun.waitFor(() -> MenuScreen2.layoutParams[1] > 0, 3000));
        int turned = MenuScreen2.layoutParams[1];
        assertTrue(showsPage(rules, turned));
        // layoutParams[2] is used as the arrows' y coordinate and layoutParams[3] as the left
        // arrow's x; the right arrow is tapped at the mirrored x, screenWidth minus that value.
        int arrows = MenuScreen2.layoutParams[2];
        int arrow = MenuScreen2.layoutParams[3];
        run.tap(arrow, arrows);
        assertTrue("tap turns back", showsPage(rules, turned - 1));
        run.tap(GameScreen.screenWidth - arrow, arrows);
        assertTrue("tap turns on", showsPage(rules, turned));
        MenuStart.go(run, 18, 27);
        MenuStart.go(run, 18, 0);
        MenuStart.go(run, 32, 23);
        // The version is read from the package manager, so the test follows whatever versionName
        // the build sets.
        String version = AppCtrl.context.getPackageManager().getPackageInfo(AppCtrl.context.getPackageName(), 0).versionName;
        assertTrue(MenuScreen2.itemLabels[0], MenuScreen2.itemLabels[0].endsWith("Version " + version));
        run.stop();
    }
}
