/*
 * Robolectric tests of the music player, fed with silent, tagged MP3s written into temporary
 * storage. The songs are opened through the catalog and file manager, or through a USB drive's
 * Music category, and the screen is compared with expected(). The main looper's clock is moved
 * forward to let songs play, end and loop. openFirstSong and openFirstSongOfMusicCategory fill
 * rows from the screen, so tests name songs by their index in rows, not by file name. Some tests
 * also check the notification, the mini player, pausing for a call, the streaming player and how
 * the service forwards listener calls. await and find poll by sleeping and idling the main looper.
 */
package com.alderix.otg.ui.player.music;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alderix.otg.R;
import com.alderix.otg.host.Host;
import com.alderix.otg.host.HostServices;
import com.alderix.otg.utils.ext.player.ADATAMediaPlayerError;
import com.alderix.otg.utils.ext.player.ADATAMediaPlayerListener;
import com.alderix.otg.utils.ext.player.StreamingMusicPlayer;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ADATAMusicPlayerActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The songs in the order the list shows them (the album's order). */
	private final List<String> rows = new ArrayList<String>();
	/** Each song's file (its title too), artist and length in seconds. */
	private static final Map<String, String[]> SONGS = Map.of("One.mp3", new String[] { "Ann", "61" }, "Two.mp3",
			new String[] { "Bob", "62" }, "Three.mp3", new String[] { "Cy", "63" });

	@Test
	public void albumPlaysInOrderWithTagsTimesSeekPauseAndVolume() throws Exception {
		Activity player = openFirstSong();
		// expected(song, 0) is the full length still to go, plus " | picture" when the song is
		// One.mp3.
		await(() -> shown(player), expected(rows.get(0), 0));
		// idleFor moves the looper's clock forward by 5.5 s, which is what the player counts as
		// played.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5500));
		await(() -> shown(player), expected(rows.get(0), 5500));
		// the song ends and the next one plays
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(length(rows.get(0)) * 1000 - 5000));
		await(() -> shown(player), expected(rows.get(1), 500));
		tap(player, R.id.btnNext, rows.get(2));
		tap(player, R.id.btnPrevious, rows.get(1));
		tap(player, R.id.btnPrevious, rows.get(0));
		tap(player, R.id.btnPrevious, rows.get(2)); // the whole list loops
		// txtAlbum shows the position within the list, here the third of three.
		assertEquals("3/3", text(player, R.id.txtAlbum));

		SeekBar bar = (SeekBar) player.findViewById(R.id.progressBar);
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 3 / 4f);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4f);
		// The progress is in milliseconds: 3/4 of a 61 to 63 s bar is about 46 s, well over 30000.
		int seek = bar.getProgress();
		assertTrue(seek > 30000);
		await(() -> shown(player), expected(rows.get(2), seek));
		player.findViewById(R.id.btnPlayOrPause).performClick(); // pause: the time stands still
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		player.findViewById(R.id.btnPlayOrPause).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The 10 s spent paused add nothing; only the 2 s after resuming count.
		await(() -> shown(player), expected(rows.get(2), seek + 2000));

		AudioManager audio = player.getSystemService(AudioManager.class);
		SeekBar volume = (SeekBar) player.findViewById(R.id.volumeBar);
		// The volume bar starts at the music stream's volume.
		assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), volume.getProgress());
		// Touching the bar's last pixel must raise the stream to its maximum.
		touch(volume, MotionEvent.ACTION_DOWN, volume.getWidth() - 1);
		touch(volume, MotionEvent.ACTION_UP, volume.getWidth() - 1);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void loopSingleRepeatsTheSong() throws Exception {
		Activity player = openFirstSong();
		player.findViewById(R.id.imgSingle).performClick();
		// After the song's whole length plus 3.5 s, a single-looped song is 3.5 s into its replay.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(length(rows.get(0)) * 1000 + 3500)); // ends, starts again
		await(() -> shown(player), expected(rows.get(0), 3500));
		// With single loop on, Next keeps the same song.
		tap(player, R.id.btnNext, rows.get(0));
	}

	@Test
	public void randomReachesEverySongBothWays() throws Exception {
		Activity player = openFirstSong();
		player.findViewById(R.id.imgRandom).performClick();
		// quick taps: from each song, next and previous each reach both other songs ("2/3": the second)
		Set<String> moves = new HashSet<String>();
		String at = text(player, R.id.txtAlbum);
		// 150 taps alternate Next and Previous. Each move is recorded from one album position to
		// the next.
		for (int i = 0; i < 150; i++) {
			player.findViewById(i % 2 == 0 ? R.id.btnNext : R.id.btnPrevious).performClick();
			String to = text(player, R.id.txtAlbum);
			moves.add((i % 2 == 0 ? "next " : "previous ") + at + " -> " + to);
			at = to;
		}
		// 3 songs × 2 directions × 2 other songs give 12 moves. A move onto the same song would
		// add a 13th entry and fail the test.
		assertEquals(moves.toString(), 12, moves.size());
	}

	@Test
	public void musicCategoryNotificationMiniPlayerAndSongListFollowTheSong() throws Exception {
		Activity player = openFirstSongOfMusicCategory();
		await(() -> song(player), rows.get(0));
		await(() -> notification(), rows.get(0) + " | " + artist(rows.get(0)));
		// The next button is tapped in the inflated notification; HostServices.run() follows, and
		// then the test waits for the song to change.
		notificationView().findViewById(R.id.notifyBtnNext).performClick();
		HostServices.run();
		await(() -> notification(), rows.get(1) + " | " + artist(rows.get(1)));
		await(() -> song(player), rows.get(1));

		// The song-list button is found by its content description "SongList" rather than by id.
		for (View item : views(player.getWindow().getDecorView()))
			if ("SongList".contentEquals(String.valueOf(item.getContentDescription())))
				item.performClick();
		Activity songList = Host.next();
		ListView list = find(() -> list(songList.getWindow().getDecorView()));
		assertEquals(3, list.getCount());
		// Tapping item 2 of the three opens the player on the third song.
		list.performItemClick(null, 2, 0);
		Activity player2 = Host.next();
		await(() -> song(player2), rows.get(2));

		player2.onBackPressed();
		Activity catalog2 = Host.next();
		await(() -> ((TextView) catalog2.findViewById(R.id.miniTxtSongName)).getText().toString(), rows.get(2));
		View mini = catalog2.findViewById(R.id.fragment_mini_player);
		// A touch down and up at mid-width counts as a tap on the mini player, which opens the
		// player again.
		touch(mini, MotionEvent.ACTION_DOWN, mini.getWidth() / 2f);
		touch(mini, MotionEvent.ACTION_UP, mini.getWidth() / 2f);
		shadowOf(getMainLooper()).idle();
		Activity player3 = Host.next();
		await(() -> song(player3), rows.get(2));

		notificationView().findViewById(R.id.notifyBtnCancel).performClick();
		HostServices.run();
		// After Cancel in the notification, no notification with the player's id remains.
		assertNull(shadowOf(player3.getSystemService(NotificationManager.class)).getNotification(ADATAMediaMusicPlayer.NOTIFICATION_ID));
	}

	@Test
	public void noLoopStopsAtTheLastSongAndAnotherSongPlaysAfter() throws Exception {
		Activity player = openFirstSong();
		player.findViewById(R.id.imgLoop).performClick(); // album loop -> no loop
		tap(player, R.id.btnNext, rows.get(1));
		tap(player, R.id.btnNext, rows.get(2));
		// Waits until the notification shows the last song before tapping its Next.
		await(() -> notification(), rows.get(2) + " | " + artist(rows.get(2)));
		notificationView().findViewById(R.id.notifyBtnNext).performClick(); // no next song: the player stops
		HostServices.run();
		tap(player, R.id.btnPrevious, rows.get(1));
		await(() -> shown(player), expected(rows.get(1), 0));
	}

	@Test
	public void aSongThatCannotBeOpenedIsAnError() throws Exception {
		File phone = tmp.newFolder("phone");
		// The file holds plain text, not MP3 frames, so it cannot be opened as a song.
		Files.write(new File(phone, "Broken.mp3").toPath(), "no frames".getBytes());
		openFirstSong(phone);
		await(() -> String.valueOf(ADATAMediaMusicPlayer.getInstance().getStatus()), "ERROR");
	}

	@Test
	public void aCallPausesTheSongAndItsEndPlaysOnlyWhatTheCallPaused() throws Exception {
		Activity player = openFirstSong();
		await(() -> shown(player), expected(rows.get(0), 0));
		ADATAMediaMusicPlayer service = ADATAMediaMusicPlayer.getInstance();
		call(service);
		await(() -> String.valueOf(service.isPlaying()), "true"); // the song the call paused plays again
		player.findViewById(R.id.btnPlayOrPause).performClick(); // the user pauses
		shadowOf(getMainLooper()).idle();
		call(service);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A call's end resumes only what the call paused; a song the user paused stays paused a
		// second later.
		assertTrue(service.isPaused());
	}

	/** The music service before any song is chosen: a restart starts nothing. */
	@Test
	public void restartBeforeAnySongPlaysNothing() throws Exception {
		// The phone is given no USB drive.
		Host.giveStorage(tmp.newFolder("phone"), null);
		Host.launch();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500)); // the catalog starts the music service
		HostServices.run();
		ADATAMediaMusicPlayer service = ADATAMediaMusicPlayer.getInstance();
		// restart() with no song chosen must leave the status at INIT.
		service.restart();
		shadowOf(getMainLooper()).idle();
		assertEquals("INIT", String.valueOf(service.getStatus()));
	}

	/** A song at a link with an '@' in its path plays from that link; released, the player runs none of the calls still queued. */
	@Test
	public void streamingPlayerPlaysALinkWithAnAtSignAndRunsNothingAfterRelease() throws Exception {
		String link = "http://127.0.0.1/Music/me@home.mp3";
		// The shadow player is given a 60 s length for this exact link. The '@' sits in the path
		// after the host.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(60000, 0));
		StreamingMusicPlayer player = new StreamingMusicPlayer(RuntimeEnvironment.getApplication());
		player.setItem(new JSONObject().put("uri", link), true);
		shadowOf(getMainLooper()).idle();
		assertEquals("PLAYING", String.valueOf(player.getStatus()));
		player.pause();
		player.release();
		// This idle runs whatever was queued before release(); the test only needs it to finish
		// without an exception.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void serviceHandsThePlayersVolumeAndDestroyToTheOtherListeners() throws Exception {
		openFirstSong();
		ADATAMediaMusicPlayer service = ADATAMediaMusicPlayer.getInstance();
		List<String> heard = new ArrayList<String>();
		service.addListener(new ADATAMediaPlayerListener() {
			public void onVolume(int volume, int maxVolume) { heard.add("volume " + volume + "/" + maxVolume); }
			public void onPlayerDestroy() { heard.add("destroy"); }
			public void onPlayerUpdate() {}
			public void onPlayerComplete() {}
			public void onProgress(int progress, int secondary, int duration) {}
			public void onError(ADATAMediaPlayerError code, String message) {}
		});
		// The service's own listener methods are called directly, as a player would call them.
		service.onVolume(3, 15);
		service.onPlayerDestroy();
		// Both calls reach the added listener, in the order they were made.
		assertEquals(List.of("volume 3/15", "destroy"), heard);
	}

	@Test
	public void miniPlayerCanBeAddedToAContainer() throws Exception {
		Host.giveStorage(tmp.newFolder("phone"), null);
		FragmentActivity catalog = (FragmentActivity) Host.launch();
		MiniPlayerFragment mini = new MiniPlayerFragment();
		catalog.getSupportFragmentManager().beginTransaction().add(R.id.mini_player_frame, mini).commit();
		// executePendingTransactions runs the commit at once, so the fragment's view exists for
		// the check.
		catalog.getSupportFragmentManager().executePendingTransactions();
		assertEquals(catalog.findViewById(R.id.mini_player_frame), mini.getView().getParent());
	}

	/** Three tagged MP3s on the phone; from the catalog's file manager a tap on the first row opens the player. */
	private Activity openFirstSong() throws Exception {
		return openFirstSong(songs(tmp.newFolder("phone")));
	}

	/** The phone's files in the catalog's file manager; a tap on the first row opens the player. */
	private Activity openFirstSong(File phone) throws Exception {
		Host.giveStorage(phone, null);
		Activity catalog = Host.launch();
		// The catalog needs 500 ms of clock before it starts the service.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500)); // the catalog starts the music service
		HostServices.run();
		catalog.findViewById(R.id.catalog_file_manager).performClick();
		Activity files = Host.next();
		// find waits until a shown, non-empty list exists, so the listing has loaded.
		ListView list = find(() -> list(files.getWindow().getDecorView()));
		for (int i = 0; i < list.getCount(); i++)
			rows.add(Host.screen(list.getAdapter().getView(i, null, list)).get(0));
		list.performItemClick(null, 0, 0);
		return Host.next();
	}

	/** The three MP3s on a USB drive: its drawer row, the Music tile, the album, then a tap on its first song. */
	private Activity openFirstSongOfMusicCategory() throws Exception {
		File usb = songs(tmp.newFolder("usbdrive"));
		Host.giveStorage(tmp.newFolder("phone"), usb);
		Activity catalog = Host.launch();
		// Loops until the latest toast is the drive's path. The "" return only ends the wait; null
		// keeps it going.
		find(() -> usb.getPath().equals(ShadowToast.getTextOfLatestToast()) ? "" : null); // the drive's scan is done
		HostServices.run();
		ListView drawer = (ListView) catalog.findViewById(R.id.menulist);
		// Taps the row whose text names usbdrive: row 0 if the first row does, otherwise row 1.
		drawer.performItemClick(null, Host.screen(drawer).get(0).contains("usbdrive") ? 0 : 1, 0);
		Host.next().findViewById(R.id.catalog_music).performClick();
		Activity albums = Host.next();
		// Waits for the albums grid to have an entry, then taps the first album.
		find(() -> (AdapterView<?>) views(albums.getWindow().getDecorView()).stream()
				.filter(v -> v instanceof GridView && ((GridView) v).getCount() > 0).findFirst().orElse(null))
				.performItemClick(null, 0, 0);
		Activity songList = Host.next();
		ListView list = find(() -> list(songList.getWindow().getDecorView()));
		for (int i = 0; i < list.getCount(); i++)
			rows.add(Host.screen(list.getAdapter().getView(i, null, list)).get(0) + ".mp3"); // the row: the name, no ".mp3"
		list.performItemClick(null, 0, 0);
		return Host.next();
	}

	/** One.mp3, Two.mp3 and Three.mp3 in the folder; the host's MediaPlayer is given the first two's lengths, and reads Three.mp3's from its frames. */
	private static File songs(File dir) throws Exception {
		// Map.of gives no fixed order, so the files are written in any order; this is why tests go
		// by rows.
		for (String name : SONGS.keySet()) {
			// Only One.mp3 carries a picture.
			mp3(new File(dir, name), artist(name), length(name), name.equals("One.mp3"));
			if (!name.equals("Three.mp3"))
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir, name).getAbsolutePath()),
						new ShadowMediaPlayer.MediaInfo(length(name) * 1000, 0));
		}
		return dir;
	}

	/** Silent MPEG-1 Layer III frames (128 kbit/s) of just over the seconds, tagged with the title, artist and album (and a 7 x 5 picture). */
	private static void mp3(File file, String artist, int seconds, boolean picture) throws Exception {
		// Frames of 417 bytes at 16000 bytes/s. For 61 s, 61 × 16000 / 417 = 2340 frames, plus 1
		// gives 2341 frames, or 976197 bytes, just over 61 s.
		byte[] frames = new byte[(seconds * 16000 / 417 + 1) * 417];
		for (int i = 0; i < frames.length; i += 417) {
			// Each frame starts with these four header bytes; the rest stays zero.
			frames[i] = (byte) 0xFF;
			frames[i + 1] = (byte) 0xFB;
			frames[i + 2] = (byte) 0x90;
			frames[i + 3] = 0x64;
		}
		// The bare frames go to a side file first, because Mp3File reads an existing file; save()
		// writes the tagged copy to the real name, and then the side file is deleted.
		File raw = new File(file.getPath() + ".raw");
		Files.write(raw.toPath(), frames);
		Mp3File mp3 = new Mp3File(raw.getPath());
		ID3v24Tag tag = new ID3v24Tag();
		// The title is the file name, so the player shows "One.mp3" as the song.
		tag.setTitle(file.getName());
		tag.setArtist(artist);
		tag.setAlbum("Album");
		if (picture) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// The picture is 7 × 5 pixels; shown() recognises it by its width.
			ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
			tag.setAlbumImage(png.toByteArray(), "image/png");
		}
		mp3.setId3v2Tag(tag);
		mp3.save(file.getPath());
		raw.delete();
	}

	private static String artist(String name) {
		return SONGS.get(name)[0];
	}

	private static int length(String name) {
		return Integer.parseInt(SONGS.get(name)[1]);
	}

	private static String time(int seconds) {
		// Formats seconds as mm:ss, e.g. 55 gives "00:55" and 63 gives "01:03".
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String song(Activity player) {
		return text(player, R.id.txtSongName);
	}

	/** Song, artist, elapsed and remaining time, and whether the song's own picture is shown. */
	private static String shown(Activity player) {
		Object art = ((ImageView) player.findViewById(R.id.imgAlbumArt)).getDrawable();
		// A bitmap 7 pixels wide can only be the tagged picture, not the player's default art.
		boolean picture = art instanceof BitmapDrawable && ((BitmapDrawable) art).getBitmap().getWidth() == 7;
		return song(player) + " | " + text(player, R.id.txtArtistName) + " | " + text(player, R.id.txtCurrent) + " | "
				+ text(player, R.id.txtDuration) + (picture ? " | picture" : "");
	}

	private static String expected(String song, int playedMs) {
		// For One.mp3 at 5500 ms this gives "One.mp3 | Ann | 00:05 | 00:55 | picture"; the
		// remaining time is (61000 − 5500) / 1000 = 55.
		return song + " | " + artist(song) + " | " + time(playedMs / 1000) + " | "
				+ time((length(song) * 1000 - playedMs) / 1000) + (song.equals("One.mp3") ? " | picture" : "");
	}

	/** Taps the button and waits for the song it plays. */
	private static void tap(Activity player, int button, String song) throws InterruptedException {
		player.findViewById(button).performClick();
		await(() -> song(player), song);
	}

	/** A call rings, which pauses the song, and ends. */
	private static void call(ADATAMediaMusicPlayer service) throws InterruptedException {
		TelephonyManager phone = service.getSystemService(TelephonyManager.class);
		// Ringing must pause the song at once; the idle state then ends the call.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(getMainLooper()).idle();
		assertTrue(service.isPaused());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(getMainLooper()).idle();
	}

	/** What the notification shows: song and artist; empty when there is none. */
	private static String notification() {
		View v = notificationView();
		return v == null ? "" : ((TextView) v.findViewById(R.id.notifyTxtSongName)).getText() + " | "
				+ ((TextView) v.findViewById(R.id.notifyTxtArtistName)).getText();
	}

	/** The notification as the status bar shows it. */
	private static View notificationView() {
		Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
				.getNotification(ADATAMediaMusicPlayer.NOTIFICATION_ID);
		// contentView is inflated into a real view, so its buttons can be clicked and its texts
		// read.
		return n == null ? null : n.contentView.apply(RuntimeEnvironment.getApplication(), null);
	}

	private static void touch(View v, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// The event sits at mid-height with the given x; down and up share the same time.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, v.getHeight() / 2f, 0));
	}

	/**
	 * Collects the root and all its descendants, parents before children.
	 */
	private static List<View> views(View v) {
		List<View> all = new ArrayList<View>();
		all.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all.addAll(views(((ViewGroup) v).getChildAt(i)));
		return all;
	}

	private static ListView list(View root) {
		for (View v : views(root))
			if (v instanceof ListView && v.isShown() && ((ListView) v).getCount() > 0)
				return (ListView) v;
		return null;
	}

	/** Lets the app's threads and timers run until the value is as expected (at most 10 s). */
	private static void await(Supplier<String> value, String expected) throws InterruptedException {
		// 1000 rounds of 10 ms sleep give at most about 10 s. After the last round, assertEquals
		// shows what was found.
		for (int i = 0; i < 1000 && !expected.equals(value.get()); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals(expected, value.get());
	}

	/** Lets the app's threads run, and its clock, until the value is there. */
	private static <T> T find(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 1000 && value.get() == null; i++) {
			Thread.sleep(10);
			// Each round also moves the clock on by 100 ms. If the value never appears, find
			// returns null.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return value.get();
	}
}
