/*
 * Runs the in-app update in three steps. checkFwyzlUpdateInfo posts the installed version code and
 * shop number to the cloud service and reports whether a higher VerCode is offered. downloadFile
 * streams the version's Url into one fixed package file. install opens that file with the system
 * installer through a FileProvider URI. The listener and the last offered version are kept on the
 * instance, so the listener should be set before a check or download starts.
 */
package update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.google.gson.JsonObject;
import com.telvebex.core.domain.Rslt;
import com.telvebex.fwyzl.FWYZLApplication;
import com.telvebex.fwyzl.saas.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import http.HttpClient;
import http.HttpResponse;
import http.ResponseCallback;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import telvebex.model.update.AppUpdateVersion;
import util.JsonUtil;
import util.StringUtils;

/**
 * Asks the cloud service for a newer version of the app, downloads its package and hands it to
 * the system installer. Every callback runs on the main thread.
 */
public class UpdateChecker {

    /**
     * A check calls onBeforeCheckingInfo and then either the success or the failed method; a
     * download calls onBeforeDownloadAppFile and then one or more onDownloadingAppFile calls.
     */
    public interface UpdateCallback {
        void onBeforeCheckingInfo();

        /** hasNewVer: the service offers a version above currVerCode. */
        void onCheckAppUpdateInfoSuccess(boolean hasNewVer, boolean autoUpdate, AppUpdateVersion versionInfo, int currVerCode);

        void onCheckingUpdateInfoFailed(String error);

        void onBeforeDownloadAppFile(boolean autoUpdate, AppUpdateVersion versionInfo);

        /** Called with progress (downloadEnd false) and once at the end. */
        void onDownloadingAppFile(boolean downloadEnd, boolean downloadSuccess, String showMsg, String error,
                                  File apkFile, boolean autoUpdate, AppUpdateVersion versionInfo);
    }

    /**
     * The same methods as UpdateCallback under another name; setUpdateListener accepts either.
     */
    public interface Callback extends UpdateCallback {
    }

    /**
     * Joined to the cloud service base URL for the version check.
     */
    private static final String CHECK_PATH = "api/app/version";
    /**
     * One fixed name, so each download overwrites the previous package, and install and
     * deleteDownloadApkFile find it without being given a path.
     */
    private static final String ApkFileName = "fwyzl-update.apk";

    private final Context context;
    private final boolean autoUpdate;
    /**
     * OkHttp delivers enqueue callbacks on its own worker threads; download notifications are
     * moved onto the main looper through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A plain OkHttpClient with OkHttp's default settings, used only for the package download.
     */
    private final OkHttpClient downloadClient = new OkHttpClient();
    private UpdateCallback listener;
    /**
     * Set only by a successful check, so it stays null before one and keeps its old value after a
     * failed one; it can become null when the reply has no data.
     */
    private AppUpdateVersion versionInfo;

    /**
     * autoUpdate: the check runs by itself (at login) rather than on the user's request.
     */
    public UpdateChecker(Context context, boolean autoUpdate) {
        this.context = context;
        this.autoUpdate = autoUpdate;
    }

    /** The version the last check offered. */
    public AppUpdateVersion getVersionInfo() {
        return versionInfo;
    }

    /**
     * Replaces any earlier listener; with null, every callback is skipped, because each call site
     * checks for it.
     */
    public void setUpdateListener(UpdateCallback listener) {
        this.listener = listener;
    }

    /**
     * The package is kept in the app's own storage, so downloading needs no permission.
     */
    public static String[] getUpdatePermissions() {
        return new String[0];
    }

    /**
     * Asks for the newest version of appName; tag marks the request.
     */
    public void checkFwyzlUpdateInfo(Object tag, String appName) {
        // Read once before the request, so the number sent is the same one the reply is compared
        // against.
        final int currVerCode = getVersionCode();
        JsonObject json = new JsonObject();
        json.addProperty("AppName", StringUtils.notNullString(appName));
        json.addProperty("DogNo", StringUtils.notNullString(FWYZLApplication.getAppConfig().DogNo));
        json.addProperty("VerCode", currVerCode);
        // Called before the request is sent, so a screen can show its waiting state first.
        if (listener != null)
            listener.onBeforeCheckingInfo();
        String baseUrl = HttpClient.cloudServiceUrl();
        // An empty base URL passes null as the URL instead of joining CHECK_PATH onto nothing.
        HttpClient.postJson(tag, baseUrl.isEmpty() ? null : HttpClient.joinUrl(baseUrl, CHECK_PATH), json.toString(),
                new ResponseCallback() {
                    @Override
                    public boolean onSuccess(String body, HttpResponse response) {
                        Rslt<AppUpdateVersion> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(body, AppUpdateVersion.class);
                        // A reply the service marks as failed goes to onCheckingUpdateInfoFailed
                        // with its message, and the method returns false.
                        if (!rslt.isDefaultBizSuccess()) {
                            if (listener != null)
                                listener.onCheckingUpdateInfoFailed(rslt.getMessage());
                            return false;
                        }
                        AppUpdateVersion version = rslt.getData();
                        // Kept for getVersionInfo even when the offered version is not newer.
                        versionInfo = version;
                        // Example: with 12 installed, an offered VerCode of 13 gives hasNewVer
                        // true, while 12 or a reply without data gives false.
                        if (listener != null)
                            listener.onCheckAppUpdateInfoSuccess(version != null && version.VerCode > currVerCode,
                                    autoUpdate, version, currVerCode);
                        return true;
                    }

                    @Override
                    public void onFailure(String msg, Exception e, HttpResponse response) {
                        // Transport failures are reported the same way as a refused reply.
                        if (listener != null)
                            listener.onCheckingUpdateInfoFailed(msg);
                    }
                });
    }

