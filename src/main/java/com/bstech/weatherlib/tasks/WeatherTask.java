/*
 * Runs every weather request the same way. run executes work on a shared thread pool and posts the
 * result back to the main looper. load chooses between the saved file and the network. execute
 * ties both to a LocationModel, naming the file by its key and delivering to the listener under
 * that key. Files hold raw JSON bodies that are parsed again on each read, and any failure ends as
 * a null result.
 */
package com.bstech.weatherlib.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.bstech.weatherlib.models.LocationModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import listener.ListenerRegistry;
import listener.WeatherDataListener;
import network.HttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** What the tasks share: the worker threads, the provider's URLs and the saved responses. */
final class WeatherTask {
    /** A saved hourly or daily response younger than this is reused unless forced. */
    static final long FRESH_MS = 30 * 60 * 1000L;
    /**
     * A cached pool reuses idle threads and starts new ones as needed, so parallel forecast
     * requests do not queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    interface Parser<T> {
        T parse(String body) throws JSONException;
    }

    private WeatherTask() {
    }

    /** Runs work off the main thread and hands its result, null on failure, to done on the main thread. */
    static <T> void run(Callable<T> work, Consumer<T> done) {
        // Bound to the main looper, not the calling thread's, so done always runs on the main
        // thread.
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            T result;
            try {
                result = work.call();
            } catch (Exception e) {
                result = null;
            }
            T delivered = result;
            main.post(() -> done.accept(delivered));
        });
    }

    /** The provider's base URL and API key are the string resources named after it. */
    static String url(Context context, String provider, String path) {
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        // For provider "accu" and path "/x?q=1" the URL is accu_base_url + "/x?q=1&apikey=" +
        // accu_api_key; an unknown provider makes getIdentifier return 0 and getString throw,
        // which run turns into null.
        return res.getString(res.getIdentifier(provider + "_base_url", "string", pkg)) + path
                + (path.contains("?") ? "&" : "?") + "apikey="
                + res.getString(res.getIdentifier(provider + "_api_key", "string", pkg));
    }

    static File file(Context context, String key, String part) {
        return new File(HttpClient.getDataDir(context), key + "_" + part + ".json");
    }

    /** Reuses the saved response when asked and still fresh; else fetches, and saves a good answer. */
    static <T> T load(Context context, String provider, String path, File file, boolean reuse, Parser<T> parser) {
        // A missing file has lastModified 0, so it is never fresh; a file saved ten minutes ago is
        // 600000 ms old, under FRESH_MS of 1800000, and is reused.
        if (reuse && System.currentTimeMillis() - file.lastModified() < FRESH_MS) {
            T saved = read(file, parser);
            if (saved != null) {
                return saved;
            }
        }
        String body = HttpClient.fetch(url(context, provider, path));
        T result = parse(body, parser);
        // Only a body that parsed is written, so an error reply never replaces the last good file;
        // a write failure is logged and the result is still returned.
        if (result != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    static <T> T read(File file, Parser<T> parser) {
        try (Scanner scanner = new Scanner(file, "UTF-8")) {
            // The \\A delimiter makes next return the whole file as one token; a missing or empty
            // file throws and yields null.
            return parse(scanner.useDelimiter("\\A").next(), parser);
        } catch (Exception e) {
            return null;
        }
    }

    static <T> T parse(String body, Parser<T> parser) {
        try {
            return parser.parse(body);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Loads path + the model's location key off the main thread, saved as KEY_part.json, and hands
     * the result to whoever listens under the model's key when it arrives.
     */
    static <T> void execute(Context context, String provider, LocationModel model, String path, String part,
                            boolean reuse, Parser<T> parser, BiConsumer<WeatherDataListener, T> deliver) {
        Context app = context.getApplicationContext();
        run(() -> load(app, provider, path + model.getLocationKey(), file(app, model.getKey(), part), reuse, parser),
                result -> {
                    WeatherDataListener listener = ListenerRegistry.getInstance().getListener(model.getKey());
                    // With nobody registered under the key the result is dropped, though the file
                    // is already saved.
                    if (listener != null) {
                        deliver.accept(listener, result);
                    }
                });
    }

    static <T> List<T> list(String body, Function<JSONObject, T> item) throws JSONException {
        JSONArray array = new JSONArray(body);
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(item.apply(array.getJSONObject(i)));
        }
        return list;
    }
}
