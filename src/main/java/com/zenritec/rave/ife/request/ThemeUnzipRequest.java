/*
 * Downloads a theme archive and, in parseNetworkResponse on Volley's worker thread, replaces the
 * theme directory with its contents. The old directory is deleted, images and pages subdirectories
 * are created, each zip entry is written under the directory, and then the theme and home
 * manifests are loaded through ThemeUtils. The result is TRUE only when the theme manifest parses,
 * and any directory, zip or I/O failure becomes a VolleyError for the error listener.
 * deliverResponse then passes the Boolean to the listener.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.shared.core.util.io.FileUtils;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.utils.ThemeUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import timber.log.Timber;

public class ThemeUnzipRequest extends Request<Boolean> {

    private final Response.Listener<Boolean> listener;
    /**
     * Set in the constructor, so the logged duration covers queueing and download as well as
     * unzipping and manifest loading.
     */
    private long startTime;

    /**
     * Creates a request that downloads the theme archive and unzips it into the theme directory.
     * @param url address of the theme archive
     * @param listener receives the result once the theme is loaded
     * @param errorListener receives download, unzip and parsing errors
     */
    public ThemeUnzipRequest(String url, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
        startTime = System.nanoTime();
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        // unzip and parse
        String path = AppEnvironment.getInstance().getThemeDirectory();
        Timber.w("path: " + path);

        // Deleting first means files from a previous theme that the new archive lacks do not
        // survive.
        File themeDir = new File(path);
        if (themeDir.exists()) {
            boolean result = FileUtils.deleteRecursively(themeDir);
            Timber.d("Directory " + (result ? "successfully" : "was not") + " deleted");
        }

        File sub_themeDir = new File(path + "images");
        if (!sub_themeDir.exists()) {
            boolean created = sub_themeDir.mkdirs();
            if (!created) {
                String msg = "Unable to create image directory";
                Timber.w(msg);
                return Response.error(new VolleyError(msg));
            }
            Timber.d("Image directory successfully created");
        }

        sub_themeDir = new File(path + "pages");
        if (!sub_themeDir.exists()) {
            boolean created = sub_themeDir.mkdirs();
            if (!created) {
                String msg = "Unable to create image directory";
                Timber.w(msg);
                return Response.error(new VolleyError(msg));
            }
            Timber.d("Pages directory successfully created");
        }

        // The whole archive is already in memory in response.data, and entries are streamed from
        // it one at a time.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.data));
        try {
            ZipEntry ze = zip.getNextEntry();

            while (ze != null) {
                String fileName = ze.getName();
                // Example: with path "/data/theme/", an entry "../x.png" resolves to
                // "/data/x.png", fails isInsideDirectory and is skipped, while "images/a.png" is
                // written to "/data/theme/images/a.png".
                File unzipFile = new File(path + fileName);

                // entries that resolve outside the theme directory are skipped
                if (!isInsideDirectory(themeDir, unzipFile)) {
                    Timber.w("Skipping entry outside theme directory: " + fileName);
                    zip.closeEntry();
                    ze = zip.getNextEntry();
                    continue;
                }

                // entries whose target is an existing directory are skipped
                if (!unzipFile.exists() || !unzipFile.isDirectory()) {
                    // A plain file at the target, such as one written by an earlier entry of the
                    // same name, is removed so the later entry replaces it.
                    if (unzipFile.exists() && unzipFile.isFile())
                        unzipFile.delete();

                    if (!ze.isDirectory()) {
                        // Parent directories are not created here, so a file entry is written only
                        // if its directory already exists from the images and pages setup or an
                        // earlier directory entry; otherwise FileOutputStream throws and the whole
                        // request fails.
                        FileOutputStream fout = new FileOutputStream(unzipFile);
                        BufferedOutputStream bos = new BufferedOutputStream(fout, 2048);
                        byte[] bytes = new byte[2048];

                        int length = 0;
                        try {
                            // Copies in 2048-byte chunks until read returns -1 at the end of the
                            // current entry.
                            while ((length = zip.read(bytes, 0, 2048)) != -1) {
                                bos.write(bytes, 0, length);
                            }
                            bos.flush();
                        } finally {
                            bos.close();
                        }
                    } else {
                        unzipFile.mkdirs();
                    }

                    zip.closeEntry();
                }
                ze = zip.getNextEntry();
            }
            zip.close();
        } catch (IOException e) {
            Timber.d(e, e.getMessage());
            // A failure partway through leaves the entries already written on disk.
            return Response.error(new VolleyError(e));
        }
        Timber.i("Unzipping complete");

        // Both manifests are read from the freshly unzipped files, but only the theme manifest
        // decides success; the home manifest result is only logged.
        boolean themeManifestParsed = ThemeUtils.loadThemeManifest();
        boolean homeManifestParsed = ThemeUtils.loadHomeManifest();
        Timber.d("HOME SCREENS: page count[" + ThemeUtils.getHomePages().length + "] ");

        // Converts nanoseconds to milliseconds by truncating; for example, 1,500,000 ns becomes 1
        // ms.
        long duration = TimeUnit.MILLISECONDS.convert(System.nanoTime()-startTime, TimeUnit.NANOSECONDS);
        Timber.d("Home pages loaded (" + homeManifestParsed + ").");
        Timber.d("Theme loading completed. Total time spent: " + String.valueOf(duration) + " milliseconds");
        return themeManifestParsed ? Response.success(Boolean.TRUE,
                getCacheEntry()) : Response.error(new VolleyError("Error while theme manifest parsing."));
    }

    @Override
    protected void deliverResponse(Boolean response) {
        listener.onResponse(response);
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links, and adds a trailing
     * separator to the base so that a sibling such as "/data/theme2" does not count as inside
     * "/data/theme". getCanonicalPath can throw IOException, which fails the whole request.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }
}
