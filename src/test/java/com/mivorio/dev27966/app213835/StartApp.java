/*
 * Runs the launcher's home screen through the full activity lifecycle, prints every visible
 * TextView's text depth-first, and saves the drawn window as a PNG in target.
 */
package com.mivorio.dev27966.app213835;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command: opens the launcher's home screen under Robolectric as a device
 * would, prints the texts it shows and saves a screenshot to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        View root = home.getWindow().getDecorView();
        printTexts(root);
        // The decor view has its size after setup's layout, so the bitmap matches the window.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The target folder must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
    }

    private static void printTexts(View view) {
        // The TextView check comes first because buttons are TextViews; isShown also fails when an
        // ancestor is hidden, so hidden subtrees print nothing.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
