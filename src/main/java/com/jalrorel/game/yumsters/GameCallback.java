/*
 * Joins CallbackBase and RequestWriter into one type without adding members.
 */
package com.jalrorel.game.yumsters;

public interface GameCallback extends CallbackBase, RequestWriter {
}
