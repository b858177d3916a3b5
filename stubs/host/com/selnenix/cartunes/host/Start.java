package com.selnenix.cartunes.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnenix.cartunes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command, not a test (its name keeps it out of the test run): starts the app as Android
 * does, at the manifest's launcher activity, with the host's stand-ins in place (the billing
 * service through TestCarTunesApp, the MediaStore filled from a folder of audio files, the Last.fm
 * server), lets it settle, saves a screenshot of the window and prints the texts shown.
 * <p>
 * -Dmusic=DIR: the folder, by default stubs/music. A file's folder names its album and the folder
 * above that its artist; a leading number in the file name is its track number. The JVM reads
 * the files' lengths, so WAV, AIFF and AU files are taken.
 * -Dscreenshot=FILE: the PNG, by default start.png in the build folder (-Dout, else target).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Start
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(System.getProperty("music", "stubs/music")).getAbsoluteFile();
        for (File file : audioFiles(folder))
        {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            long durationMs = (long) (1000 * format.getFrameLength() / format.getFormat().getFrameRate());
            String name = file.getName().substring(0, file.getName().lastIndexOf('.'));
            String number = name.replaceAll("^(\\d+).*", "$1");
            File albumFolder = file.getParentFile();
            File artistFolder = albumFolder.getParentFile();
            boolean hasAlbum = !albumFolder.equals(folder);
            boolean hasArtist = hasAlbum && !artistFolder.equals(folder);
            MediaStoreStandIn.addTrack(file.getPath(), name.replaceAll("^\\d+\\s*", ""),
                    hasArtist ? artistFolder.getName() : MediaStore.UNKNOWN_STRING,
                    hasAlbum ? albumFolder.getName() : MediaStore.UNKNOWN_STRING,
                    number.equals(name) ? 0 : Integer.parseInt(number), durationMs);
            System.out.println("Track: " + file);
        }
        LastFmStandIn lastFm = new LastFmStandIn();
        lastFm.install(app);

        // What a launcher starts: the activity with MAIN and LAUNCHER in the manifest
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        settle();

        // A first start has nothing queued: press play, as a person would.
        View control = activity.findViewById(R.id.customControl);
        if (activity.findViewById(R.id.emptyQueueMessage).isShown())
        {
            System.out.println("Nothing queued: pressing play");
            tapPlay(control);
            settle();
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", System.getProperty("out", "target") + "/start.png")).getAbsoluteFile();
        OutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png);
        printTexts(decor);
        lastFm.stop();
    }

    private static List<File> audioFiles(File folder)
    {
        List<File> files = new ArrayList<File>();
        File[] children = folder.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                if (child.isDirectory())
                {
                    files.addAll(audioFiles(child));
                }
                else if (child.getName().matches("(?i).*\\.(wav|aiff?|au)"))
                {
                    files.add(child);
                }
            }
        }
        Collections.sort(files);
        return files;
    }

    /**
     * Lets the app run a few seconds of its time, with its services started as Android would.
     */
    private static void settle() throws ClassNotFoundException
    {
        deliverServices();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        deliverServices();
    }

    private static Application sApp;
    private static Map<String, ServiceController<? extends Service>> sServices = new HashMap<String, ServiceController<? extends Service>>();
    private static int sStartId;

    /**
     * Does what Android does with the app's startService calls: creates each service on its
     * first start and hands it the start intents. Then runs what is due on the main thread.
     */
    public static void deliverServices() throws ClassNotFoundException
    {
        Application app = RuntimeEnvironment.getApplication();
        if (sApp != app)
        {
            sApp = app;
            sServices.clear();
        }
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            // Android takes no implicit intents for services
            if (intent.getComponent() == null)
            {
                // Android throws an IllegalArgumentException when startService gets an implicit
                // intent; here such an intent is dropped without a word, so the service it names
                // never starts.
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = sServices.get(name);
            if (service == null)
            {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                sServices.put(name, service);
            }
            // Android numbers start IDs per service, beginning at 1 for each one; sStartId is
            // shared by all services and kept across calls, so a service's first start can get an
            // ID above 1.
            service.withIntent(intent).startCommand(0, ++sStartId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A short tap on the play button, at the top of the control's ring of buttons.
     */
    private static void tapPlay(View control)
    {
        float x = control.getWidth() / 2f;
        float y = control.getHeight() / 2f - 0.78f * control.getWidth() / 2;
        long now = SystemClock.uptimeMillis();
        control.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void printTexts(View view)
    {
        if (!view.isShown())
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
