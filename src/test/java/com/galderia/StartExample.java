package com.galderia;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the host's part and no more. It starts the stand-in server, launches the screen named by
 * -Dscreen (Audio586158 when none is named) and saves a picture of it as target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample
{
  @Test
  public void start() throws Exception
  {
    TestServer.start();
    String screen = System.getProperty("screen", "Audio586158");
    Services services = new Services();
    services.host(AudioService.class, "com.galderia.audio.action.START");
    services.host(AudioCacheService.class, (String) null);
    Activity activity = Robolectric.buildActivity(Class.forName("com.galderia." + screen).asSubclass(Activity.class))
        .setup().get();
    services.runAll();
    shadowOf(Looper.getMainLooper()).idle();
    View root = activity.getWindow().getDecorView().getRootView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new android.graphics.Canvas(bitmap));
    File picture = new File("target/" + screen + ".png");
    try (FileOutputStream out = new FileOutputStream(picture))
    {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    assertNotNull(activity.findViewById(R.id.recycler));
  }
}
