/*
 * Provides a blocking GET that returns a response body as UTF-8 text, and the folder under the
 * app's files directory where responses are kept. On the main thread Android refuses the network
 * call, and fetch then returns "" like any other failure.
 */
package network;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpClient {
    /** Returns the body of a GET, or "" on any failure. */
    public static String fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200, such as 204 or 404, yields "", so callers cannot tell an
            // error status from an empty body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The folder of saved responses. */
    public static File getDataDir(Context context) {
        File dir = new File(context.getFilesDir(), "weather");
        // The result of mkdirs is ignored; the directory is returned whether or not it could be
        // made.
        dir.mkdirs();
        return dir;
    }
}
