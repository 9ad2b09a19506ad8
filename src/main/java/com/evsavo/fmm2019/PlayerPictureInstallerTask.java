/*
 * Downloads a player-picture zip in the background and unpacks it, reporting progress and the
 * final result to a PlayerPictureInstallerResultHandler. doInBackground runs performDownload and,
 * only when that succeeds, performUnzip with the same PlayerPictureDownloadParams. performDownload
 * fetches a signed URL, resumes into a part file with an HTTP Range request and renames the part
 * file to the download name. performUnzip extracts the zip under installLocation and then deletes
 * it. Progress goes out through publishProgress and reaches the weakly held handler on the UI
 * thread via onProgressUpdate and onPostExecute.
 */
package com.evsavo.fmm2019;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

@SuppressWarnings({"deprecation", "JavaDoc"})
public class PlayerPictureInstallerTask extends AsyncTask<PlayerPictureDownloadParams,
        PlayerPicturesInstallProgress, PlayerPicturesInstallResult> {

    private static final String APP_TAG = "EvsaVo";
    // Held weakly, so the task does not keep the handler reachable; once the handler is collected,
    // updates and the result are dropped.
    private WeakReference<PlayerPictureInstallerResultHandler> handler_ref;

    // Returns true when the file opens as a zip archive; any IOException, including one for a
    // missing file, gives false.
    private static boolean testZipArchive(String file) {
        try {
            ZipFile zipFile = new ZipFile(file);
            zipFile.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public PlayerPictureInstallerTask(PlayerPictureInstallerResultHandler handler) {
        handler_ref = new WeakReference<>(handler);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected PlayerPicturesInstallResult doInBackground(PlayerPictureDownloadParams... params) {

        PlayerPicturesInstallResult result = new PlayerPicturesInstallResult();

        // Only the first params entry is used; with none at all, a fresh result is returned that
        // neither step has touched.
        if (params==null || params.length<1) {
            logMessage("PlayerPictureInstallerTask::doInBackground() - Invalid parameters: ");
            return result;
        }

        PlayerPictureDownloadParams download_params = params[0];
        result= performDownload(download_params);
        // The unzip result replaces the download result, so the handler sees either the download
        // failure or the unzip outcome.
        if (result.isSuccess()) {
            result = performUnzip(download_params);
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(PlayerPicturesInstallProgress... params) {

        super.onProgressUpdate(params);
        // Only the first progress value of each publishProgress call is forwarded.
        PlayerPicturesInstallProgress progress = params[0];
        PlayerPictureInstallerResultHandler handler = handler_ref.get();
        if (handler != null) {
            handler.handlePlayerPictureInstallerProgressUpdate(progress);
        }
    }

    @Override
    protected void onPostExecute(final PlayerPicturesInstallResult result) {
        super.onPostExecute(result);
        PlayerPictureInstallerResultHandler handler = handler_ref.get();
        if (handler!=null) {
            handler.handlePlayerPictureInstallerResult(result);
        }
    }

    // Resumable download: bytes accumulate in installed.part under baseDirectory across attempts,
    // and only a finished file is renamed to downloadFilename. The returned state is SUCCESS, a
    // server or HTTP error whose code sits in last_url_sign_result, a rename error or an exception
    // error.
    private PlayerPicturesInstallResult performDownload(PlayerPictureDownloadParams download_params) {
        InputStream input;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        String downloadFileName;
        PlayerPicturesInstallResult result = new PlayerPicturesInstallResult();
        String fileURL = download_params.fileURL;
        String baseDirectoryPath = download_params.baseDirectory;
        downloadFileName = download_params.downloadFilename;

        try {
            logMessage("PlayerPictureInstallerTask::doInBackground() - Connecting to: " + fileURL);
            File partfile = new File(baseDirectoryPath, "installed.part");
            File downloadFile = new File(baseDirectoryPath, downloadFileName);
            // Creates the finished file's directory before the part file stream is opened beside
            // it.
            if (!downloadFile.getParentFile().exists()) {
                downloadFile.getParentFile().mkdirs();
                logMessage("PlayerPictureInstallerTask::doInBackground() - making parent directory");
            }
            // Removes an old finished file so the rename at the end targets a free name.
            if (downloadFile.exists()) {
                downloadFile.delete();
                logMessage("PlayerPictureInstallerTask::doInBackground() - deleted existing instance of file");
            }
            // Opened in append mode, so bytes from an earlier interrupted attempt are kept and
            // extended.
            output = new FileOutputStream(partfile, true);
            logMessage("PlayerPictureInstallerTask::doInBackground() - output stream created");
            int response;
            String[] signed_url_2d = new String[1];

            //get signed url first
            result.last_url_sign_result = installState.get_file_signed_url(fileURL, signed_url_2d );

            // A nonzero result from get_file_signed_url aborts before any connection is made, and
            // that code stays in last_url_sign_result; signed_url_2d[0] is used only when the
            // result is zero.
            if (result.last_url_sign_result!=0) {
                result.state = PlayerPicturesInstallResultState.DOWNLOAD_SERVER_ERROR;
                return result;
            }

            URL url = new URL(signed_url_2d[0]);
            connection = (HttpURLConnection) url.openConnection();
            // Only a 30-second connect timeout is set; reads use the connection's default timeout.
            connection.setConnectTimeout(30000);
            connection.setRequestMethod("GET");
            // Asks only for the bytes past what the part file already holds. For example, 5000
            // bytes on disk sends bytes=5000-, while an empty part file sends bytes=0-, which is
            // the whole file.
            connection.setRequestProperty("Range", "bytes=" + partfile.length() + "-");
            connection.connect();
            response = connection.getResponseCode();

            // 416 means the requested start lies at or past the end of the file, so a part file
            // that already opens as a zip is taken as complete and renamed without downloading
            // anything.
            if (response == 416 && testZipArchive(partfile.getAbsolutePath())) {
                connection.disconnect();
                Log.i(APP_TAG, "PlayerPictureInstallerTask::doInBackground() - HTTP return code is " + response);
                if (partfile.renameTo(downloadFile)) {
                    logMessage("PlayerPictureInstallerTask::doInBackground() - Download completed ok");
                    result.state = PlayerPicturesInstallResultState.SUCCESS;

                } else {
                    logMessage("PlayerPictureInstallerTask::download_file() - cannot rename file.");
                    result.state = PlayerPicturesInstallResultState.DOWNLOAD_FILE_RENAME_ERROR;
                }
                return result;
            }
            // Any other status outside 200 to 299 fails, and the status is stored plus 1000 in
            // last_url_sign_result, e.g. 404 becomes 1404.
            if ((response > 299) || (response < 200)) {
                Log.i(APP_TAG, "PlayerPictureInstallerTask::doInBackground() - HTTP return code is " + response);
                result.state = PlayerPicturesInstallResultState.DOWNLOAD_HTTP_STATUS_CODE_ERROR;
                result.last_url_sign_result=response+1000;
                // A part file that the server calls complete but that is no zip is removed, so the
                // next try downloads the file again.
                if (response == 416) {
                    output.close();
                    partfile.delete();
                }
                return result;
            }
            // A 200 reply carries the whole file instead of the requested range, so it replaces
            // the bytes already in the part file rather than following them.
            if (response == HttpURLConnection.HTTP_OK) {
                output.getChannel().truncate(0);
            }
            logMessage("PlayerPictureInstallerTask::doInBackground() - Download target file: ("
                    + baseDirectoryPath + ") " + downloadFileName);

            input = connection.getInputStream();
            logMessage("PlayerPictureInstallerTask::doInBackground() - input stream created");

            byte data[] = new byte[8096];
            long total;
            long lengthOfFile;

            // A 206 reply's Content-Length counts only the remaining bytes, so the bytes already
            // on disk are added to get the full size. For example, 4000 on disk plus 6000
            // remaining gives 10000, and after 1000 more bytes progress is 50. After a 200 reply
            // the truncate above has already made total start at 0.
            total = partfile.length();
            lengthOfFile = connection.getContentLength() + total;

            // A zero Content-Length skips reading, but the part file is still renamed below.
            if (connection.getContentLength() != 0) {
                int count;
                // Progress is published before each chunk is written, once per read of up to 8096
                // bytes.
                while ((count = input.read(data, 0, data.length)) > 0) {
                    total += count;
                    int progress = (int) ((total * 100f) / lengthOfFile);
                    logMessage("progress bar: " + progress + "(total - " + total + ", length - " + lengthOfFile);
                    publishProgress(new PlayerPicturesInstallProgress(PlayerPicturesInstallProgressState.DOWNLOADING,progress));
                    output.write(data, 0, count);
                }
            } else
                logMessage("PlayerPictureInstallerTask::doInBackground() - nothing to download");

            input.close();
            output.close();

            connection.disconnect();

            // The rename happens only after both streams are closed, so the finished name never
            // points at a file still being written.
            if (partfile.renameTo(downloadFile)) {
                logMessage("PlayerPictureInstallerTask::doInBackground() - Download completed ok");
                result.state = PlayerPicturesInstallResultState.SUCCESS;

            } else {
                logMessage("PlayerPictureInstallerTask::download_file() - cannot rename file.");
                result.state = PlayerPicturesInstallResultState.DOWNLOAD_FILE_RENAME_ERROR;
            }


        } catch (Exception e) {
            // Any failure, such as a bad URL or an I/O error mid-stream, becomes
            // DOWNLOAD_EXCEPTION_ERROR, and the part file is left in place for the next resume.
            logMessage("PlayerPictureInstallerTask::doInBackground() - Exception occurred");
            if (e.getMessage()!=null) {
                Log.i(APP_TAG, e.getMessage());
            }
            result.state = PlayerPicturesInstallResultState.DOWNLOAD_EXCEPTION_ERROR;
        } finally {
            // Error paths return before the closes above; closing again is harmless.
            try {
                if (output != null) output.close();
            } catch (IOException ignored) {
            }
            if (connection != null) connection.disconnect();
        }
        return result;
    }

    // Extracts every entry of baseDirectory/downloadFilename into installLocation, publishing
    // UNZIPPING progress per entry, and then deletes the zip. A failing entry marks the result
    // INSTALL_EXCEPTION_ERROR while the remaining entries are still extracted. An error opening or
    // advancing through the archive stops the unpack and leaves the zip on disk.
    private PlayerPicturesInstallResult performUnzip(PlayerPictureDownloadParams download_params) {

        PlayerPicturesInstallResult result = new PlayerPicturesInstallResult();
        int progress = 0;
        // Publishes 0 first, so listeners see the UNZIPPING state before the first entry is
        // counted.
        publishProgress(new PlayerPicturesInstallProgress(PlayerPicturesInstallProgressState.UNZIPPING,progress));

        // unzip the downloaded file to the install location
        ZipInputStream zin = null;

        try {
            logMessage("installState::attemptInstall() - Unpacking downloaded data");
            String filename = download_params.baseDirectory + "/" + download_params.downloadFilename;
            // The archive is opened through ZipFile only to count entries for the progress
            // divisor; extraction then streams it with ZipInputStream.
            ZipFile zipFile = new ZipFile(filename);
            int totalNrEntries = zipFile.size();
            zipFile.close();
            File install = new File(filename);
            FileInputStream fin = new FileInputStream(install);
            zin = new ZipInputStream(fin);
            File targetDirectory = new File(download_params.baseDirectory);


            if (!targetDirectory.exists()) {
                targetDirectory.mkdirs();
            }
            ZipEntry zipEntry;
            zipEntry = zin.getNextEntry();
            int cnt = 0;

            while (zipEntry != null) {
                String currentFile;
                cnt++;

                // For example, the 10th of 40 entries gives 25; skipped entries still count, so
                // progress reaches 100 on the last entry.
                float progressfloat = (cnt * 100f / totalNrEntries);
                progress = (int) progressfloat;

                publishProgress(new PlayerPicturesInstallProgress(PlayerPicturesInstallProgressState.UNZIPPING,progress));

                try {
                    currentFile = zipEntry.getName();
                    // Entries whose name contains .DS_Store anywhere are skipped without writing.
                    if (currentFile.contains(".DS_Store")) {
                        zin.closeEntry();
                        logMessage("installState::attemptInstall() - Skipping problematic .DS_Store files ...");
                        zipEntry = zin.getNextEntry();
                        continue;
                    }

                    logMessage("installState::attemptInstall() - Extracting: " + currentFile + "...");

                    String targetFileName = download_params.installLocation + File.separator + currentFile;
                    File newFile = new File(targetFileName);

                    // skip entries that would be written outside the install location
                    String installRoot = new File(download_params.installLocation).getCanonicalPath();
                    String targetPath = newFile.getCanonicalPath();
                    // Compared on canonical paths, so names containing .. or symbolic links are
                    // resolved first: an entry named ../x lands outside installRoot and is
                    // skipped, while one resolving to installRoot itself is allowed.
                    if (!targetPath.equals(installRoot) && !targetPath.startsWith(installRoot + File.separator)) {
                        zin.closeEntry();
                        zipEntry = zin.getNextEntry();
                        continue;
                    }

                    if (!newFile.getParentFile().exists()) {
                        logMessage("installState::attemptInstall() - Making parent directories");
                        newFile.getParentFile().mkdirs();
                    }
                    // An existing directory is kept and the entry skipped; an existing file is
                    // deleted so the entry replaces it.
                    if (newFile.exists()) {
                        if (zipEntry.isDirectory()) {
                            logMessage("installState::attemptInstall() - Directory already exists, not a crime in itself, skipping");

                            zipEntry = zin.getNextEntry();
                            continue;
                        } else {
                            logMessage("installState::attemptInstall() - Deleting existing instance of file");
                            newFile.delete();
                        }
                    }

                    if (!zipEntry.isDirectory()) {
                        // Copies the current entry's bytes; zin.read returns -1 at the end of this
                        // entry, not at the end of the archive.
                        try (FileOutputStream fout = new FileOutputStream(targetFileName);
                             BufferedOutputStream bufout = new BufferedOutputStream(fout, 2048)) {
                            byte[] buffer = new byte[2048];
                            int read;

                            while ((read = zin.read(buffer, 0, 2048)) != -1) {
                                bufout.write(buffer, 0, read);
                            }

                            bufout.flush();
                        }
                    } else {
                        // Each directory entry also gets an empty .nomedia file, which tells the
                        // Android media scanner to skip the folder; folders created only as
                        // parents of files get none.
                        newFile.mkdirs();

                        File nomedia = new File(targetFileName + "/.nomedia");

                        if (!nomedia.exists()) {
                            nomedia.createNewFile();
                        }
                    }

                    logMessage("installState::attemptInstall() - Completed");
                    zin.closeEntry();
                } catch (IOException e) {
                    // The error is recorded, but the loop goes on with the next entry.
                    Log.i(APP_TAG, "installState::attemptInstall() - Exception occurred as part of unzipping process: " + e.getMessage());
                    result.state = PlayerPicturesInstallResultState.INSTALL_EXCEPTION_ERROR;

                }

                // The paths above that continue fetch their own next entry and skip this line.
                zipEntry = zin.getNextEntry();
            }
            zin.close();

            // delete the zip we just unpacked
            install.delete();

            // An entry that failed to unpack keeps the INSTALL_EXCEPTION_ERROR it set, so a
            // partial install is not reported as a success.
            if (result.state != PlayerPicturesInstallResultState.INSTALL_EXCEPTION_ERROR) {
                result.state = PlayerPicturesInstallResultState.SUCCESS;
                logMessage("installState::attemptInstall() - Skin data downloaded and installed successfully");
            }
        } catch (IOException e) {
            // Covers failures to open or count the archive, to create streams or to advance to the
            // next entry; the zip is not deleted in that case.
            logMessage("installState::attemptInstall() - Exception occured: " + e.getMessage());
            result.state = PlayerPicturesInstallResultState.INSTALL_EXCEPTION_ERROR;

        } finally {
            try {
                if (zin != null) zin.close();
            } catch (IOException ignored) {
            }
        }
        return result;
    }


    // Maps a result state to a translated message. Several states share a string, e.g.
    // DOWNLOAD_SERVER_ERROR and DOWNLOAD_HTTP_STATUS_CODE_ERROR. A state with no case returns an
    // empty string, and a null state throws NullPointerException at the switch.
    public static String getPlayerPicturesInstallResultDescription(PlayerPicturesInstallResultState state) {
        Language l = Language.get_instance();

        String description="";
        switch (state) {
            case SUCCESS:
                description = l.get_translation(53);
                break;
            case DOWNLOAD_UNKNOWN_ERROR:
                description = l.get_translation(54);
                break;
            case DOWNLOAD_SERVER_ERROR:
                description = l.get_translation(55);
                break;
            case DOWNLOAD_FILE_RENAME_ERROR:
                description = l.get_translation(56);
                break;
            case DOWNLOAD_HTTP_STATUS_CODE_ERROR:
                description = l.get_translation(55);
                break;
            case DOWNLOAD_EXCEPTION_ERROR:
                description = l.get_translation(57);
                break;
            case INSTALL_UNKNOWN_ERROR:
                description = l.get_translation(54);
                break;
            case INSTALL_EXCEPTION_ERROR:
                description = l.get_translation(56);
                break;
            case UNKNOWN_ERROR:
                description = l.get_translation(54);
                break;
        }

        return description;
    }

    // Has an empty body, so every logMessage call is dropped; only the Log.i calls reach the
    // system log.
    @SuppressWarnings("UnusedParameters")
    private void logMessage(String message) {
    }
}
