/*
 * Runs under Robolectric with native graphics, so drawing the decor view into a Bitmap produces
 * real pixels. The activity class is not named in code; it is resolved at run time from the launch
 * intent's component and built with that same intent. Output is printed as lines prefixed TITLE,
 * ROW and SCREEN.
 */
package com.mivorio.dev230101.app214417;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: plays the Android host, starting the activity that the package manager's
 * launch intent names, printing what the screen shows and saving a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the next statement would then throw a NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Host.bindScreenServices();
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        System.out.println("TITLE " + activity.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("ROW " + ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());
        }
        View root = activity.getWindow().getDecorView();
        // The decor view has a size only after setup's layout pass; if its width or height were 0,
        // createBitmap would throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path is resolved against the working directory, and the target directory
        // must already exist or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN target/screen.png");
    }
}
