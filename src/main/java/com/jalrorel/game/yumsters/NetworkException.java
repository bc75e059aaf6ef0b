/*
 * IOException subtype with no message or fields, which callers can catch apart from other I/O
 * errors.
 */
package com.jalrorel.game.yumsters;

import java.io.IOException;

public final class NetworkException extends IOException {
}
