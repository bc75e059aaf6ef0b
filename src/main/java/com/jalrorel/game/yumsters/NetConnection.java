package com.jalrorel.game.yumsters;

import java.io.IOException;

/**
 * The base of every connection: it can only be closed.
 */
public interface NetConnection {
    void close() throws IOException;
}
