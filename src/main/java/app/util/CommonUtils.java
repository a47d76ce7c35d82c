package app.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Small helpers shared by the loader, the signaler and the caches.
 */
public class CommonUtils {

    public static StringBuilder newStringBuilder(String start) {
        return new StringBuilder(start);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            // Close failures are printed and swallowed, so a close in finally never hides an
            // earlier exception.
            e.printStackTrace();
        }
    }

    /**
     * A segment length is valid when above zero.
     */
    public static boolean isValidSize(int length) {
        return length > 0;
    }

    /**
     * Valid when the size is, and the type is not a text or JSON page such as an error's
     * text/html.
     */
    public static boolean isValidContent(String mime, int length) {
        if (!isValidSize(length)) return false;
        if (mime == null) return true;
        // For example, video/mp2t passes, while text/html and application/json fail. A null mime
        // passes when the length is above zero.
        String type = mime.toLowerCase();
        return !type.startsWith("text/") && !type.contains("json");
    }
}
