/*
 * Walks the profile screens through the menus, typing names on the on-screen letter keyboard.
 * typed reads the name being edited from the last menu label. type taps one key per character and
 * waits for that label to change. create chains these into a full new-profile flow. The test
 * builds up to four profiles, renames, switches and deletes, checking SaveProfile's name list
 * after each stage.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilesTest {
    static String typed() {
        // The name being edited is the label at MenuScreen2.lastIndex.
        return MenuScreen2.itemLabels[MenuScreen2.lastIndex];
    }

    static void type(GameRun run, String keys) throws InterruptedException {
        for (char key : keys.toCharArray()) {
            String before = typed();
            // '<' taps item 10, the backspace. Any other character taps the item whose id is its
            // char code, so 'B' taps item 66.
            run.tapItem(key == '<' ? 10 : key);
            // Waiting for the label to change after each key keeps taps from outrunning the menu.
            // A key that changes nothing, such as a backspace on an empty name, times out after 2
            // s and fails.
            assertTrue(GameRun.waitFor(() -> !typed().equals(before), 2000));
        }
    }

    static void toProfileOptions(GameRun run) throws InterruptedException {
        MenuStart.go(run, 2, 10);
        MenuStart.go(run, 15, 11);
    }

    static void create(GameRun run, String name) throws InterruptedException {
        toProfileOptions(run);
        MenuStart.go(run, 14, 3);
        // Clears whatever the field opens with before typing the new name.
        while (!typed().isEmpty()) {
            type(run, "<");
        }
        type(run, name);
        MenuStart.go(run, 5, 0);
    }

    // Create on the letter keyboard (backspace, no empty name, "name exists"), rename, switch,
    // delete after its question; at most four profiles.
    @Test
    public void createRenameSwitchDelete() throws Exception {
        GameRun run = GameRun.toMainMenu();
        String first = SaveProfile.current.name;
        toProfileOptions(run);
        assertFalse(LevelRun.shows(16) || LevelRun.shows(19));
        MenuStart.go(run, 14, 3);
        // The field opens one 'A' short of the current name, so appending "A" must give the
        // current name back.
        assertEquals(first, typed() + "A");
        type(run, "A");
        // Confirming an existing name leads to screen 25. Going back to screen 3 must show the
        // name unchanged.
        MenuStart.go(run, 5, 25);
        MenuStart.go(run, 5, 3);
        assertEquals(first, typed());
        while (!typed().isEmpty()) {
            type(run, "<");
        }
        // Item 5 is tapped directly rather than through go, because an empty name must not leave
        // screen 3. The idle gives a wrong move time to happen before the check.
        run.tapItem(5);
        GameRun.idle(800);
        assertTrue("empty name refused", GameRun.waitForScreen(3));
        type(run, "B");
        MenuStart.go(run, 5, 0);
        assertEquals("B", SaveProfile.current.name);

        toProfileOptions(run);
        MenuStart.go(run, 17, 3);
        type(run, "C");
        MenuStart.go(run, 5, 11);
        assertEquals("BC", SaveProfile.current.name);
        MenuStart.go(run, 19, 9);
        MenuStart.go(run, -2, 0);
        // Switching back makes the first profile current again, leaving BC intact.
        assertEquals(first, SaveProfile.current.name);

        create(run, "D");
        create(run, "E");
        // listNames keeps slot order: the renamed profile stays second, and new profiles are added
        // at the end.
        assertArrayEquals(new String[]{first, "BC", "D", "E"}, SaveProfile.listNames());
        toProfileOptions(run);
        // With four profiles, the create item 14 is no longer offered.
        assertFalse(LevelRun.shows(14));
        MenuStart.go(run, 16, 12);
        MenuStart.go(run, -3, 2);
        MenuStart.go(run, 6, 12);
        MenuStart.go(run, -3, 2);
        // Only this last step removes BC; the two earlier passes through screen 2 leave the list
        // unchanged. The profiles after BC move up one place.
        MenuStart.go(run, 5, 12);
        assertArrayEquals(new String[]{first, "D", "E"}, SaveProfile.listNames());
        run.stop();
    }
}
