/*
 * Install phases; the task sends DOWNLOADING and UNZIPPING in its progress updates.
 */
package com.evsavo.fmm2019;

enum  PlayerPicturesInstallProgressState { DOWNLOADING, UNZIPPING, DONE }
