/*
 * Runs the download flow by hand: it serves every file of a folder over local HTTP, asks for both
 * models from that same URL list, and waits for the answer. It then prints the model folder with
 * each file's MD5, the four presence checks, and the folder again after cleanModels. It prints
 * rather than asserts, so it shows behaviour without judging it.
 */
package app.face.model;

import static app.face.model.ModelDownloader.*;

import android.content.Context;

import app.face.config.ClientConfigHolder;
import cdn.LocalCdn;

import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.network.APICallback;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The README's example: a host app that wants both models (its apk holds the face model asset)
@RunWith(RobolectricTestRunner.class)
public class ModelDownloaderExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An unset "models" property gives new File(""), which is not a directory, so a temp
        // folder holding one made-up file is served instead.
        File folder = new File(System.getProperty("models", ""));
        if (!folder.isDirectory()) {
            folder = Files.createTempDirectory("models").toFile();
            Files.write(new File(folder, "made-up.quality.dat").toPath(), "a made-up model".getBytes());
        }
        LocalCdn cdn = new LocalCdn(folder);
        List<String> urls = new ArrayList<>();
        for (String name : folder.list()) {
            urls.add(cdn.url(name));
        }
        AndroidClientConfig config = new AndroidClientConfig();
        // Quality is asked for through the config, while the enableQuality argument below stays
        // false.
        config.setEnableQualityConfig(true);
        ClientConfigHolder.getInstance().setAndroidClientConfig(config);

        final CountDownLatch answered = new CountDownLatch(1);
        System.out.println("checkAndDownload from " + urls);
        checkAndDownload(context, urls, urls, false, new APICallback<String>() {
            @Override
            public void onSuccess(String obj) {
                System.out.println("onSuccess: " + obj);
                answered.countDown();
            }

            @Override
            public void onError(String errorCode, String message, String detail) {
                System.out.println("onError: " + errorCode + ", " + message + "\n  detail: " + detail);
                answered.countDown();
            }
        });
        // The await result is not checked, so after five minutes without an answer the printing
        // goes on anyway.
        answered.await(5, TimeUnit.MINUTES);
        printModelDir(context);
        System.out.println("hasFaceModel " + hasFaceModel(context) + ", hasQualityModel " + hasQualityModel(context)
                + ", hasFaceModelAsset " + hasFaceModelAsset(context)
                + ", hasQualityModelAsset " + hasQualityModelAsset(context));
        cleanModels(context);
        System.out.println("after cleanModels:");
        printModelDir(context);
        cdn.stop();
    }

    private static void printModelDir(Context context) {
        System.out.println("model dir " + getModelDir(context) + ":");
        for (File file : new File(getModelDir(context)).listFiles()) {
            // The MD5 is printed so each file can be compared with the model keys.
            System.out.println("  " + file.getName() + " md5 " + FileHasher.getFileHash(file.getPath()));
        }
    }
}
