/*
 * Plain holder for the download source, working directory, file name and unpack target.
 */
package com.evsavo.fmm2019;

class PlayerPictureDownloadParams {

	String installLocation;
	String fileURL;
	String baseDirectory;
	String downloadFilename;
}
