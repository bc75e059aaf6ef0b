/*
 * Plays from a fresh start into the first level, forces a loss, and exercises the lose menu's
 * SMS_WIN item (id 39) with the platform's SMS manager shadowed. settled waits until a condition
 * holds with the menu still, twice over. report stands in for the platform: it takes the multipart
 * message the game sent and fires each part's sent intent with a chosen result code. The first
 * send reports a failed part and must lead to the SMS error screen. The second reports every part
 * sent and must skip the lost level.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi", shadows = SmsDividingShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmsTest {
    /**
     * 11 characters of prefix plus 200 digits make 211, more than one 160-character SMS holds. The
     * message must therefore go out in several parts.
     */
    private static final String TEXT = "SKIP LEVEL " + "0123456789".repeat(20);
    /**
     * Records what the game sends, so report can pick it up.
     */
    private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

    private static boolean offered(int id) {
        for (int i = 0; i < MenuScreen2.itemCount; i++) {
            // A menu offers id when some item's column 4 equals it. This is how the test tells
            // whether the replay item (8) and SMS_WIN (39) are shown.
            if (MenuScreen2.items[i][4] == id) {
                return true;
            }
        }
        return false;
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The failure message carries the state and screen at the timeout, which the 30 s wait
        // would otherwise hide.
        assertTrue(what + " (state " + GameEngine.state + ", screen " + MenuScreen2.screenId + ")", GameRun.waitFor(condition, 30000));
    }

    /** Waits until condition holds with the menu still, and again once a slide-in it starts has ended. */
    private static void settled(String what, BooleanSupplier condition) throws InterruptedException {
        // The second pass catches a slide-in that began just as the first wait ended; the 100 ms
        // idle gives it time to start.
        for (int i = 0; i < 2; i++) {
            await(what, () -> condition.getAsBoolean() && MenuScreen2.inputState == 0);
            GameRun.idle(100);
        }
    }

    private static void shown(String what, int id) throws InterruptedException {
        settled(what, () -> MenuScreen2.screenId == id);
    }

    /** Plays the platform's part: takes the message sent and reports its parts with these result codes. */
    private ShadowSmsManager.TextMultipartParams report(int... codes) throws Exception {
        await("message sent", () -> sms.getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        // Cleared so that the next report waits for a new send instead of finding this one.
        sms.clearLastSentMultipartTextMessageParams();
        // The game thread waits in sendSms; the UI thread (this one) stays free to deliver the reports.
        assertTrue(Arrays.stream(Main.gameThread.getStackTrace()).anyMatch(f -> f.getMethodName().equals("sendSms")));
        List<PendingIntent> intents = sent.getSentIntents();
        // There is one sent intent per part, each of which must be reported.
        assertEquals(sent.getParts().size(), intents.size());
        for (int i = 0; i < intents.size(); i++) {
            // Android 12 and later refuse a PendingIntent that is neither mutable nor immutable.
            assertTrue(shadowOf(intents.get(i)).isImmutable());
            // Parts beyond the codes given reuse the last code. So report(RESULT_OK) marks every
            // part sent, while report(RESULT_OK, RESULT_ERROR_GENERIC_FAILURE) makes part 0
            // succeed and every later part fail.
            intents.get(i).send(AppCtrl.context, codes[Math.min(i, codes.length - 1)], null);
        }
        return sent;
    }

    // The lose menu's SMS_WIN. Off as shipped. Switched on as its settings would, a send with a failed
    // part shows the SMS error, whose OK leads back to the lose menu; a send whose parts are all
    // reported sent skips the lost level as advanceStage does (recorded as skipped, the next level
    // unlocked) and goes on to the map. Levels can't yet be lost by play here, so the loss is the
    // call GameBoard makes on one, advanceStage(1, false), in a level started from the menus.
    @Test
    public void smsWinSkipsTheLostLevel() throws Exception {
        // Android 14's rule for receivers registered at run time.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        // A new GameRun starts as a first launch: sound question, then name entry.
        GameRun run = new GameRun();
        shown("sound question", 2);
        run.tapItem(5);
        shown("name entry", 3);
        // 'A' gives a one-letter name before item 5 confirms it.
        run.tapItem('A');
        run.tapItem(5);
        shown("main menu", 0);
        assertFalse(GameEngine.smsEnabled);
        run.tapItem(0);
        shown("mode menu", 20);
        run.tapItem(0);
        shown("story", 26);
        run.tapItem(5);
        settled("map story", () -> GameEngine.state == 6 && MenuScreen2.screenId == 26);
        run.tapItem(5);
        settled("map", () -> offered(13));
        run.tapItem(13);
        settled("level list", () -> offered(12));
        run.tapItem(12);
        shown("level hint", 8);
        // Waits for the board's objects so that the forced loss acts on a loaded level.
        await("level loaded", () -> GameBoard.activeObjects != null);

        GameBoard.advanceStage(1, false);
        settled("lost", () -> GameEngine.state == 8 && MenuScreen2.screenId == 7);
        assertTrue(offered(8));
        // With SMS off, the lose menu offers replay (8) but not SMS_WIN (39).
        assertFalse("SMS_WIN while SMS is off", offered(39));

        // As the SMS setting and a one-entry SLIFE set them.
        GameEngine.smsEnabled = true;
        // The test later reads index 1 back as the destination and index 2 as the text.
        GameEngine.smsConfig = new String[] {null, "5556", TEXT, "1 unit"};
        run.tapItem(8);
        await("restarted", () -> GameEngine.state == 2);
        GameBoard.advanceStage(1, false);
        settled("lost again", () -> GameEngine.state == 8 && MenuScreen2.screenId == 7);
        // levelOffset + stageNumber - 1 gives the lost level's stats row; the next row belongs to
        // the level after it.
        int level = GameBoard.levelOffset + GameBoard.stageNumber - 1;
        // The next level reads 1 before the skip. After the skip it reads 2, the value
        // StageStopTest gives an open level.
        assertEquals(1, SaveProfile.current.levelStats[level + 1][0].value());

        run.tapItem(39);
        shown("price question", 2);
        run.tapItem(5);
        ShadowSmsManager.TextMultipartParams sent = report(Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals("5556", sent.getDestinationAddress());
        assertTrue(sent.getParts().size() > 1);
        // Joined, the parts give back the text exactly, so the split loses or adds no characters.
        assertEquals(TEXT, String.join("", sent.getParts()));
        // One failed part among successes is enough to show the error screen.
        shown("SMS error", 29);
        run.tapItem(5);
        shown("lose menu", 7);

        run.tapItem(39);
        shown("price question", 2);
        run.tapItem(5);
        report(Activity.RESULT_OK);
        await("skipped", () -> GameEngine.state == 6);
        // The lost level becomes 0, the value StageStopTest gives a done level, and its column 5
        // becomes 1.
        assertEquals(0, SaveProfile.current.levelStats[level][0].value());
        assertEquals(1, SaveProfile.current.levelStats[level][5].value());
        assertEquals(0, SaveProfile.current.levelStats[level][2].value());
        // The level after the lost one changes from 1 to 2.
        assertEquals(2, SaveProfile.current.levelStats[level + 1][0].value());
        run.stop();
    }
}
