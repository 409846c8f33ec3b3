/*
 * Reads a raw resource fully into memory and decodes it as UTF-8, turning any read failure into an
 * empty string.
 */
package util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    /**
     * The UTF-8 text of a res/raw file; "" when it cannot be read.
     */
    public static String readFileFromRaw(Context context, int rawId) {
        // try-with-resources closes the stream on every path, including the failure return.
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Only len bytes of each read are valid, so the last short chunk adds no stale bytes.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding once, after all bytes are collected, keeps UTF-8 characters that straddle
            // two 4096-byte chunks intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return StringUtils.emptyString();
        }
    }
}
