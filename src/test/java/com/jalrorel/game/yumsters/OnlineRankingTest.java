/*
 * Seeds the records server with three adventure scores under three names, with the profile's own
 * score sent last and its id stored in the profile. It then walks the records menus to the online
 * list, answering NO to the account prompt, and checks the nine labels of the list's rows.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineRankingTest {
    // Records, adventure, online records without an account (NO on the prompt): the in-game list
    // of places, names and scores, best first.
    @Test
    public void showsTheOnlineRankList() throws Exception {
        OnlineRun online = new OnlineRun(true);
        String own = SaveProfile.current.name;
        SaveProfile.current.name = "bo";
        // Names are switched on the current profile, since the rows expected below show each score
        // under the name set before it was sent; own is restored before the profile's own score.
        ServerApi.submitScore(MenuScreen2.adventureStoreKey, 50, 0);
        SaveProfile.current.name = "cy";
        ServerApi.submitScore(MenuScreen2.adventureStoreKey, 30, 0);
        SaveProfile.current.name = own;
        // The first entry of submitScore's result is stored as adventureRecordId, tying the
        // profile to the 40 entry.
        SaveProfile.current.adventureRecordId = ServerApi.submitScore(MenuScreen2.adventureStoreKey, 40, 0)[0];
        online.tapItem(40);
        online.tapItem(22);
        online.tapItem(23);
        online.tapItem(31);
        online.tapItem(6);
        assertTrue("rank list", GameRun.waitFor(() -> MenuScreen2.backScreen == 21 && LevelRun.shows(18), 30000));
        List<String> labels = Arrays.asList(MenuScreen2.itemLabels).subList(0, MenuScreen2.itemCount);
        // Other labels come before the list, so the rows are found by the first "1. "; each row is
        // three labels, place, name and score, ordered 50, 40, 30 whatever the order of sending.
        int first = labels.indexOf("1. ");
        assertEquals(List.of("1. ", "bo", "50", "2. ", own, "40", "3. ", "cy", "30"), labels.subList(first, first + 9));
        online.stop();
    }
}
