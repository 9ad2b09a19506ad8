/*
 * Drives the Play Games bridge that main registers, from a signed-out start through sign-in to
 * achievements and scores, and checks what reaches the engine through engineCalls. Before each
 * test main is started afresh and the bridge is taken from its result_handlers list. Sign-in is
 * done by sending a result back to main through Robolectric's shadow activity. Blocking queries go
 * through fromEngine, and requestScore's answer is awaited with waitUntil.
 */
package welnetra.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evsavo.fmm2019.AppTest;
import com.evsavo.fmm2019.main;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import ixtanix.activity.ActivityResultHandler;

/** Play Games through the bridge that main creates, on the games stand-in. */
public class PlayGamesTest extends AppTest {
    private main game;
    private GooglePlayGameServiceBridge bridge;

    @Before
    public void startGame() {
        game = start(main.class);
        // The cast needs the bridge to be the first entry; a handler added ahead of it makes every
        // test fail with ClassCastException.
        List<ActivityResultHandler> handlers = ReflectionHelpers.getField(game, "result_handlers");
        bridge = (GooglePlayGameServiceBridge) handlers.get(0);
    }

    /** The engine calls the blocking members from its own thread. */
    private static <T> T fromEngine(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // get waits for the other thread and rethrows any failure of the call wrapped in
        // ExecutionException, so a failing query fails the test.
        return task.get();
    }

    /** Signs in as Play services would: the result to main, the account where GoogleSignIn finds it. */
    private void signIn() {
        // This takes and removes the queued sign-in request, so a request must have been started
        // first, here by showLeaderboardUI; with none, signInRequest is null and the next line
        // throws.
        ShadowActivity.IntentForResult signInRequest = shadowOf(game).getNextStartedActivityForResult();
        Intent result = new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.createDefault())
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(game).receiveResult(signInRequest.intent, Activity.RESULT_OK, result);
        zbn.zbc(game).zbe(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, GoogleSignInAccount.createDefault());
    }

    @Test
    public void signedOutLeaderboardStartsSignInAndTheResultSignsIn() {
        assertTrue(engineCalls().contains("games onCreate"));
        assertFalse(bridge.showLeaderboardUI());
        // peek leaves the request queued, so signIn below can still take it.
        assertEquals(9001, shadowOf(game).peekNextStartedActivityForResult().requestCode);
        assertTrue(shadowOf(game).peekNextStartedActivityForResult().intent.getComponent().getClassName().endsWith("SignInHubActivity"));

        signIn();

        // Success reaches the engine with null as the second argument; the failed case below gives
        // an empty one instead.
        assertTrue(engineCalls().contains("onAuthActionFinished(true, null)"));
    }

    @Test
    public void failedSignInIsReportedToTheEngine() {
        bridge.showLeaderboardUI();
        ShadowActivity.IntentForResult signInRequest = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(signInRequest.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", Status.RESULT_CANCELED));
        // A cancelled status with RESULT_CANCELED is enough to make the engine get false.
        assertTrue(engineCalls().contains("onAuthActionFinished(false, )"));
    }

    @Test
    public void cachedAccountWithoutClientsDoesNothing() throws Exception {
        // Only the account is put in place and no result goes through main, so isAuthorised is
        // true yet the calls below have no effect.
        zbn.zbc(game).zbe(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, GoogleSignInAccount.createDefault());
        assertTrue(bridge.isAuthorised());

        bridge.unlockAchievement("first_win");
        bridge.incrementAchievement("hundred_games", 3);
        bridge.incrementScore("hundred_games", 3);
        bridge.submitScore("season_points", 1200);
        assertFalse(bridge.showAchievementUI());
        assertFalse(fromEngine(() -> bridge.hasAchievement("first_win")));
    }

    @Test
    public void signedInAchievementsAndScoresGoToPlayGames() throws Exception {
        bridge.showLeaderboardUI();
        signIn();

        bridge.unlockAchievement("first_win");
        bridge.incrementAchievement("hundred_games", 3);
        bridge.submitScore("season_points", 1200);
        bridge.requestScore("season_points");
        // The score answer arrives later, so the test polls for it. 1200 is the recorded best,
        // ranked first of one score.
        waitUntil(() -> engineCalls().contains("onRequestScoreFinished(1200, 1, 1)"));

        assertTrue(fromEngine(() -> bridge.hasAchievement("first_win")));
        // Increments add steps without unlocking, so hundred_games stays locked with 3 steps.
        assertFalse(fromEngine(() -> bridge.hasAchievement("hundred_games")));
        assertEquals(3, (int) fromEngine(() -> bridge.getAchievementValue("hundred_games")));
        // Achievements are listed in the order they were first touched, first_win then
        // hundred_games.
        assertTrue(fromEngine(() -> bridge.isLastAchievement("hundred_games")));
        assertFalse(fromEngine(() -> bridge.isLastAchievement("first_win")));
        assertTrue(fromEngine(() -> bridge.showLeaderboardUI()));
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(game).getNextStartedActivity().getAction());
    }

    @Test
    public void signedOutCallsDoNothing() throws Exception {
        // With no account the calls are dropped, and the queries give false or 0 rather than
        // throwing.
        bridge.unlockAchievement("first_win");
        bridge.submitScore("season_points", 1200);
        bridge.requestScore("season_points");

        assertFalse(fromEngine(() -> bridge.hasAchievement("first_win")));
        assertEquals(0, (int) fromEngine(() -> bridge.getAchievementValue("first_win")));
        assertFalse(fromEngine(() -> bridge.isLastAchievement("first_win")));
    }
}
