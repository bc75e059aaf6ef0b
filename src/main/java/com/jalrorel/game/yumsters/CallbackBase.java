/*
 * Extends NetConnection with a way to open the reply as a DataInputStream.
 */
package com.jalrorel.game.yumsters;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A NetConnection that can also open a data stream for reading the reply.
 */
public interface CallbackBase extends NetConnection {
    DataInputStream openInput() throws IOException;
}
