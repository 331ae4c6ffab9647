// Stand-in for the maker's common utility library, which can't be had: only the members this project calls.
package com.ixtero.common.utility;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtil {

    private IoUtil() {
    }

    /**
     * Closes the given stream; a null stream or an IOException on closing is ignored.
     */
    public static void reallyClose(final Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignored: there is nothing left to do with the stream
        }
    }
}
