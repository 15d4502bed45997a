/*
 * The account API client: request sends one request on a background thread, to the base URL
 * setting plus the path, with the kept api_token as a bearer token, and hands the callback the JSON
 * answer or the failure (HttpStatusException for an HTTP error status).
 */
package ir.tapsell.plus;

import android.content.Context;

import ir.aldezo.client.ConnectionSharingService;
import ir.aldezo.client.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.json.JSONObject;

public final class ApiClient {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private ApiClient() {
    }

    /** GET when body is null, else POST of the JSON body. */
    public static void request(Context context, BiConsumer<JSONObject, Exception> callback, String path, JSONObject body) {
        String url = context.getString(R.string.api_base_url) + path;
        String token = AppSettings.getString(context, "api_token", "");
        EXECUTOR.execute(() -> {
            JSONObject result = null;
            Exception failure = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(20_000);
                if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                if (status >= 400) throw new HttpStatusException(status);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    ConnectionSharingService.copyStream(in, text);
                }
                result = new JSONObject(text.toString("UTF-8"));
            } catch (Exception e) {
                failure = e;
            }
            callback.accept(result, failure);
        });
    }
}