    /**
     * Downloads versionInfo.Url. userConfirmed: the user asked for it on the update dialog, so it
     * is no longer an automatic update (progress shows, and it installs when done).
     */
    public void downloadFile(Activity activity, final AppUpdateVersion versionInfo, boolean userConfirmed) {
        // Example: an automatic check (autoUpdate true) that the user then confirms downloads with
        // auto false; a check started by hand is never auto.
        final boolean auto = autoUpdate && !userConfirmed;
        final File apkFile = getApkFile();
        if (listener != null)
            listener.onBeforeDownloadAppFile(auto, versionInfo);
        Request request;
        try {
            // Request.Builder.url throws IllegalArgumentException for a URL it cannot parse as
            // HTTP or HTTPS; the download then ends at once with a failure report.
            request = new Request.Builder().url(StringUtils.notNullString(versionInfo.Url)).build();
        } catch (IllegalArgumentException e) {
            notifyDownload(true, false, "", context.getString(R.string.update_download_failed, e.getMessage()), apkFile, auto, versionInfo);
            return;
        }
        downloadClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyDownload(true, false, "", context.getString(R.string.update_download_failed, e.getMessage()), apkFile, auto, versionInfo);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body on every path, including the IOException
                // thrown just below.
                try (ResponseBody body = response.body()) {
                    // A non-2xx status or a missing body becomes an IOException, so the single
                    // catch handles it.
                    if (!response.isSuccessful() || body == null)
                        throw new IOException("HTTP " + response.code());
                    // contentLength is -1 when the server sends no length; percent then stays 0,
                    // and only one progress call is made.
                    long total = body.contentLength();
                    long done = 0;
                    int lastPercent = -1;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(apkFile)) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            // Example: 4,096,000 of 8,192,000 bytes gives 50. done * 100 is
                            // computed as a long, so large files do not overflow.
                            int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            // Only a change in the whole percent is posted, so a download gives at
                            // most 101 progress calls rather than one per 8 KB chunk.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                notifyDownload(false, false, context.getString(R.string.update_downloading, percent), "",
                                        apkFile, auto, versionInfo);
                            }
                        }
                    }
                    // Reached only after both streams have closed, so the file is completely
                    // written when success is reported.
                    notifyDownload(true, true, "", "", apkFile, auto, versionInfo);
                } catch (IOException e) {
                    // The partial package is removed, so install finds no file rather than a
                    // truncated one.
                    apkFile.delete();
                    notifyDownload(true, false, "", context.getString(R.string.update_download_failed, e.getMessage()), apkFile, auto, versionInfo);
                }
            }
        });
    }

    private void notifyDownload(final boolean end, final boolean success, final String msg, final String error,
                                final File apkFile, final boolean auto, final AppUpdateVersion versionInfo) {
        // The listener is read when the Runnable runs on the main thread, not when it is posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onDownloadingAppFile(end, success, msg, error, apkFile, auto, versionInfo);
            }
        });
    }

    /** Opens the system installer on the downloaded package. */
    public void install() {
        File apkFile = getApkFile();
        if (!apkFile.exists())
            return;
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider", with a path that covers the package's directory; otherwise
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Read permission lets the installer open the content URI; NEW_TASK is needed because
        // context may not be an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void deleteDownloadApkFile() {
        File apkFile = getApkFile();
        if (apkFile.exists())
            apkFile.delete();
    }

    private File getApkFile() {
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // files directory is then used instead.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null)
            dir = context.getFilesDir();
        return new File(dir, ApkFileName);
    }

    private int getVersionCode() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The long version code is cast to int to match the type of VerCode.
            return (int) PackageInfoCompat.getLongVersionCode(info);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives 0, so any offered VerCode above 0 counts as new.
            return 0;
        }
    }
}
