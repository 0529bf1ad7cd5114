/*
 * Runs as a JUnit test under Robolectric with native graphics, so drawing the window into a Bitmap
 * gives real pixels. For every activity found it builds the activity through setup(), lets time
 * pass, reads the action bar title, the visible rows of the recycler list and the control texts,
 * then lays out the whole window at 540 by 960 and saves it. Its only assertion is that at least
 * one LAUNCHER activity exists; everything else is printed output.
 */
package com.EvroFen.Femea.de.Curio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: resolves the manifest's LAUNCHER activities, starts each as the launcher would,
 * prints what the screen shows and writes a PNG of it to target/screens/. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void startEveryLauncherActivity() throws Exception {
        Host host = new Host();
        // setPackage limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(main, 0);
        assertFalse("no LAUNCHER activity in the manifest", launchers.isEmpty());
        // A relative path, so the folder is made under the directory the test runs in.
        File dir = new File("target/screens");
        dir.mkdirs();
        for (ResolveInfo info : launchers) {
            Intent intent = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            // Loads the class named in the manifest so each activity found can be built, whatever
            // its type.
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume until it is visible.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            host.settle();
            // A second passes before anything is read, so work the screen starts with a delay can
            // show on it.
            host.advance(1000);
            System.out.println("== " + info.activityInfo.name);
            // The cast expects every launcher activity to be an AppCompatActivity with a support
            // action bar.
            System.out.println("title:    " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Rows exist as children only after the list is measured and laid out, and at 1080 by
            // 1920 only the rows that fit are printed.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("row " + i + ":    " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
            }
            // A missing view prints as an empty string, so a screen without these controls still
            // prints a line.
            System.out.println("controls: " + text(activity.getWindow().getDecorView(), R.id.track_title) + "  "
                    + text(activity.getWindow().getDecorView(), R.id.time_current) + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
            View root = activity.getWindow().getDecorView();
            // The picture uses its own, smaller size, so the whole window is measured and laid out
            // again.
            root.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 540, 960);
            Bitmap bitmap = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, cls.getSimpleName() + ".png");
            // try-with-resources closes the file even when compressing fails.
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture:  " + png);
        }
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view == null ? "" : String.valueOf(view.getText());
    }
}
