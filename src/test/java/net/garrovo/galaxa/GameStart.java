package net.garrovo.galaxa;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the game as Android would: Robolectric is the host, and this class does only the host's
 * part that Robolectric leaves out, the device's accelerometer and the GL thread's surface and
 * frames. It prints what the screen shows and asserts nothing; run it with -Dtest=GameStart.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

	@Test
	public void start() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		GLSurfaceView.Renderer renderer = ((SurfaceView) activity.findViewById(R.id.surfaceview)).renderer;
		renderer.onSurfaceChanged(null, 480, 800);
		for (int frame = 0; frame < 10; frame++) {
			Thread.sleep(16);
			renderer.onDrawFrame(null);
		}

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Dialog: " + shadowOf(dialog).getTitle());
		System.out.println(((TextView) dialog.findViewById(android.R.id.message)).getText());
		System.out.println("[" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
	}
}
