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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ADATAVideoPlayerActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileManagerOpensMp4InTheVideoPlayer() throws Exception {
		File phone = tmp.newFolder("phone");
		File clip = new File(phone, "clip.mp4");
		Files.write(clip.toPath(), new byte[1024]);
		Host.giveStorage(phone, null);
		Host.launch().findViewById(R.id.catalog_file_manager).performClick();
		View files = Host.next().getWindow().getDecorView();
		ListView list = null;
		for (int i = 0; i < 100 && (list = list(files)) == null; i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		list.performItemClick(null, 0, 0); // clip.mp4

		// the system offers the apps whose manifest filters take the ACTION_VIEW; the user picks the video player
		Application app = RuntimeEnvironment.getApplication();
		Intent view = shadowOf(app).getNextStartedActivity();
		ActivityInfo chosen = null;
		for (ResolveInfo r : app.getPackageManager().queryIntentActivities(view, 0))
			if (r.activityInfo.name.equals(ADATAVideoPlayerActivity.class.getName()))
				chosen = r.activityInfo;
		VideoView video = (VideoView) Host.start(new Intent(view).setClassName(chosen.packageName, chosen.name))
				.findViewById(R.id.adata_video_player_view_video);
		ShadowVideoView shadow = shadowOf(video);
		assertEquals(clip.getAbsolutePath(), Uri.parse(shadow.getVideoPath()).getPath());
		assertNotEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
	}

	private static ListView list(View v) {
		if (v instanceof ListView && v.isShown() && ((ListView) v).getCount() > 0)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (list(((ViewGroup) v).getChildAt(i)) != null)
				return list(((ViewGroup) v).getChildAt(i));
		return null;
	}
}
