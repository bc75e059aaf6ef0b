/*
 * Declares a final BasePanel subclass that adds no members of its own.
 */
package com.jalrorel.game.yumsters;

public final class GamePanel extends BasePanel {
}
