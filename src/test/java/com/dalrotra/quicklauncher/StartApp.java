/*
 * Prints what a first start shows. It installs three apps, launches the activity, keeps the setup
 * dialog and runs a sync. It then writes the heading, message, grid titles and dialog state to
 * standard output and draws the whole window into a PNG file. The dialog is fetched before the
 * sync so its state after the sync can be reported.
 */
package com.dalrotra.quicklauncher;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as a phone would, on a device with a few apps installed, and shows what the
 * screen holds: run with mvn -q test -Dtest=StartApp (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static String shown(View view) {
        // Any view that is not VISIBLE, whether gone or invisible, prints as hidden; the view must
        // be a TextView.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "(hidden)";
    }

    @Test
    public void start() throws IOException {
        Host.install("com.example.calculator", "Calculator", true);
        Host.install("com.example.camera", "Camera", true);
        Host.install("com.example.clock", "Clock", true);

        MainActivity activity = Host.launch();
        Dialog setup = ShadowDialog.getLatestDialog();
        Host.sync();

        System.out.println("Heading:      " + shown(activity.findViewById(R.id.displayAppType)));
        System.out.println("Message:      " + shown(activity.findViewById(R.id.noApps)));
        System.out.println("Grid:         " + Host.gridTitles(activity));
        // setup is null when the launch opened no dialog.
        System.out.println("Setup dialog: " + (setup != null && setup.isShowing() ? "showing" : "closed"));

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // In native graphics mode, drawing the decor view renders the real window into the bitmap.
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and its folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/quick-launcher.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture:      target/quick-launcher.png");
    }
}
