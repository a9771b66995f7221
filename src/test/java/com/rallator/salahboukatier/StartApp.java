package com.rallator.salahboukatier;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its Android host: launches the main activity, plays the
 * system's part for the services it starts and binds, then prints the track list on the screen
 * and saves the window as target/app-screen.png. Run it with mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        SystemHost host = new SystemHost();
        host.bindable(AudioCacheService.class);
        Audioplayer_1615057304_906e24d3f5 activity = Robolectric.buildActivity(Audioplayer_1615057304_906e24d3f5.class).setup().get();
        RecyclerView trackList = activity.findViewById(R.id.track_list);
        host.runUntil("the track list", () -> trackList.getChildCount() > 0);

        System.out.println("The screen shows " + trackList.getChildCount() + " tracks:");
        for (int i = 0; i < trackList.getChildCount(); i++) {
            System.out.println("  " + ((TextView) trackList.getChildAt(i)).getText());
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/app-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The window is saved as target/app-screen.png");
    }
}
