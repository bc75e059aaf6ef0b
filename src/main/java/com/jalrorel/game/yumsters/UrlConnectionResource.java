/*
 * Exposes the wrapped URL connection's content length as a ContentResource.
 */
package com.jalrorel.game.yumsters;

import java.net.URLConnection;

class UrlConnectionResource extends UrlConnectionWrapper implements ContentResource {
    protected UrlConnectionResource(URLConnection conn) {
        super(conn);
    }

    @Override
    public final long getLength() {
        // URLConnection reports -1 when the length is unknown, and that value is passed on as it
        // is.
        return connection.getContentLength();
    }
}
