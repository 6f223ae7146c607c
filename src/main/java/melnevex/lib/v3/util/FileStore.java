/*
 * Writes a whole byte array to a file and replaces any previous content; I/O failures are logged
 * and not rethrown.
 */
package melnevex.lib.v3.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileStore {
    public static void write(File file, byte[] data) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                // Closed in finally, so the stream is released even when write throws.
                out.close();
            }
        } catch (IOException e) {
            Log.e("FileStore", "cannot write " + file, e);
        }
    }
}
