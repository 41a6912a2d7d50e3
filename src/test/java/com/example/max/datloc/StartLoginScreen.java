/*
 * Opens the login screen, waits until its form is shown, and draws the window's decor view into an
 * ARGB bitmap of the view's own laid-out size.
 */
package com.example.max.datloc;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the server stand-in and the launcher screen under Robolectric (the host),
 * drawn to target/login-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLoginScreen {
    @Test
    public void start() throws Exception {
        Host.start();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.waitFor(() -> activity.findViewById(R.id.login_form).isShown());
        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the width or height is zero, so the wait for the form also
        // ensures the view has been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist.
        // PNG is lossless and ignores the quality of 100.
        try (OutputStream out = new FileOutputStream("target/login-screen.png")) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
