/*
 * The start command (not part of the test run):
 *   mvn -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 * Launches MainActivity in Robolectric with the phone stand-in (two SIMs, serving and neighbour
 * cells, signal, a GNSS fix) and the local stand-in servers (licence, update site, relay receiver),
 * lets the main looper run for some seconds of its clock, prints the texts on screen and writes a
 * screenshot to target/start-screen.png.
 */
package com.seltera.sentinel;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class StartProgram {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneStandIn phone = PhoneStandIn.install(app);
        ShadowEnvironment.addExternalDir("emulated/0");
        LicenceServer licence = new LicenceServer();
        UpdateServer site = new UpdateServer(ContactHelper.getVersionName(app), new byte[]{'P', 'K'});
        RelayReceiver relay = new RelayReceiver("start-key");
        // The settings that point the app at the stand-ins on this machine.
        ActivationHelper.clearActivation(app, licence.url());
        AppConstants.SITE_BASE_URL = site.url();
        Prefs.setReceiverAddress(app, relay.url());
        Prefs.saveText(app, "start-key");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int s = 0; s < 8; s++) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                Thread.sleep(50);
            }
            View decor = activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(decor, texts);
            System.out.println("---- texts on screen ----");
            System.out.print(texts);
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("---- screenshot: " + png.getAbsolutePath() + " (" + decor.getWidth() + "x" + decor.getHeight() + ") ----");
        } finally {
            phone.stop();
            licence.stop();
            site.stop();
            relay.stop();
        }
    }

    private static void collectTexts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.append(t).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
        }
    }
}
