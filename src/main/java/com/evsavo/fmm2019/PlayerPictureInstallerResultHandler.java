/*
 * Callbacks that PlayerPictureInstallerTask invokes with progress updates and with the final
 * result.
 */
package com.evsavo.fmm2019;

interface PlayerPictureInstallerResultHandler {
    void handlePlayerPictureInstallerProgressUpdate(final PlayerPicturesInstallProgress progress);
    void handlePlayerPictureInstallerResult(final PlayerPicturesInstallResult result);

}
