/*
 * Runs as a single Robolectric test: the device set-up, activity start and screen report happen in
 * one test method, and the Device is cleaned up in finally, so archives and singletons are cleared
 * even when starting or showing fails.
 */
package com.huawei.optimizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.optimizer.engine.demo.trash.SystemUninstallActivity;
import com.huawei.systemUninstall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: `mvn -q test -Dtest=StartApp [-Dapps=pkg,pkg]` (`-Dapps=` for none). It plays the
 * device (an archive in /data/cust/delapp and an installed package with a launcher activity for
 * each app), then starts the app's own application and its screen, prints what the screen shows
 * and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Device device = new Device();
        try {
            // The default lists two packages; "-Dapps=" gives an empty string, which split turns
            // into one empty entry that the isEmpty check skips.
            for (String pkg : System.getProperty("apps", "com.example.notes,com.example.weather").split(",")) {
                if (pkg.isEmpty()) {
                    continue;
                }
                // The label is the last segment of the package name with its first letter
                // upper-cased: com.example.notes gives "notes" and then "Notes". A name without a
                // dot uses the whole name.
                String name = pkg.substring(pkg.lastIndexOf('.') + 1);
                File apk = device.archive("/data/cust/delapp", pkg);
                Device.install(pkg, Character.toUpperCase(name.charAt(0)) + name.substring(1), apk.getPath(),
                        "1.0", 0, true);
            }
            Activity activity = Robolectric.buildActivity(SystemUninstallActivity.class).setup().get();
            // Idles once more after setup so work the activity posted to the main looper has run
            // before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();
            show(activity);
        } finally {
            device.cleanUp();
        }
    }

    private static void show(Activity activity) throws Exception {
        System.out.println("Title: " + activity.getActionBar().getTitle());
        ListView list = (ListView) activity.findViewById(R.id.apk_mgr_file_list);
        // getView with a null convertView builds a fresh row each time, so every printed row
        // reflects the adapter's current data.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("Row: " + ((TextView) row.findViewById(R.id.apk_app_name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.apk_file_version)).getText());
        }
        // The menu item is printed with "(hidden)" when the activity has hidden it, as it does
        // when there is nothing to list.
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.cache_clean_menu_item);
        System.out.println("Menu: " + item.getTitle() + (item.isVisible() ? "" : " (hidden)"));
        TextView empty = (TextView) activity.findViewById(R.id.empty_view);
        if (empty.getVisibility() == View.VISIBLE) {
            System.out.println("Empty: " + empty.getText());
        }
        View screen = activity.getWindow().getDecorView();
        // Uses the decor view's current laid-out size; drawing into an ARGB_8888 bitmap gives real
        // pixels because the class runs in NATIVE graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Written under basedir's target folder; PNG is lossless, so the quality argument 100 has
        // no effect.
        File png = new File(System.getProperty("basedir", ".."), "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
    }
}
