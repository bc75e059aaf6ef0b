/*
 * Shared tables that implementing classes inherit: fixed-point steps, thresholds, per-continent
 * id, text key and track tables, hint key groups and achievement keys. Several arrays are parallel
 * by length, so an entry added to one needs matching entries in the others.
 */
package com.jalrorel.game.yumsters;

public interface GameConstants extends Sounds {
    /**
     * Both steps divide FixedPoint.PI with integer division, so remainders are dropped before any
     * multiplying.
     */
    int scoreStep = 50 * (FixedPoint.PI / 16);
    int percentStep = FixedPoint.PI / 100;
    /**
     * Sixteen entries, as many as achievementKeys.
     */
    int[] thresholds = new int[]{0, 5000, 10000, 20000, 5, 0, 100, 600, 8, 25, 300, 80, 28, 200000, 350000, 500000};
    /**
     * Read from PakReader.entries when this interface is initialised, so that array must already
     * exist then.
     */
    int lastIndex = PakReader.entries.length - 1;
    /**
     * Holds the seven ids built in initFirstIds; every id table here, like continentKeys,
     * storyKeys and continentTracks, has seven entries.
     */
    int[] firstIds = GameConstants.initFirstIds();
    int[] secondIds = new int[]{14338, 14350, 14348, 14342, 14344, 14346, 14340};
    int[] thirdIds = new int[]{14360, 14361, 14362, 14363, 14364, 14365, 14366};
    int[] fourthIds = new int[]{14339, 14351, 14349, 14343, 14345, 14347, 14341};
    byte[] levelCounts = new byte[]{2, 4, 6};
    String[] continentKeys = new String[]{"CONT_EGYPT", "CONT_MEXICO", "CONT_JAPAN", "CONT_GREECE", "CONT_HAWAII", "CONT_ITALY", "CONT_FRANCE"};
    String[] helpKeys = new String[]{"HELP_RULES_1", "HINT_TASK3", "HINT_GAME_OVER", "HINT_FIRST_BONUS", "HELP_RULES_5", "HINT_FOOD_CLICK"};
    String[] bonusHintKeys = new String[]{"HINT_DOUBLE_BONUS", "HINT_FEED_BONUS", "HINT_FLUSH_BONUS", "HINT_FREEZY_BONUS", "HINT_REVERS_BONUS", "HINT_SPRAY_BONUS", "HINT_STOP_BONUS"};
    String[] creatureHintKeys = new String[]{"HINT_BUTTERFLY", "HINT_BUG", "HINT_FREEZY_BUG"};
    String[] helpYumKeys = new String[]{"HELP_YUM_1", "HELP_YUM_2", "HELP_YUM_3", "HELP_YUM_4", "HELP_YUM_5", "HELP_YUM_6", "HELP_YUM_7"};
    /**
     * Holds the four key arrays themselves, not copies.
     */
    String[][] hintGroups = new String[][]{GameConstants.helpKeys, GameConstants.bonusHintKeys, GameConstants.creatureHintKeys, GameConstants.helpYumKeys};
    String[] storyKeys = new String[]{"EGYPT_STORY", "MEXICO_STORY", "JAPAN_STORY", "GREECE_STORY", "HAWAII_STORY", "ITALY_STORY", "FRANCE_STORY"};
    String[] achievementKeys = new String[]{"ACH_MEGA_GOLD", "ACH_CAPITALIST_BRONZE", "ACH_CAPITALIST_SILVER", "ACH_CAPITALIST_GOLD", "ACH_GRACE", "ACH_GOLD_CONT", "ACH_INSATIABLE", "ACH_FEAST", "ACH_DEMOLITION", "ACH_KM", "ACH_ENTOMOLOGIST", "ACH_DYNAMITE", "ACH_DODGY", "ACH_SURVIVAL_1", "ACH_SURVIVAL_2", "ACH_SURVIVAL_3"};
    /**
     * Parallel to achievementKeys; entries 1 to 3 share one text key, as do entries 13 to 15.
     */
    String[] achievementTextKeys = new String[]{"ACH_MEGA_GOLD_TXT", "ACH_CAPITALIST_BRONZE_TXT", "ACH_CAPITALIST_BRONZE_TXT", "ACH_CAPITALIST_BRONZE_TXT", "ACH_GRACE_TXT", "ACH_GOLD_CONT_TXT", "ACH_INSATIABLE_TXT", "ACH_FEAST_TXT", "ACH_DEMOLITION_TXT", "ACH_KM_TXT", "ACH_ENTOMOLOGIST_TXT", "ACH_DYNAMITE_TXT", "ACH_DODGY_TXT", "ACH_SURVIVAL_1_TXT", "ACH_SURVIVAL_1_TXT", "ACH_SURVIVAL_1_TXT"};
    int[] continentTracks = new int[]{2, 3, 4, 5, 6, 7, 8};

    static int[] initFirstIds() {
        int[] unusedIds = new int[]{32768, 32774, 32780, 32786, 32792, 32800};
        int[] ids = new int[]{14353, 14354, 14355, 14356, 14357, 14358, 14359};
        return ids;
    }
}
