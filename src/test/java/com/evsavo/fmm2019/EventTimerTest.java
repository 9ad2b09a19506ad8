package com.evsavo.fmm2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import libgame.EngineControl;

/** The engine's requests, polled by main's eventTimer. */
public class EventTimerTest extends AppTest {
    private main game;

    @Before
    public void startGame() {
        // The install check runs before main starts; the picture test later reads installState's
        // download parameters.
        installState.getInstance().checkInstallSituation(context());
        game = start(main.class);
    }

    private String openedUrl() {
        // The request is handled on the timer thread and the activity starts on the UI thread, so
        // the test must wait for it.
        waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static boolean loggedBySdk(String call) {
        // The Amazon SDK's log lines under this tag show which request it sent.
        return ShadowLog.getLogsForTag("Kiwi").stream().anyMatch(item -> item.msg.endsWith(call));
    }

    @Test
    public void eachRequestIsCarriedOutAndCleared() throws Exception {
        // The two arrays line up by position: request i must open the URL of string resource i.
        int[] links = { EngineControl.WEB_MANUAL, EngineControl.PRIVACY_POLICY, EngineControl.PRIVACY_POLICY_PRO,
            EngineControl.EULA, EngineControl.SI_INSIDER, EngineControl.FMDB_LINK, EngineControl.ADVERT_LINK,
            EngineControl.FMM_SUPPORT_LINK };
        int[] urls = { R.string.web_manual_url, R.string.privacy_policy_url, R.string.privacy_policy_pro_url,
            R.string.eula_url, R.string.si_insider_url, R.string.fmdb_url, R.string.advert_url, R.string.support_url };
        for (int i = 0; i < links.length; i++) {
            EngineControl.raise(links[i]);
            assertEquals(game.getString(urls[i]), openedUrl());
        }
        EngineControl.raiseProductPlayStoreLink("market://details?id=com.evsavo.fmm2019");
        assertEquals("market://details?id=com.evsavo.fmm2019", openedUrl());
        // After the link opens, the engine's flag reads 0, so the request was cleared.
        assertEquals(0, PISDLIB.PISDOpenProductPlayStoreLink());

        PISDVIEW view = (PISDVIEW) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        // The flag is cleared first so that only an invalidation caused by RENDER can satisfy the
        // wait.
        shadowOf(view).clearWasInvalidated();
        EngineControl.raise(EngineControl.RENDER);
        waitUntil(() -> shadowOf(view).wasInvalidated());

        EngineControl.requestPurchase(1);
        // The pending id goes back to -1 once it is handled; id 1 maps to SKUS[1],
        // "fmm2019_in_game_editor".
        waitUntil(() -> PISDLIB.PISDGetPurchasePendingId() == -1);
        assertTrue(game.requestIds.containsValue("fmm2019_in_game_editor"));
        assertTrue(loggedBySdk("sendPurchaseRequest"));

        EngineControl.raise(EngineControl.REFRESH_PURCHASES);
        // The refresh flag drops to 0 once getPurchaseUpdates has been sent.
        waitUntil(() -> PISDLIB.PISDNeedsPurchaseRefresh() == 0);
        assertTrue(loggedBySdk("sendGetPurchaseUpdates"));

        EngineControl.raise(EngineControl.EXIT);
        // Once EXIT finishes the activity, requests are left alone: after 300 ms the web manual
        // flag still reads 1.
        waitUntil(() -> game.isFinishing());
        EngineControl.raise(EngineControl.WEB_MANUAL);
        Thread.sleep(300);
        assertEquals(1, PISDLIB.PISDOpenWebManual());
    }

    @Test
    public void oneRequestIsHandledPerRunInItsOrder() {
        // The timer is cancelled so that only the manual poll.run calls below handle requests.
        Timer timer = ReflectionHelpers.getField(game, "timer");
        timer.cancel();
        EngineControl.raise(EngineControl.EULA);
        EngineControl.raise(EngineControl.WEB_MANUAL);
        EngineControl.requestPurchase(0);
        eventTimer poll = new eventTimer(timer, game);

        // Three requests take three runs. The purchase goes first and the web manual second,
        // though EULA was raised before both, so the order comes from eventTimer, not from the
        // order of raising.
        poll.run();
        assertEquals(-1, PISDLIB.PISDGetPurchasePendingId());
        assertEquals(1, PISDLIB.PISDOpenWebManual());
        poll.run();
        assertEquals(0, PISDLIB.PISDOpenWebManual());
        assertEquals(1, PISDLIB.PISDOpenEULA());
        poll.run();
        assertEquals(0, PISDLIB.PISDOpenEULA());
    }

    @Test
    public void picturesRequestInstallsThePicturesAndWritesTheMarker() throws Exception {
        List<Runnable> installStateTask = new ArrayList<>();
        // AsyncTasks are captured rather than run, so the shown dialog and the cleared request can
        // be checked before any install happens.
        ShadowPausedAsyncTask.overrideExecutor(installStateTask::add);
        EngineControl.raise(EngineControl.DOWNLOAD_PLAYER_PICTURES);
        waitUntil(() -> installStateTask.size() == 1);
        PlayerPictureInstallerProgressDialog progress = (PlayerPictureInstallerProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(0, PISDLIB.PISDIsDownloadPlayerPicturesRequest());
        // Restores the default executor so the real task below runs.
        ShadowPausedAsyncTask.overrideExecutor(null);

        FMGlobals.is_amazon_device = false;
        FMGlobals.check_license = false;
        byte[] pack = PlayerPicturesTest.picturesPack();
        // The server answers every request with 200 and the picture pack; the download URL is
        // pointed at it.
        try (LocalHttpServer server = new LocalHttpServer(exchange -> LocalHttpServer.reply(exchange, 200, pack))) {
            PlayerPictureDownloadParams params = installState.getInstance().get_player_pictures_download_parameters();
            params.fileURL = server.url("/pics.zip");
            new PlayerPictureInstallerTask(game).execute(params);
            // The dialog is dismissed by handlePlayerPictureInstallerResult, so its closing marks
            // the end of the install.
            waitUntil(() -> !progress.isShowing());
        }

        assertTrue(installState.getInstance().check_player_pictures_installed());
        // club/1.png is a file unpacked from the served pack into the install location.
        assertTrue(new File(installState.getInstance().get_player_pictures_download_parameters().installLocation, "club/1.png").exists());
    }
}
