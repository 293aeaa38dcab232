package org.ralverio.isimsu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream to another.
 */
public class StreamCopy {
    /**
     * Copies everything from in to out, then closes both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at end of stream and at least 1 otherwise, so the loop ends only at
            // the end.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } finally {
            // Both streams are closed even when the copy throws, so callers must not use them
            // afterwards.
            in.close();
            out.close();
        }
    }
}
