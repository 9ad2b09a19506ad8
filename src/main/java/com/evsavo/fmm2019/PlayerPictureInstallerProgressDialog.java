/*
 * A horizontal, non-cancelable progress dialog running from 0 to 100 that shows itself as soon as
 * it is constructed. updateProgress copies the percent from a PlayerPicturesInstallProgress to the
 * bar. It shows one translated message for DOWNLOADING and a second one for every other state.
 */
package com.evsavo.fmm2019;

import android.app.ProgressDialog;
import android.content.Context;

@SuppressWarnings({"deprecation"})
public class PlayerPictureInstallerProgressDialog extends ProgressDialog {

    public PlayerPictureInstallerProgressDialog(Context context) {
        super(context);
        createView();
    }

    public PlayerPictureInstallerProgressDialog(Context context, int theme) {
        super(context, theme);
        createView();
    }

    // Both constructors end here, so creating the dialog also shows it.
    private void createView() {
        setIndeterminate(false);
        setMax(100);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setCancelable(false);
        setMessage(Language.get_instance().get_translation(59));
        show();
    }

    public void updateProgress(PlayerPicturesInstallProgress progress) {
        setProgress(progress.progress);
        if (progress.state==PlayerPicturesInstallProgressState.DOWNLOADING) {
            setMessage(Language.get_instance().get_translation(59));
        } else {
            setMessage(Language.get_instance().get_translation(60));
        }
    }
}
