/*
 * Outcome of a player picture install, defaulting to UNKNOWN_ERROR; it counts as success only when
 * state is SUCCESS.
 */
package com.evsavo.fmm2019;

class PlayerPicturesInstallResult{
    PlayerPicturesInstallResultState state = PlayerPicturesInstallResultState.UNKNOWN_ERROR;
    int last_url_sign_result = 2;

    boolean isSuccess(){
        return state == PlayerPicturesInstallResultState.SUCCESS;
    }

}
