/*
 * Connects a native game layer to Google Play Games sign-in, leaderboards and achievements. The
 * constructor builds the sign-in client. It then either reuses a cached account that already holds
 * the games scope or starts a silent sign-in, registers itself for activity results, and finally
 * calls the native onCreate. The leaderboard and achievement clients are built from whichever
 * account sign-in produces, and they stay null until then, so the public calls check them first.
 * Results reach native code through onAuthActionFinished and onRequestScoreFinished. Some queries
 * block the calling thread on Tasks.await, while others return at once and report through task
 * listeners.
 */
package welnetra.achievements;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ixtanix.activity.ActivityBaseAndroid;
import ixtanix.activity.ActivityResultHandler;
import ixtanix.java_util.ApplicationContext;

public class GooglePlayGameServiceBridge implements ActivityResultHandler, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	// constants
	private final static String TAG = "SI_IAP";
	/**
	 * Request code for the interactive sign-in and connection-resolution activities. handleResult
	 * routes only this code to handleSignInResult.
	 */
	private static final int SERVICE_SIGN_IN = 9001;
	/**
	 * Request code used when launching the leaderboard screen. handleResult does nothing with it
	 * beyond logging a cancel.
	 */
	private static final int LEADERBOARDS_REQUEST_CODE = 100;
	/**
	 * Request code used when launching the achievements screen. Like the leaderboard code, it only
	 * reaches the cancel log in handleResult.
	 */
	private static final int ACHIEVEMENTS_REQUEST_CODE = 101;
	/**
	 * Size of the score window requested around the player. Only the player's own variant data is
	 * read from the result.
	 */
	private final static int MAX_SCORES_TO_LOAD = 25;

	private long nativeHandle;

	/**
	 * Account from the latest successful sign-in. The silent sign-in callback and
	 * handleSignInResult replace it, and onConnected and resetAchievements read it.
	 */
	private GoogleSignInAccount googleSignInAccount;
	private final GoogleSignInClient googleSignInClient;
	private LeaderboardsClient leaderboardsClient;
	private AchievementsClient achievementsClient;

	private final ActivityBaseAndroid activity;

	public GooglePlayGameServiceBridge(final ActivityBaseAndroid activity, Bundle saved_instance_state)
	{
		this.activity = activity;

		// The options request the email and the games scope. resetAchievements later uses that
		// email to obtain a token.
		this.googleSignInClient = GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestEmail().requestScopes(new Scope("https://www.googleapis.com/auth/games")).build());

		this.googleSignInAccount = GoogleSignIn.getLastSignedInAccount(activity);
		final Scope scope = new Scope("https://www.googleapis.com/auth/games");

		// A cached account is reused only when it already holds the games scope. Otherwise the
		// clients are left null until the silent sign-in finishes.
		if (googleSignInAccount != null && GoogleSignIn.hasPermissions(googleSignInAccount, scope))
		{
			// Already signed in.
			this.leaderboardsClient = Games.getLeaderboardsClient(activity, googleSignInAccount);
			this.achievementsClient = Games.getAchievementsClient(activity, googleSignInAccount);
		}
		else
		{
			// Not signed in with the games scope. Try the silent sign-in first.
			this.googleSignInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>()
			{
				@Override
				public void onComplete(Task<GoogleSignInAccount> task)
				{
					try
					{
						GoogleSignInAccount account = task.getResult(ApiException.class);
						if (account != null)
						{
							GooglePlayGameServiceBridge.this.googleSignInAccount = account;
							GooglePlayGameServiceBridge.this.leaderboardsClient = Games.getLeaderboardsClient(activity, account);
							GooglePlayGameServiceBridge.this.achievementsClient = Games.getAchievementsClient(activity, account);
						}
					}
					catch (Throwable e)
					{
						android.util.Log.i(GooglePlayGameServiceBridge.TAG, "Exception: " + e.getMessage());
					}
				}
			});
		}

		// global
		activity.addResultHandler(this);
		// Native onCreate runs last, after the sign-in client exists and the bridge is registered
		// as a result handler.
		onCreate(activity, saved_instance_state);
	}

	// activity result handler
	@Override
	public boolean handleResult(int requestCode, int resultCode, Intent data)
	{
		// Only the sign-in code is processed, and a cancel under any other code is just logged.
		// The method returns false in every case.
		if (requestCode == SERVICE_SIGN_IN)
		{
			handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			android.util.Log.i(TAG, "handleResult: input cancelled");
		}

		return false;
	}

	// ****** SIGN IN ******

	private void handleSignInResult(GoogleSignInResult ret)
	{
		// On success, both clients are rebuilt from the new account and native code receives its
		// id. A success with no account, or any failure, reports false with an empty id.
		if (ret.isSuccess())
		{
			// Signed in successfully.
			this.googleSignInAccount = ret.getSignInAccount();

			if (this.googleSignInAccount == null)
			{
				onAuthActionFinished(false, "");
				return;
			}

			this.achievementsClient = Games.getAchievementsClient(this.activity, this.googleSignInAccount);
			this.leaderboardsClient = Games.getLeaderboardsClient(this.activity, this.googleSignInAccount);

			onAuthActionFinished(true, this.googleSignInAccount.getId());
		}
		else
		{
			// Sign in failed.
			Status status = ret.getStatus();
			android.util.Log.w(TAG, "SignInResult::Failed code="+status.getStatusCode() + ", Message: " + status.getStatusMessage());
			onAuthActionFinished(false, "");
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		// When a resolution exists, its activity is launched under SERVICE_SIGN_IN so the outcome
		// comes back through handleResult. Without one, native code is told sign-in failed.
		if (connectionResult.hasResolution())
		{
			try
			{
				connectionResult.startResolutionForResult(this.activity, SERVICE_SIGN_IN);
			}
			catch (IntentSender.SendIntentException e)
			{
				// failed to resolve it, fall back on a silent sign-in
				this.googleSignInClient.silentSignIn();
			}
		}
		else
		{
			onAuthActionFinished(false, "");
		}
	}

	/**
	 * Native callback for the sign-in outcome. The user id is empty whenever the result is false.
	 */
	private native void onAuthActionFinished(boolean result, String userId);

	@Override
	public void onConnected(Bundle bundle)
	{
		// Reports success with the id of the account stored by an earlier sign-in path.
		onAuthActionFinished(true, this.googleSignInAccount.getId());
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		this.googleSignInClient.silentSignIn();
	}

	public boolean isAuthorised()
	{
		// Checks only that some signed-in account is cached, not the games scope and not the
		// clients. That is why callers also test the client fields.
		return GoogleSignIn.getLastSignedInAccount(this.activity) != null;
	}

	// ****** LEADERBOARD INTERACTION ******

	private native void onRequestScoreFinished(int score, int rank, int num_players);

	public boolean showLeaderboardUI()
	{
		// When not signed in, this starts interactive sign-in and returns false, so the caller has
		// to ask again after sign-in completes.
		if (!isAuthorised())
		{
			// no point doing anything
			this.authenticateUser();
			return false;
		}
		else
		{
			if (this.leaderboardsClient == null)
			{
				return false;
			}

			// start the request
			Task<Intent> t = this.leaderboardsClient.getAllLeaderboardsIntent();
			try
			{
				// Blocks without a timeout until the intent task finishes. Tasks.await may not run
				// on the main thread, so this method has to be called off it.
				Intent intent = Tasks.await(t);
				this.activity.startActivityForResult(intent, LEADERBOARDS_REQUEST_CODE);
				return true;
			}
			catch (ExecutionException | InterruptedException e)
			{
				// request failed
				return false;
			}
		}
	}

	//******* ACHIEVEMENT INTERACTION ******

	public boolean showAchievementUI()
	{
		// Stays true once the intent task has been requested, before that task succeeds. The
		// screen launch and any failure happen later in the listeners, and only a
		// SecurityException thrown right away makes the result false.
		boolean attempt_result = true;

		if (this.achievementsClient == null)
		{
			return false;
		}

		// show achievements view, as for leaderboards
		try
		{
			Task<Intent> intentTask = this.achievementsClient.getAchievementsIntent();
			intentTask.addOnSuccessListener(new OnSuccessListener<Intent>()
			{
				@Override
				public void onSuccess(Intent intent)
				{
					GooglePlayGameServiceBridge.this.activity.startActivityForResult(intent, ACHIEVEMENTS_REQUEST_CODE);
				}
			}).addOnFailureListener(new OnFailureListener()
			{
				@Override
				public void onFailure(Exception e)
				{
					android.util.Log.w(GooglePlayGameServiceBridge.TAG, e.getMessage() == null ? "" : e.getMessage());
				}
			});
		}
		catch(SecurityException e)
		{
			android.util.Log.i(GooglePlayGameServiceBridge.TAG, "showAchievementUI() failed: " + e.getMessage());
			this.googleSignInClient.silentSignIn();
			attempt_result = false;
		}

		return attempt_result;
	}

	public void submitScore(String leaderboard_id, int value)
	{
		// Does nothing when not signed in; otherwise the submit is not awaited or checked.
		if (!isAuthorised() || this.leaderboardsClient == null)
		{
			// no point doing anything
			return;
		}

		this.leaderboardsClient.submitScore(leaderboard_id, value);
	}

	public void incrementScore(String achievement_id, int value)
	{
		if (!isAuthorised() || this.achievementsClient == null)
		{
			// no point doing anything
			return;
		}

		// Calls the achievements client's increment, the same call incrementAchievement makes.
		this.achievementsClient.increment(achievement_id, value);
	}

	public void requestScore(String leaderboard_id)
	{
		if (!isAuthorised() || this.leaderboardsClient == null)
		{
			return;
		}

		// Returns immediately. Native code hears back only if loading succeeds and a matching
		// variant carries player info, and it receives nothing on failure.
		this.leaderboardsClient.loadPlayerCenteredScores(leaderboard_id,
		                                                 LeaderboardVariant.TIME_SPAN_ALL_TIME,
		                                                 LeaderboardVariant.COLLECTION_PUBLIC,
		                                                 MAX_SCORES_TO_LOAD).addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>()
		{
			@Override
			public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> leaderboardScoreAnnotatedData)
			{
				if(leaderboardScoreAnnotatedData == null)
				{
					return;
				}

				LeaderboardsClient.LeaderboardScores leaderboardScores = leaderboardScoreAnnotatedData.get();
				if(leaderboardScores == null)
				{
					return;
				}

				Leaderboard leaderboard = leaderboardScores.getLeaderboard();
				if(leaderboard == null)
				{
					return;
				}

				ArrayList<LeaderboardVariant> variants = leaderboard.getVariants();
				for(LeaderboardVariant lv : variants)
				{
					// just retreive all time
					if(lv.getCollection() == LeaderboardVariant.COLLECTION_PUBLIC && lv.getTimeSpan() == LeaderboardVariant.TIME_SPAN_ALL_TIME && lv.hasPlayerInfo())
					{
                        long raw_score = lv.getRawPlayerScore();
                        long rank = lv.getPlayerRank();
						long count = lv.getNumScores();

                        // The long values are narrowed to int; for example, a raw score of
                        // 3,000,000,000 arrives as -1,294,967,296.
                        GooglePlayGameServiceBridge.this.onRequestScoreFinished((int)raw_score, (int) rank, (int)count);
					}
				}
			}
		}).addOnFailureListener(new OnFailureListener()
		{
			@Override
			public void onFailure(Exception e)
			{
				android.util.Log.i(GooglePlayGameServiceBridge.TAG, "Exception: " + e.getMessage());
			}
		});
	}

	private void authenticateUser()
	{
		// Starts interactive sign-in only when no account is cached. The result returns through
		// handleResult under SERVICE_SIGN_IN.
		if (GoogleSignIn.getLastSignedInAccount(this.activity) == null)
		{
			Intent intent = this.googleSignInClient.getSignInIntent();
			this.activity.startActivityForResult(intent, SERVICE_SIGN_IN);
		}
	}

	public boolean hasAchievement(String achievement_id)
	{
		// The result is true only when the id is found among the loaded achievements and its state
		// is STATE_UNLOCKED. It is false when not signed in, when the id or client is null, and on
		// any failure.
		if (!isAuthorised() || achievement_id == null || this.achievementsClient == null)
		{
			return false;
		}

		// get the achievemens buffer
		ArrayList<Achievement> achievements_array = new ArrayList<>();

		// request the achievements
		Task<AnnotatedData<AchievementBuffer>> achievements_task = this.achievementsClient.load(false);
		try
		{
			// Blocks the calling thread for up to 15 seconds. A timeout or failed task goes to the
			// catch and yields false.
			Tasks.await(achievements_task, 15, TimeUnit.SECONDS);

			AnnotatedData<AchievementBuffer> annotated_achievements = achievements_task.getResult();
			AchievementBuffer achievements_buffer = annotated_achievements.get();
			if (achievements_buffer == null)
			{
				// empty buffer
				return false;
			}

			// fill the arrayt
			int achievement_count = achievements_buffer.getCount();
			for (int i = 0; i < achievement_count; ++i)
			{
				Achievement achievement = achievements_buffer.get(i);
				achievements_array.add(achievement);
			}

			// find achievement
			Achievement found_achievement = null;
			int iteration_count = achievements_array.size();
			for (int i = 0; i < iteration_count; ++i)
			{
				Achievement candidate = achievements_array.get(i);
				if (candidate.getAchievementId().equals(achievement_id))
				{
					found_achievement = candidate;
					break;
				}
			}

			boolean result = false;

			// bail here if necessary
			if (found_achievement != null)
			{
				// check against the unlocked state
				int achievement_type = found_achievement.getState();
				// The state is read before release, because the Achievement objects are backed by
				// the buffer.
				if (achievement_type == Achievement.STATE_UNLOCKED)
				{
					result = true;
				}
			}

			// The buffer is released on the found and not-found paths alike. Only the early exits
			// and the exception path skip it.
			achievements_buffer.release();
			return result;
		}
		catch (ExecutionException | InterruptedException | TimeoutException e)
		{
			android.util.Log.i(GooglePlayGameServiceBridge.TAG, "Exception: " + e.getMessage());
			return false;
		}
	}

	public void unlockAchievement(String achievement_id)
	{
		if(!isAuthorised() || this.achievementsClient == null)
		{
			// no point doing anything
			return;
		}

		this.achievementsClient.unlock(achievement_id);
	}

	public void incrementAchievement(String id, int value)
	{
		if (!isAuthorised() || this.achievementsClient == null)
		{
			// no point doing anything
			return;
		}

		this.achievementsClient.increment(id, value);
	}

	public int getAchievementValue(String achievement_id)
	{
		// Returns 0 when not signed in, when the id is not found, or on failure, so those cases
		// look the same as an achievement with zero steps.
		if (!isAuthorised() || this.achievementsClient == null)
		{
			return 0;
		}

		// get the achievemens buffer
		ArrayList<Achievement> achievements_array = new ArrayList<>();

		// request the achievements
		Task<AnnotatedData<AchievementBuffer>> achievements_task = this.achievementsClient.load(false);
		try
		{
			Tasks.await(achievements_task, 15, TimeUnit.SECONDS);

			AnnotatedData<AchievementBuffer> annotated_achievements = achievements_task.getResult();
			AchievementBuffer achievements_buffer = annotated_achievements.get();
			if (achievements_buffer == null)
			{
				// empty buffer
				return 0;
			}

			// fill the arrayt
			int achievement_count = achievements_buffer.getCount();
			for (int i = 0; i < achievement_count; ++i)
			{
				Achievement achievement = achievements_buffer.get(i);
				achievements_array.add(achievement);
			}

			// find achievement
			Achievement found_achievement = null;
			int iteration_count = achievements_array.size();
			for (int i = 0; i < iteration_count; ++i)
			{
				Achievement candidate = achievements_array.get(i);
				if (candidate.getAchievementId().equals(achievement_id))
				{
					found_achievement = candidate;
					break;
				}
			}

			// bail here if necessary
			if (found_achievement != null)
			{
				// read before the buffer backing the achievement is released
				int current_steps = found_achievement.getCurrentSteps();
				achievements_buffer.release();
				return current_steps;
			}

			// Id not found: the buffer is released and the method falls through to return 0.
			achievements_buffer.release();
		}
		catch (ExecutionException | InterruptedException | TimeoutException e)
		{
			// request failed
			return 0;
		}

		return 0;
	}

	public boolean isLastAchievement(String achievement_id)
	{
		// True when every achievement other than the given id is unlocked, whatever the given
		// one's own state and even if it is absent. For example, with A unlocked, B locked and C
		// locked, asking about B gives false. Once C is unlocked, asking about B gives true.
		if (!this.isAuthorised() || this.achievementsClient == null)
		{
			return false;
		}

		// get the achievemens buffer
		ArrayList<Achievement> achievements_array = new ArrayList<>();

		// request the achievements
		Task<AnnotatedData<AchievementBuffer>> achievements_task = this.achievementsClient.load(false);
		try
		{
			Tasks.await(achievements_task, 15, TimeUnit.SECONDS);

			AnnotatedData<AchievementBuffer> annotated_achievements = achievements_task.getResult();
			AchievementBuffer achievements_buffer = annotated_achievements.get();
			if (achievements_buffer == null)
			{
				// empty buffer
				return false;
			}

			// fill the arrayt
			int achievement_count = achievements_buffer.getCount();

			for (int i = 0; i < achievement_count; ++i)
			{
				Achievement achievement = achievements_buffer.get(i);
				achievements_array.add(achievement);
			}

			if (achievements_array.size() == 0)
			{
				// there are no acheivements defined
				achievements_buffer.release();
				// An empty achievement set counts as "last" and returns true.
				return true;
			}

			int achievement_array_count = achievements_array.size();
			for (int i = 0; i < achievement_array_count; ++i)
			{
				Achievement found_achievement = achievements_array.get(i);

				// any other achievement still locked means this one is not the last
				if (!found_achievement.getAchievementId().equals(achievement_id))
				{
					if (found_achievement.getState() != Achievement.STATE_UNLOCKED)
					{
						achievements_buffer.release();
						return false;
					}
				}
			}

			achievements_buffer.release();
			return true;
		}
		catch (ExecutionException | InterruptedException | TimeoutException e)
		{
			// request failed
			return false;
		}
	}

	public void resetAchievements()
	{
		try
		{
			// A null account throws here, and the catch below only logs it.
			String accountName = this.googleSignInAccount.getEmail();

			String scope = "oauth2:https://www.googleapis.com/auth/games";
			// Obtains an OAuth token for the account's email with the games scope.
			// GoogleAuthUtil.getToken blocks and must not run on the main thread.
			final String token = GoogleAuthUtil.getToken(ApplicationContext.getInstance().getApplicationContext(), accountName, scope);

			String GET_HS_ENDPOINT = "https://www.googleapis.com/games/v1management/achievements/reset?access_token=";
			URL hs_url = new URL(GET_HS_ENDPOINT + token);
			HttpURLConnection urlConnection = (HttpURLConnection) hs_url.openConnection();
			try
			{
				urlConnection.setRequestMethod("POST");
				// getResponseCode is what actually sends the POST. The code that comes back is
				// only logged, whatever its value.
				int responseCode = urlConnection.getResponseCode();
				android.util.Log.i(GooglePlayGameServiceBridge.TAG, "resetAchievements() succeeded: HTTP response is " + responseCode);
			}
			finally
			{
				// The finally block disconnects even when reading the response throws.
				urlConnection.disconnect();
			}
		}
		catch(Exception e)
		{
			android.util.Log.i(GooglePlayGameServiceBridge.TAG, "resetAchievements() failed: " + e.getMessage());
		}
	}

	//******* NATIVE INTERACTION ******

	private native void onCreate(Activity main_activity, Bundle savedInstanceState);
}
