// The README's start: Robolectric is the app's host here. It serves stubs/host/users over FTP
// (the customer's server), points the settings at it, creates MainApplication from the manifest,
// launches the launcher activity, prints what the screen shows and draws it to target/start-screen.png.
package com.renvalor.AccessC19.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.renvalor.AccessC19.R;
import com.renvalor.AccessC19.pelnoZa.FileHandling;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        UsersFtp ftp = UsersFtp.start("gate", "gate", "/users/", new File("stubs/host/users"));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("edit_text_preference_1", "localhost").putString("edit_text_preference_5", String.valueOf(ftp.port()))
                .putString("edit_text_preference_2", "gate").putString("edit_text_preference_3", "gate")
                .putString("edit_text_preference_4", "/users/").putBoolean("check_box_debug_mode", true).commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        for (int i = 0; i < 100 && FileHandling.getUc_Arraylist() == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);

        DecoratedBarcodeView barcode = activity.findViewById(R.id.barcode_scanner);
        System.out.println("application: " + app.getClass().getName());
        System.out.println("screen: " + activity.getClass().getSimpleName() + ", title \"" + activity.getSupportActionBar().getTitle() + "\"");
        System.out.println("status text: " + barcode.getStatusView().getText());
        System.out.println("users loaded by FTP: " + (FileHandling.getUc_Arraylist() == null ? 0 : FileHandling.getUc_Arraylist().size()));
        System.out.println("log:\n" + ((TextView) activity.findViewById(R.id.editTextTextMultiLine)).getText());

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen drawn to target/start-screen.png");
        ftp.stop();
    }
}
