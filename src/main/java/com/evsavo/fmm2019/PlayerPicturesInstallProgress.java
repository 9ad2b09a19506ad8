/*
 * Pairs an install phase with a percent, sent from the installer task to its handler.
 */
package com.evsavo.fmm2019;

class PlayerPicturesInstallProgress {

    PlayerPicturesInstallProgressState state;
    int progress;

    public PlayerPicturesInstallProgress(PlayerPicturesInstallProgressState state, int progress) {
        this.state = state;
        this.progress = progress;
    }
}
