package sg.elrerio.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sg.elrerio.mobile.general.SplashScreen;

/**
 * Starts the app as the phone does (README: the start command): the launcher activity, then each activity the app
 * starts, printing what each screen shows and writing a screenshot under target/screens/. With -Dfacebook.token it
 * presses Log In. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		Phone.at(1.2834, 103.8607);
		Activity activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
		for (int screen = 1; activity != null; screen++) {
			show(activity, screen);
			View login = activity.findViewById(R.id.login_button);
			if (login != null && System.getProperty("facebook.token") != null) {
				login.performClick();
			}
			try {
				activity = Phone.follow(Long.getLong("start.wait", 5000));
			} catch (AssertionError noMoreStarts) {
				activity = null;
			}
		}
	}

	private static void show(Activity activity, int screen) throws Exception {
		Phone.until("a drawn screen", 3000, () -> true);
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 360, 640);
		Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Screen " + screen + ": " + activity.getClass().getSimpleName() + " (" + file + ")");
		System.out.print(Phone.text(root));
	}
}
