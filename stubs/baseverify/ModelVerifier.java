/*
 * Stand-in for the face SDK's model verifier, which cannot be had here: on a thread of its own it
 * fetches each URL into the model dir, then answers whether the dir holds a file whose MD5 is the key.
 */
package baseverify;

import android.content.Context;

import app.face.model.ModelDownloader;
import app.face.util.ThreadUtils;

import com.dtf.face.network.APICallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class ModelVerifier {

    private final String key;

    public ModelVerifier(String key) {
        this.key = key;
    }

    public void download(final Context context, final List<String> urls, boolean enableQualityConfig,
                         final APICallback<String> callback) {
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                String dir = ModelDownloader.getModelDir(context);
                StringBuilder failed = new StringBuilder();
                for (String url : urls) {
                    try {
                        fetch(url, dir);
                    } catch (Exception e) {
                        failed.append(url).append(": ").append(e).append("; ");
                    }
                }
                File model = ModelDownloader.findModelFile(context, key);
                if (model != null) {
                    callback.onSuccess(model.getAbsolutePath());
                } else {
                    callback.onError("MODEL_NOT_FOUND", "no downloaded file has the hash " + key, failed.toString());
                }
            }
        });
    }

    // saves the URL's content in dir under its last path segment
    private static void fetch(String url, String dir) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String path = connection.getURL().getPath();
            File target = new File(dir, path.substring(path.lastIndexOf('/') + 1));
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            connection.disconnect();
        }
    }
}
