/*
 * Checks ModelDownloader under Robolectric against a local HTTP server whose two files are not the
 * real models, so every download that runs ends in MODEL_NOT_FOUND. The tests reach into static
 * state: pendingCallbacks, which maps a model type to the callbacks waiting on it, and the shared
 * client config, both reset before each test.
 */
package app.face.model;

import static app.face.model.ModelDownloader.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.face.config.ClientConfigHolder;
import cdn.LocalCdn;

import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.network.APICallback;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ModelDownloaderTest {

    /**
     * MD5 hex of the three bytes "abc", the content the last test writes to a.bin.
     */
    private static final String ABC_MD5 = "900150983cd24fb0d6963f7d28e17f72";
    /**
     * What an Answers holds after one failed download; only the error code is kept.
     */
    private static final List<String> NOT_FOUND = Arrays.asList("error MODEL_NOT_FOUND");

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private LocalCdn cdn;
    private List<String> faceUrls;
    private List<String> qualityUrls;

    @Before
    public void setUp() throws Exception {
        // These contents match no model hash, so a fetched file never passes the check, and its
        // name shows which URL was fetched.
        Files.write(served.newFile("face.dat").toPath(), "not the face model".getBytes());
        Files.write(served.newFile("quality.dat").toPath(), "not the quality model".getBytes());
        cdn = new LocalCdn(served.getRoot());
        faceUrls = Collections.singletonList(cdn.url("face.dat"));
        qualityUrls = Collections.singletonList(cdn.url("quality.dat"));
        // Both are static, so without this reset a test would see callbacks or a quality flag left
        // by the one before.
        pendingCallbacks.clear();
        ClientConfigHolder.getInstance().setAndroidClientConfig(null);
    }

    @After
    public void tearDown() {
        cdn.stop();
    }

    @Test
    public void checkAndDownloadAnswersAtOnceWhenNothingIsMissing() {
        Answers answers = new Answers();
        // The answer is read without waiting, so it must arrive on this thread before
        // checkAndDownload returns.
        checkAndDownload(context, faceUrls, qualityUrls, false, answers);
        assertEquals(Arrays.asList("success ALL"), answers.got);
        assertEquals(0, modelDir().list().length);
    }

    @Test
    public void checkAndDownloadFetchesTheQualityModelWhenWanted() throws Exception {
        assertQualityDownloadFails(true);
        // Empties the folder so the second pass must fetch quality.dat again rather than pass on
        // the first pass's file.
        cleanModels(context);
        AndroidClientConfig config = new AndroidClientConfig();
        config.setEnableQualityConfig(true);
        ClientConfigHolder.getInstance().setAndroidClientConfig(config);
        // Either the argument or the config flag must make quality wanted.
        assertQualityDownloadFails(false);
    }

    private void assertQualityDownloadFails(boolean enableQuality) throws Exception {
        Answers answers = new Answers();
        checkAndDownload(context, faceUrls, qualityUrls, enableQuality, answers);
        assertEquals(NOT_FOUND, answers.await());
        assertEquals(Arrays.asList("quality.dat"), Arrays.asList(modelDir().list()));
        assertFalse(hasQualityModel(context));
    }

    @Test
    public void downloadRecordsAnUnknownTypeAndAnswersNothing() {
        ShadowLog.clear();
        Answers answers = new Answers();
        download(context, faceUrls, qualityUrls, null, false, answers);
        download(context, faceUrls, qualityUrls, "OTHER", false, answers);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RecordService");
        // A null type is recorded as NULL; neither call answers or leaves a waiting entry.
        assertTrue(logs.get(0).msg.contains("NULL"));
        assertTrue(logs.get(1).msg.contains("OTHER"));
        assertTrue(answers.got.isEmpty());
        assertTrue(pendingCallbacks.isEmpty());
    }

    @Test
    public void downloadAllStopsAtAFailedFaceModel() throws Exception {
        Answers answers = new Answers();
        download(context, faceUrls, qualityUrls, TYPE_ALL, true, answers);
        assertEquals(NOT_FOUND, answers.await());
        // Only face.dat was fetched though quality was wanted: a failed face model ends TYPE_ALL
        // before the quality fetch.
        assertEquals(Arrays.asList("face.dat"), Arrays.asList(modelDir().list()));
        assertTrue(pendingCallbacks.isEmpty());
    }

    @Test
    public void downloadOfARunningTypeJoinsIt() throws Exception {
        Answers first = new Answers();
        Answers second = new Answers();
        // the running download cannot answer while this lock is held
        synchronized (ModelDownloader.class) {
            // Java monitors are reentrant, so this thread can still enter code locked on the
            // class; only the background download is held back.
            download(context, faceUrls, qualityUrls, TYPE_FACE, false, first);
            download(context, faceUrls, qualityUrls, TYPE_FACE, false, second);
            // Both callbacks wait under the one TYPE_FACE entry.
            assertEquals(2, pendingCallbacks.get(TYPE_FACE).size());
        }
        // Once the lock is released both callbacks get the error and the entry is gone.
        assertEquals(NOT_FOUND, first.await());
        assertEquals(NOT_FOUND, second.await());
        assertTrue(pendingCallbacks.isEmpty());
    }

    @Test
    public void notifySuccessAnswersEveryWaitingCallbackAndClearsTheType() {
        Answers first = new Answers();
        Answers second = new Answers();
        pendingCallbacks.put(TYPE_FACE, new CopyOnWriteArrayList<APICallback<String>>(Arrays.asList(first, second)));
        notifySuccess(TYPE_FACE);
        assertEquals(Arrays.asList("success SUCCESS"), first.got);
        assertEquals(Arrays.asList("success SUCCESS"), second.got);
        assertTrue(pendingCallbacks.isEmpty());
    }

    @Test
    public void modelsAreFoundDeletedAndCleanedByContentHash() throws Exception {
        File dir = modelDir();
        assertEquals(new File(context.getFilesDir(), "dtf/model"), dir);
        File abc = new File(dir, "a.bin");
        File other = new File(dir, "b.bin");
        Files.write(abc.toPath(), "abc".getBytes());
        Files.write(other.toPath(), "abcd".getBytes());
        // Lookup goes by content, not name: a.bin is found by the MD5 of "abc", and FACE_MODEL_KEY
        // finds nothing, as no file has that content.
        assertEquals(abc.getAbsolutePath(), findModelFile(context, ABC_MD5).getAbsolutePath());
        assertNull(findModelFile(context, FACE_MODEL_KEY));

        // Deleting by hash removes a.bin and keeps b.bin, whose content "abcd" hashes differently.
        deleteModel(context, ABC_MD5);
        assertEquals(Arrays.asList("b.bin"), Arrays.asList(dir.list()));

        // a folder that is not empty cannot be deleted, and is recorded
        File kept = new File(dir, "sub");
        kept.mkdir();
        new File(kept, "c.bin").createNewFile();
        ShadowLog.clear();
        cleanModels(context);
        assertEquals(Arrays.asList("sub"), Arrays.asList(dir.list()));
        // The second event recorded after the clear carries deleteFailList.
        assertTrue(ShadowLog.getLogsForTag("RecordService").get(1).msg.contains("deleteFailList"));

        // The test app ships the face model asset but not the quality one.
        assertTrue(hasFaceModelAsset(context));
        assertFalse(hasQualityModelAsset(context));
    }

    private File modelDir() {
        File dir = new File(getModelDir(context));
        // Fails plainly if the folder is missing, since list() would then return null.
        assertTrue(dir.isDirectory());
        return dir;
    }

    /**
     * Records answers as "success <obj>" or "error <code>"; the latch opens on the first answer,
     * and the list is thread-safe because answers come from the download thread.
     */
    private static class Answers implements APICallback<String> {
        final List<String> got = new CopyOnWriteArrayList<>();
        final CountDownLatch answered = new CountDownLatch(1);

        @Override
        public void onSuccess(String obj) {
            got.add("success " + obj);
            answered.countDown();
        }

        @Override
        public void onError(String errorCode, String message, String detail) {
            got.add("error " + errorCode);
            answered.countDown();
        }

        List<String> await() throws InterruptedException {
            assertTrue(answered.await(30, TimeUnit.SECONDS));
            return got;
        }
    }
}
