package com.dorridor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import contactsprovider.ContactsStandInProvider;
import hospitalserver.HospitalServer;

/**
 * The start: runs the app in its host (Robolectric stands in for the phone) beside the hospital
 * server replacement on 127.0.0.1. It launches the manifest's launcher activity, lets each screen
 * route on, prints the screen reached and saves a screenshot of it to target/start-screen.png.
 * Run with: mvn -q test -Dtest=Start [-Dport=8443]
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		HospitalServer server = HospitalServer.start(Integer.getInteger("port", 8443),
				Paths.get("stubs/hospitalserver/data.json"));
		try {
			System.out.println("Hospital server replacement on https://127.0.0.1:" + server.port());
			Activity screen = run(host());
			System.out.println("Screen reached: " + screen.getClass().getName());
			View root = screen.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/start-screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	static Location fix;

	/** The device's part: its id, storage under /storage, location on with a fix, the contacts; gives the launch intent. */
	static Intent host() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c0d51b7e684");
		Path storage = Paths.get("target/host/storage/emulated/0").toAbsolutePath();
		storage.toFile().mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(0.12);
		fix.setTime(System.currentTimeMillis());
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).setLastKnownLocation(provider, fix);
		}
		Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	/** Starts the intent's activity and follows the screens it opens until one stays; the GPS reports each second. */
	static Activity run(Intent intent) throws Exception {
		Activity screen = null;
		while (intent != null) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			screen = Robolectric.buildActivity(type, intent).setup().get();
			for (int i = 0; i < 20 && (intent = shadowOf(screen).getNextStartedActivity()) == null; i++) {
				shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
		}
		return screen;
	}
}
