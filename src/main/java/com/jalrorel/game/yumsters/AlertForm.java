package com.jalrorel.game.yumsters;

/**
 * A form whose widgets carry no labels.
 */
public class AlertForm extends DialogForm {
}
