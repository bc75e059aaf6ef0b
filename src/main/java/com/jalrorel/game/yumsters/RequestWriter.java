/*
 * Connection type that can also open a data stream for a request body.
 */
package com.jalrorel.game.yumsters;

import java.io.DataOutputStream;
import java.io.IOException;

public interface RequestWriter extends NetConnection {
    DataOutputStream openOutput() throws IOException;
}
