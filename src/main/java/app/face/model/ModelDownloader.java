/*
 * Makes sure the face and quality model files are on the device and downloads whichever are
 * missing. checkAndDownload looks in the app's bundled assets and then in a model directory on
 * storage, where a file counts only if its content hash equals the model's key. If something is
 * missing, it picks a download type and runs download on a background thread. download merges
 * concurrent requests of the same type through pendingCallbacks and runs one or two ModelVerifier
 * downloads; notifySuccess or notifyFailure then empties that type's callback list. Within this
 * class, pendingCallbacks is changed only while holding the ModelDownloader class lock.
 */
package app.face.model;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.text.TextUtils;

import app.face.config.ClientConfigHolder;
import app.face.util.ThreadUtils;
import baseverify.ModelVerifier;

import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.log.RecordService;
import com.dtf.face.network.APICallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModelDownloader {

    /**
     * Download types; each one is also a key in pendingCallbacks, so a FACE request and an ALL
     * request are tracked separately and can run at the same time.
     */
    public static final String TYPE_FACE = "FACE";
    public static final String TYPE_QUALITY = "QUALITY";
    public static final String TYPE_ALL = "ALL";

    /**
     * Each key is passed to ModelVerifier and is also compared with file hashes by findModelFile
     * to spot a model already stored.
     */
    public static final String FACE_MODEL_KEY = "fd4ddd72c85fd5fe2913be520df32ed0";
    public static final String QUALITY_MODEL_KEY = "e047462a83518c799c4082850d19c250";
    /**
     * These fixed addresses are added after any caller-supplied addresses when download builds its
     * lists.
     */
    public static final String FACE_WASM_URL = "https://cdn.example/lib/1.0.1/toyger.face.android.wasm";
    public static final String FACE_IMAGE_URL = "https://static.example/7504f3f0-aca8-4636-b486-e396559d3efb.png";
    public static final String QUALITY_WASM_URL = "https://cdn.example/lib/1.0.2/toyger.quality.android.wasm";
    public static final String QUALITY_IMAGE_URL = "https://static.example/64ce83c2-97db-4024-9af3-ef6ffee08f52.png";
    public static final String FACE_MODEL_URL = "https://models.example/model/toyger.face.dat";
    public static final String QUALITY_MODEL_URL = "https://models.example/model/toyger.quality.2.2.7.android.dat";

    /**
     * Holds one callback list for each type whose download is still running; the entry is removed
     * as soon as that download reports success or failure.
     */
    public static Map<String, CopyOnWriteArrayList<APICallback<String>>> pendingCallbacks = new ConcurrentHashMap<>();

    /**
     * 检测并且下载模型文件
     *
     * @param faceModelList       toyger人脸
     * @param qualityModelList    toyger画质
     * @param enableQualityConfig 是否开启画质配置
     */
    public static void checkAndDownload(final Context context,
                                        final List<String> faceModelList,
                                        final List<String> qualityModelList,
                                        final boolean enableQualityConfig,
                                        final APICallback<String> callback) {
        // The face model counts as missing only when it is neither a bundled asset nor a stored
        // file with the matching hash.
        boolean needDownloadFace = (!hasFaceModelAsset(context) && !hasFaceModel(context));
        AndroidClientConfig config = ClientConfigHolder.getInstance().getAndroidClientConfig();
        // The quality model is considered only when the argument or the client config enables it,
        // and then only if it is missing from both places.
        boolean needDownloadQuality = (enableQualityConfig || (config != null && config.enableQualityConfig()))
                && (!hasQualityModelAsset(context) && !hasQualityModel(context));
        String type = TYPE_ALL;
        if (needDownloadFace || needDownloadQuality) {
            // If exactly one model is missing, that model's type is used; for example, face
            // missing and quality present gives TYPE_FACE, and both missing keeps TYPE_ALL.
            if (!needDownloadFace || !needDownloadQuality) {
                type = needDownloadFace ? TYPE_FACE : TYPE_QUALITY;
            }
            runDownloadInBackground(context, faceModelList, qualityModelList, type, enableQualityConfig, callback);
        } else {
            // Nothing is missing, so the callback runs at once on the caller's thread with
            // TYPE_ALL; callbacks that wait for a real download get "SUCCESS" instead.
            if (callback != null) {
                callback.onSuccess(TYPE_ALL);
            }
        }
    }

    public static boolean hasFaceModelAsset(Context context) {
        return hasAsset(context, "toyger.face.dat");
    }

    /**
     * Any exception from openFd, such as for a missing asset, is swallowed, so the method answers
     * false; the descriptor is closed only after the asset is found.
     */
    public static boolean hasAsset(Context context, String assetName) {
        boolean exists = false;
        try {
            AssetFileDescriptor fd = context.getAssets().openFd(assetName);
            if (fd != null) {
                exists = true;
                fd.close();
            }
        } catch (final Throwable t) {
        }
        return exists;
    }

    public static boolean hasQualityModelAsset(Context context) {
        return hasAsset(context, "toyger.quality.dat");
    }

    /**
     * Moves the synchronized download call off the caller's thread, so checkAndDownload returns
     * without waiting.
     */
    public static void runDownloadInBackground(final Context context,
                                               final List<String> faceModelList,
                                               final List<String> qualityModelList,
                                               final String type,
                                               final boolean enableQualityConfig,
                                               final APICallback<String> callback) {
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                download(context, faceModelList, qualityModelList, type, enableQualityConfig, callback);
            }
        });
    }

    public static boolean hasFaceModel(Context context) {
        return getFaceModelFile(context) != null;
    }

    public static boolean hasQualityModel(Context context) {
        return getQualityModelFile(context) != null;
    }

    /**
     * Because the method is static synchronized, it shares the class lock with the removals in
     * notifySuccess and notifyFailure, so checking and registering a pending type cannot
     * interleave with a removal.
     */
    public static synchronized void download(final Context context,
                                             final List<String> faceModelList,
                                             final List<String> qualityModelList,
                                             final String type,
                                             final boolean enableQualityConfig,
                                             final APICallback<String> callback) {
        // An unknown or null type is only logged; the callback is never called and nothing is
        // registered.
        if (type == null
                || !(TYPE_ALL.equals(type)
                || TYPE_FACE.equals(type)
                || TYPE_QUALITY.equals(type))) {
            RecordService.getInstance().recordEvent(
                    2,
                    "modelDownload",
                    "type", type == null ? "NULL" : type);
            return;
        }

        // a download of this type is already running: just wait for its result
        if (pendingCallbacks.get(type) != null) {
            if (callback != null) {
                pendingCallbacks.get(type).add(callback);
            }
            return;
        } else {
            // The first request registers its list before any download starts, so later calls for
            // the same type add themselves and return early instead of downloading again.
            CopyOnWriteArrayList<APICallback<String>> list = new CopyOnWriteArrayList<>();
            if (callback != null) {
                list.add(callback);
            }
            pendingCallbacks.put(type, list);
        }


        // Each list holds the caller's addresses first, followed by the fixed wasm, image and
        // model addresses; a null caller list leaves just those three.
        List<String> downloadFaceList = new ArrayList<>();
        List<String> downloadQualityList = new ArrayList<>();

        if (TYPE_ALL.equals(type) || TYPE_FACE.equals(type)) {
            if (faceModelList != null) {
                downloadFaceList.addAll(faceModelList);
            }
            downloadFaceList.add(FACE_WASM_URL);
            downloadFaceList.add(FACE_IMAGE_URL);
            downloadFaceList.add(FACE_MODEL_URL);
        }
        if (TYPE_ALL.equals(type) || TYPE_QUALITY.equals(type)) {
            if (qualityModelList != null) {
                downloadQualityList.addAll(qualityModelList);
            }
            downloadQualityList.add(QUALITY_WASM_URL);
            downloadQualityList.add(QUALITY_IMAGE_URL);
            downloadQualityList.add(QUALITY_MODEL_URL);
        }

        switch (type) {
            case TYPE_ALL: {
                // For ALL, the quality download starts only inside the face success callback; if
                // the face download fails, ALL fails and no quality download is tried.
                ModelVerifier faceModelVerifier = new ModelVerifier(FACE_MODEL_KEY);
                faceModelVerifier.download(context, downloadFaceList, enableQualityConfig, new APICallback<String>() {
                    @Override
                    public void onSuccess(String obj) {
                        ModelVerifier qualityModelVerifier = new ModelVerifier(QUALITY_MODEL_KEY);
                        qualityModelVerifier.download(context, downloadQualityList, enableQualityConfig, new APICallback<String>() {
                            @Override
                            public void onSuccess(String obj) {
                                notifySuccess(TYPE_ALL);
                            }

                            @Override
                            public void onError(String errorCode, String message, String detail) {
                                notifyFailure(TYPE_ALL, errorCode, message, detail);
                            }
                        });
                    }

                    @Override
                    public void onError(String errorCode, String message, String detail) {
                        notifyFailure(TYPE_ALL, errorCode, message, detail);
                    }
                });
                break;
            }
            case TYPE_FACE: {
                ModelVerifier faceModelVerifier = new ModelVerifier(FACE_MODEL_KEY);
                faceModelVerifier.download(context, downloadFaceList, enableQualityConfig, new APICallback<String>() {
                    @Override
                    public void onSuccess(String obj) {
                        notifySuccess(TYPE_FACE);
                    }

                    @Override
                    public void onError(String errorCode, String message, String detail) {
                        notifyFailure(TYPE_FACE, errorCode, message, detail);
                    }
                });
                break;
            }
            case TYPE_QUALITY: {
                ModelVerifier qualityModelVerifier = new ModelVerifier(QUALITY_MODEL_KEY);
                qualityModelVerifier.download(context, downloadQualityList, enableQualityConfig, new APICallback<String>() {
                    @Override
                    public void onSuccess(String obj) {
                        notifySuccess(TYPE_QUALITY);
                    }

                    @Override
                    public void onError(String errorCode, String message, String detail) {
                        notifyFailure(TYPE_QUALITY, errorCode, message, detail);
                    }
                });
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds the path storage root + dtf + model, calls ensureDir on it and returns it; returns
     * null when the context or the storage root is null.
     */
    public static String getModelDir(Context context) {
        if (context == null) {
            return null;
        }

        String modelDirectory = StorageUtils.getStorageRoot(context);

        if (modelDirectory != null) {
            modelDirectory += File.separator + "dtf" + File.separator + "model";
            StorageUtils.ensureDir(new File(modelDirectory));
            return modelDirectory;
        }
        return null;
    }

    public static File getFaceModelFile(Context context) {
        return findModelFile(context, FACE_MODEL_KEY);
    }

    public static File getQualityModelFile(Context context) {
        return findModelFile(context, QUALITY_MODEL_KEY);
    }

    // model files are recognised by the hash of their content
    public static File findModelFile(Context context, String key) {
        // Every file in the model directory is hashed until one matches, so the cost grows with
        // the number and size of the files there.
        String modelDir = getModelDir(context);
        if (TextUtils.isEmpty(modelDir) || key == null) {
            return null;
        }
        // A directory that can't be listed, or an empty one, gives null, the same as having no
        // match.
        File[] files = new File(modelDir).listFiles();
        if (files != null && files.length > 0) {
            for (File one : files) {
                if (key.equals(FileHasher.getFileHash(one.getAbsolutePath()))) {
                    return one;
                }
            }
        }
        return null;
    }

    /**
     * Logs the clean event, clears the stored faceModelURL, then deletes everything in the model
     * directory, so hasFaceModel and hasQualityModel return false until new files arrive.
     */
    public static void cleanModels(Context context) {
        RecordService.getInstance()
                .recordEvent(
                        4,
                        "modelDownload",
                        "status", "clean");
        PrefStore.putString("faceModelURL", null);
        final String modelDir = getModelDir(context);
        if (TextUtils.isEmpty(modelDir)) {
            return;
        }
        // The returned list names entries that could not be deleted; these are only logged.
        List<String> list = StorageUtils.deleteAll(modelDir);
        if (list.size() > 0) {
            RecordService.getInstance()
                    .recordEvent(
                            2,
                            "modelDownload",
                            "deleteFailList", Arrays.toString(list.toArray()));
        }
    }

    /**
     * Does nothing if the model directory can't be resolved; otherwise passes the directory and
     * key to StorageUtils.deleteFile.
     */
    public static void deleteModel(Context context, String key) {
        final String modelDir = getModelDir(context);
        if (!TextUtils.isEmpty(modelDir)) {
            StorageUtils.deleteFile(new File(modelDir), key);
        }
    }

    /**
     * Takes the type's waiting callbacks out of the map and calls onError on each one with the
     * same error values.
     */
    public static void notifyFailure(String type, String errorCode, String message, String detail) {
        if (type == null) {
            RecordService.getInstance()
                    .recordEvent(2, "modelDownload", "msg",
                            "type is null");
            return;
        }
        List<APICallback<String>> list;
        synchronized (ModelDownloader.class) {
            // Only the map removal is done under the lock; the callbacks then run outside it, so a
            // new download of this type can register while they run.
            list = pendingCallbacks.remove(type);
        }
        if (list != null) {
            Iterator<APICallback<String>> iter = list.iterator();
            while (iter.hasNext()) {
                APICallback<String> callback = iter.next();
                callback.onError(errorCode, message, detail);
            }
        }
    }

    /**
     * Like notifyFailure, but a null type returns without logging, and each callback gets
     * onSuccess with "SUCCESS".
     */
    public static void notifySuccess(String type) {
        if (type == null) {
            return;
        }
        List<APICallback<String>> list;
        synchronized (ModelDownloader.class) {
            list = pendingCallbacks.remove(type);
        }
        if (list != null) {
            Iterator<APICallback<String>> iter = list.iterator();
            while (iter.hasNext()) {
                APICallback<String> callback = iter.next();
                // Each waiting caller for this type gets the same result, whichever request
                // started the download.
                callback.onSuccess("SUCCESS");
            }
        }
    }
}
