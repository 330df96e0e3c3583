package ws.evvirex.loyalty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import ws.evvirex.loyalty.activity.SplashActivity;

/**
 * The start (not part of the test run): the stub server and the launcher under Robolectric, the host
 * here. Prints what the first screen shows and saves it as target/start.png.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		SplashActivity main = launch();
		idle(3000);
		View root = main.getWindow().getDecorView();
		System.out.println("== " + main.getClass().getName() + "\n" + texts(root));
		Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File png = new File(System.getProperty("buildDir", "target"), "start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== saved " + png.getAbsolutePath());
	}
}
