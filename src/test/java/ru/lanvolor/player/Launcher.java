/*
 * Launches the app the way the launcher would: the launch intent from the package manager names
 * the activity class, and Robolectric takes that activity through its full start-up. Once the city
 * list has arrived, it prints the tree of visible views, indented by depth, followed by the city
 * and stream lists.
 */
package ru.lanvolor.player;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start, not a test: Robolectric's part of a tap on the launcher icon. The stand-in
 * API server must be running (java stubs/ApiServer.java). It creates the application and the
 * launcher activity that the manifest names, then prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // The cast needs the launcher activity to be MainActivity. DownloadUrlListTask fills
        // urlList before cityList in the same onPostExecute, so a non-empty city list means both
        // printed lists are complete.
        ServerTestBase.await(() -> !((MainActivity) activity).cityList.isEmpty());
        System.out.println("\n" + app.getClass().getSimpleName() + " / " + screen.getSimpleName());
        print(activity.getWindow().getDecorView(), "");
        System.out.println("cities: " + ((MainActivity) activity).cityList);
        System.out.println("streams: " + ((PlayerApplication) app).urlList + "\n");
    }

    /**
     * A view that is not VISIBLE is skipped together with all of its children.
     */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String line = indent + view.getClass().getSimpleName();
        // Only ids in the app's own resource package, whose top byte is 0x7f, are resolved to
        // names; a view without an id has a non-positive one.
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f)
            line += " " + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof CompoundButton)
            line += " [" + (((CompoundButton) view).isChecked() ? "on" : "off") + "]";
        if (view instanceof TextView && ((TextView) view).length() > 0)
            line += " \"" + ((TextView) view).getText() + "\"";
        if (view instanceof ProgressBar)
            line += " " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
        // A list's items are printed on the list's own line from its adapter, and its row views
        // are not walked, so no row is printed twice.
        if (view instanceof ListView)
            for (int i = 0; i < ((ListView) view).getCount(); i++)
                line += (i == 0 ? ": " : ", ") + ((ListView) view).getItemAtPosition(i);
        System.out.println(line);
        if (view instanceof ViewGroup && !(view instanceof ListView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
