/*
 * An empty abstract base type with no members or behaviour.
 */
package com.jalrorel.game.yumsters;

public abstract class BasePanel {
}
