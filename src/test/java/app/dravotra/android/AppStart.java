package app.dravotra.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command (not part of the test run): with the stand-in API server up, it
 * opens the activity that the manifest's launcher intent resolves to, as tapping the app's icon
 * does, and prints what its screen shows. With -Ddravotra.code=CODE it types the registration
 * code, presses Register and prints the screen again.
 */
public class AppStart extends StandInTest {

    @Test
    public void start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> target = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(target, launch).setup().get();
        print(activity);

        String code = System.getProperty("dravotra.code");
        if (code != null) {
            ((EditText) activity.findViewById(R.id.apiUrlInput)).setText(code);
            activity.findViewById(R.id.saveButton).performClick();
            await("registration", () -> activity.findViewById(R.id.saveButton).isEnabled()
                    || activity.findViewById(R.id.mainView).isShown());
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            print(activity);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) {
            if (view.isShown()) {
                String text = view.getText().length() > 0 || view.getHint() == null
                        ? view.getText().toString() : "(" + view.getHint() + ")";
                System.out.println(view.getClass().getSimpleName() + ": " + text.replace("\n", "\n    "));
            }
        }
    }
}
