/*
 * Robolectric tests of the video player activity and its player. They cover opening an MP4 from
 * the file manager, with the ACTION_VIEW intent matched against the manifest's filters, and view
 * requests from other apps carrying content, rtsp or null links. They also cover playback across
 * pause, resume and recreation, a seek that round-trips through a listener, and
 * StreamingVideoPlayer loading without playing. Playback state is read from Robolectric's
 * ShadowVideoView, since no real decoder runs.
 */
package com.alderix.otg.ui.player.video;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;

import com.alderix.otg.R;
import com.alderix.otg.host.Host;
import com.alderix.otg.utils.ext.player.ADATAMediaPlayerError;
import com.alderix.otg.utils.ext.player.ADATAMediaPlayerListener;
import com.alderix.otg.utils.ext.player.StreamingVideoPlayer;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ADATAVideoPlayerActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Each test runs the app afresh: no video player is left over from another test's screen. */
	@Before
	public void freshVideoPlayer() {
		// The field is cleared by its name through reflection, so renaming it breaks every test
		// here at setup.
		ReflectionHelpers.setStaticField(ADATAMediaVideoPlayer.class, "mInstance", null);
	}

	@Test
	public void fileManagerOpensMp4InTheVideoPlayer() throws Exception {
		File phone = tmp.newFolder("phone");
		File clip = new File(phone, "clip.mp4");
		// 1024 zero bytes are enough: the shadow view never decodes the file.
		Files.write(clip.toPath(), new byte[1024]);
		Host.giveStorage(phone, null);
		Host.launch().findViewById(R.id.catalog_file_manager).performClick();
		View files = Host.next().getWindow().getDecorView();
		ListView list = null;
		// This list helper accepts only a shown, non-empty list, so the loop polls up to 100 times
		// until the listing loads.
		for (int i = 0; i < 100 && (list = list(files)) == null; i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		list.performItemClick(null, 0, 0); // clip.mp4

		// the system offers the apps whose manifest filters take the ACTION_VIEW; the user picks the video player
		Application app = RuntimeEnvironment.getApplication();
		// The file manager's request to view the clip, captured by the shadow application instead
		// of being launched.
		Intent view = shadowOf(app).getNextStartedActivity();
		ActivityInfo chosen = null;
		// If no manifest filter matches, chosen stays null and the start below throws.
		for (ResolveInfo r : app.getPackageManager().queryIntentActivities(view, 0))
			if (r.activityInfo.name.equals(ADATAVideoPlayerActivity.class.getName()))
				chosen = r.activityInfo;
		VideoView video = (VideoView) Host.start(new Intent(view).setClassName(chosen.packageName, chosen.name))
				.findViewById(R.id.adata_video_player_view_video);
		ShadowVideoView shadow = shadowOf(video);
		assertEquals(clip.getAbsolutePath(), Uri.parse(shadow.getVideoPath()).getPath());
		// The view must have been told to play or load the clip, not left stopped.
		assertNotEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
	}

	@Test
	public void otherAppsViewRequestsPlayAContentLinkAndOpenOthersWithNothingToPlay() throws Exception {
		ActivityController<ADATAVideoPlayerActivity> shared = open(Uri.parse("content://com.example.files/videos/clip.mp4"));
		// A content link must reach the view unchanged.
		assertEquals("content://com.example.files/videos/clip.mp4", shadowOf(video(shared)).getVideoPath());
		close(shared);
		for (Uri link : new Uri[] { Uri.parse("rtsp://example.com/clip.mp4"), null }) {
			ActivityController<ADATAVideoPlayerActivity> odd = open(link);
			ADATAMediaVideoPlayer.getInstance().restart(); // nothing to play, nothing to restart
			shadowOf(getMainLooper()).idle();
			// A null path shows the view was never given anything to play.
			assertNull(shadowOf(video(odd)).getVideoPath());
			close(odd);
		}
	}

	@Test
	public void videoPlaysOnAfterThePlayerIsPausedAndResumedAndThePhoneTurned() throws Exception {
		ActivityController<ADATAVideoPlayerActivity> player = open(Uri.fromFile(new File(tmp.getRoot(), "clip.mp4")));
		// Pause then resume as the lifecycle does; playback must be running again once the looper
		// has idled.
		player.pause().resume();
		shadowOf(getMainLooper()).idle();
		assertTrue(video(player).isPlaying());
		player.recreate(); // the phone turned while the video plays
		shadowOf(getMainLooper()).idle();
		assertTrue(video(player).isPlaying());
		close(player);
	}

	/** A listener hands the time the player reports back to seekTo: the video stays where it is. */
	@Test
	public void aListenerSeeksBackToTheTimeTheVideoReports() throws Exception {
		ActivityController<ADATAVideoPlayerActivity> player = open(Uri.fromFile(new File(tmp.getRoot(), "clip.mp4")));
		ADATAMediaVideoPlayer videoPlayer = ADATAMediaVideoPlayer.getInstance();
		int[] reported = { -1 };
		videoPlayer.addListener(new ADATAMediaPlayerListener() {
			// Only onProgress matters; the callback saves the position it is given.
			public void onProgress(int progress, int secondary, int duration) { reported[0] = progress; }
			public void onPlayerUpdate() {}
			public void onPlayerDestroy() {}
			public void onPlayerComplete() {}
			public void onError(ADATAMediaPlayerError code, String message) {}
			public void onVolume(int volume, int maxVolume) {}
		});
		videoPlayer.seekTo(125400);
		shadowOf(getMainLooper()).idle();
		// The test relies on this call reporting through onProgress right away; if it does not,
		// reported stays -1 and the final seek goes there.
		videoPlayer.getProgress();
		videoPlayer.seekTo(reported[0]);
		shadowOf(getMainLooper()).idle();
		// The round trip must land on 125400 ms, the position first sought.
		assertEquals(125400, video(player).getCurrentPosition());
		close(player);
	}

	@Test
	public void streamingPlayerLoadsWithoutPlayingAndStops() throws Exception {
		VideoView view = new VideoView(RuntimeEnvironment.getApplication());
		StreamingVideoPlayer player = new StreamingVideoPlayer(view);
		JSONObject clip = new JSONObject().put("uri", new File(tmp.getRoot(), "clip.mp4").getPath());
		// Loads the item with false, which must not start playback.
		player.setItem(clip, false);
		shadowOf(getMainLooper()).idle();
		assertEquals(clip, player.getItem());
		assertFalse(view.isPlaying());
		player.setItem(clip, true);
		shadowOf(getMainLooper()).idle();
		// The shadow never prepares on its own, so the test fires onPrepared by hand to let
		// playback start.
		shadowOf(view).getOnPreparedListener().onPrepared(null);
		assertTrue(player.isPlaying());
		player.stop();
		shadowOf(getMainLooper()).idle();
		assertFalse(player.isPlaying());
	}

	/** Another app's view request for an MP4 at the link, sent to the video player. */
	private static ActivityController<ADATAVideoPlayerActivity> open(Uri link) {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(link, "video/mp4")
				.setClass(RuntimeEnvironment.getApplication(), ADATAVideoPlayerActivity.class);
		// setup() runs the activity through create, start and resume before the looper is idled.
		ActivityController<ADATAVideoPlayerActivity> player = Robolectric.buildActivity(ADATAVideoPlayerActivity.class, view).setup();
		shadowOf(getMainLooper()).idle();
		return player;
	}

	/** The user leaves the player: it pauses, and then stops and goes. */
	private static void close(ActivityController<ADATAVideoPlayerActivity> player) {
		// Idling between pause and stop lets pause-time work finish first.
		player.pause();
		shadowOf(getMainLooper()).idle();
		player.stop().destroy();
	}

	private static VideoView video(ActivityController<ADATAVideoPlayerActivity> player) {
		return (VideoView) player.get().findViewById(R.id.adata_video_player_view_video);
	}

	private static ListView list(View v) {
		// Requires a shown, non-empty list, so a list that has not loaded yet is skipped.
		if (v instanceof ListView && v.isShown() && ((ListView) v).getCount() > 0)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (list(((ViewGroup) v).getChildAt(i)) != null)
				return list(((ViewGroup) v).getChildAt(i));
		return null;
	}
}
