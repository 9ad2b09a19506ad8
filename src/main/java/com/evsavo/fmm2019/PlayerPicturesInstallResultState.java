/*
 * Outcomes an install can report: success, failures in the download stage, failures in the install
 * stage, or an unspecified error.
 */
package com.evsavo.fmm2019;

enum PlayerPicturesInstallResultState {
    SUCCESS,
    DOWNLOAD_UNKNOWN_ERROR,
    DOWNLOAD_SERVER_ERROR,
    DOWNLOAD_FILE_RENAME_ERROR,
    DOWNLOAD_HTTP_STATUS_CODE_ERROR,
    DOWNLOAD_EXCEPTION_ERROR,
    INSTALL_UNKNOWN_ERROR,
    INSTALL_EXCEPTION_ERROR,
    UNKNOWN_ERROR
}
