package com.symerel.photomoviecreator_core.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.symerel.photomoviecreator_core.AppRun;
import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.activity.BaseActivity;
import com.symerel.photomoviecreator_core.activity.FaceBookLoginActivity;
import com.symerel.photomoviecreator_core.activity.FinishUploadingActivity;
import com.symerel.photomoviecreator_core.activity.GroupActivity;
import com.symerel.photomoviecreator_core.activity.MainActivity;
import com.symerel.photomoviecreator_core.activity.NotifyScreenActivity;
import com.symerel.photomoviecreator_core.activity.PlayerActivity;
import com.symerel.photomoviecreator_core.activity.ShareActivity;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.engine.Drawer;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.Filter;
import com.symerel.photomoviecreator_core.models.Katamary;
import com.symerel.photomoviecreator_core.service.PiCsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The app's own movie server (its stand-in at cloud.photomovie.example) as a user reaches it from the
 * home screen: sharing a playing movie to the web, the public movies, a movie link, overwrite and
 * delete, and no network.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerShareTest {

	private ActivityController<MainActivity> main;
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void startApp() throws Exception {
		// a fresh app process: Android runs the AsyncTasks of an app for SDK 10 in parallel, and its
		// toasts have a view (BaseActivity looks at it)
		ReflectionHelpers.callStaticMethod(AsyncTask.class, "setDefaultExecutor",
				ClassParameter.from(Executor.class, AsyncTask.THREAD_POOL_EXECUTOR));
		ReflectionHelpers.setStaticField(MovieUploader.class, "sUploader", null);
		Toast toast = Toast.makeText(RuntimeEnvironment.getApplication(), "", Toast.LENGTH_LONG);
		toast.setView(new View(RuntimeEnvironment.getApplication()));
		ReflectionHelpers.setStaticField(BaseActivity.class, "mToast", toast);
		AppRun.preparePhone();
		main = AppRun.startAndAgree();
	}

	@After
	public void closeScreens() {
		for (ActivityController<?> controller : started) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
	}

	@Test
	public void shareToTheWeb() throws Exception {
		ActivityController<PlayerActivity> player = playMovie();
		String title = ((TextView) player.get().findViewById(R.id.player_slideshowtitle)).getText().toString();
		ShareActivity share = openShare(player);
		share.findViewById(R.id.sh_ll_server).performClick();
		signInToFacebook(share);
		backHome(share);

		// the upload runs in the background; the home screen and the notification tell its end
		MainActivity home = main.get();
		NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		String uploaded = home.getString(R.string.string_153);
		waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
				.anyMatch(notification -> uploaded.equals(String.valueOf(notification.tickerText))));
		assertTrue(AppRun.visibleTexts(home).contains(uploaded));
		Notification done = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(uploaded, done.tickerText.toString());
		assertEquals(FinishUploadingActivity.class.getName(),
				shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());

		home.findViewById(R.id.main_upload_view).performClick();
		FinishUploadingActivity finish = start(FinishUploadingActivity.class, shadowOf(home).getNextStartedActivity());
		assertTrue(AppRun.visibleTexts(finish).contains(title));
		finish.findViewById(R.id.sh_btn_share).performClick();
		NotifyScreenActivity notify = start(NotifyScreenActivity.class, shadowOf(finish).getNextStartedActivity());
		String link = "http://cloud.photomovie.example/?id=" + MovieUploader.getInstance(home).getMovieId();
		assertTrue(link, AppRun.visibleTexts(notify).contains(link));

		// the phone's mail app
		ComponentName mailer = new ComponentName("com.example.mail", "com.example.mail.Compose");
		IntentFilter mail = new IntentFilter(Intent.ACTION_SEND);
		mail.addCategory(Intent.CATEGORY_DEFAULT);
		mail.addDataType("message/rfc822");
		shadowOf(home.getPackageManager()).addActivityIfNotPresent(mailer);
		shadowOf(home.getPackageManager()).addIntentFilterForActivity(mailer, mail);
		notify.findViewById(R.id.sh_ll_mail).performClick();
		Intent sent = shadowOf(notify).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(mailer, sent.getComponent());
		assertEquals(link, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** A movie of the first pile playing, started as GroupActivity starts it once the phone's photos are synced. */
	private ActivityController<PlayerActivity> playMovie() throws Exception {
		PiCsService service = PhotoMovieApplication.mPiCsService;
		Filter.Type term = service.createFilter(main.get(), 0, 0);
		Cursor photos = service.getPhotos("%", term);
		Katamary pile = service.createKatamary(photos, term).get(0);
		Intent intent = new Intent(main.get(), PlayerActivity.class);
		intent.putExtra(Constants.KATAMARY_NAME, pile.getName());
		service.createMoviePhoto(photos, pile,
				result -> main.get().sendBroadcast(new Intent(GroupActivity.MOVIE_PHOTO_ACTION)));
		main.pause().stop();
		return play(intent);
	}

	/** Starts PlayerActivity, brings up its surface (Robolectric's never comes up) and waits until the movie plays. */
	private ActivityController<PlayerActivity> play(Intent intent) throws Exception {
		ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		started.add(player);
		View screen = player.get().getWindow().getDecorView();
		waitFor(() -> find(screen, Drawer.class) != null);
		Drawer drawer = find(screen, Drawer.class);
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) Shadow.extract(drawer)).getFakeSurfaceHolder()
				.getCallbacks()) {
			callback.surfaceCreated(drawer.getHolder());
		}
		SeekBar progress = player.get().findViewById(R.id.pb_seek_bar);
		waitFor(() -> progress.getProgress() > 0);
		return player;
	}

	private ShareActivity openShare(ActivityController<PlayerActivity> player) {
		player.get().findViewById(R.id.controller_btn_share).performClick();
		Intent intent = shadowOf(player.get()).getNextStartedActivity();
		player.pause().stop();
		return start(ShareActivity.class, intent);
	}

	/** Facebook's sign-in page, whose stand-in hands the page's redirect (with the token) to its WebViewClient. */
	private void signInToFacebook(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		FaceBookLoginActivity login = start(FaceBookLoginActivity.class, intent);
		HttpURLConnection dialog = (HttpURLConnection) new URL(intent.getStringExtra("URL")).openConnection();
		dialog.setInstanceFollowRedirects(false);
		WebView page = login.findViewById(R.id.webauth);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, dialog.getHeaderField("Location"));
		shadowOf(from).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	/** ShareActivity's start of the upload brings the home screen back to the top. */
	private void backHome(ShareActivity share) {
		Intent home = shadowOf(share).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		for (ActivityController<?> controller : started) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		main.newIntent(home).restart().resume();
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		return controller.get();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
