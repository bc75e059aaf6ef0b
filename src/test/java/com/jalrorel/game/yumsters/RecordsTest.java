/*
 * Gives two profiles adventure and survival totals, then opens the local records tables and reads
 * them back as text. table joins, in item order, the label of every menu item whose column 4 is -1
 * and whose label is not null, each followed by '|'.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsTest {
    static String table() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < MenuScreen2.itemCount; i++) {
            // Null labels are skipped, so empty cells add no separator to the string.
            if (MenuScreen2.items[i][4] == -1 && MenuScreen2.itemLabels[i] != null) {
                rows.append(MenuScreen2.itemLabels[i]).append('|');
            }
        }
        return rows.toString();
    }

    // The local records list every profile, best first: adventure by coins, survival by its
    // score; the rows left are dashes.
    @Test
    public void adventureAndSurvivalTablesOverAllProfiles() throws Exception {
        GameRun run = GameRun.toMainMenu();
        SaveProfile first = SaveProfile.current;
        first.adventureTotals[0].assign(500);
        first.survivalTotals[1].assign(10);
        // create makes "B" current; first still refers to the profile taken before it.
        SaveProfile.create("B");
        SaveProfile.current.adventureTotals[0].assign(300);
        SaveProfile.current.survivalTotals[1].assign(70);
        MenuStart.go(run, 40, 31);
        MenuStart.go(run, 22, 15);
        MenuStart.go(run, 23, 13);
        // Adventure ranks by coins: 500 above 300. Four rows are always listed, the unused ones as
        // dashes.
        assertEquals("1. |" + first.name + "|500|2. |B|300|3. |---|---|4. |---|---|", table());
        MenuStart.go(run, 18, 15);
        MenuStart.go(run, 24, 14);
        // In survival, B's 70 ranks above first's 10, the reverse of the adventure order. This
        // shows each table sorts on its own total.
        assertEquals("1. |B|70|2. |" + first.name + "|10|3. |---|---|4. |---|---|", table());
        run.stop();
    }
}
