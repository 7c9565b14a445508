package me.selbemex.elevator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import me.selbemex.elevator.activity.LoginActivity;
import me.selbemex.elevator.activity.MainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What Android does around the app under Robolectric: runs the main looper while the app's background
 * tasks and HTTP calls go on, and starts the activities that the app asks for.
 */
public final class Host {

    private Host() {
    }

    /** What a device holds before the app starts: its ANDROID_ID, which Robolectric leaves empty. */
    public static void boot() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in time");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper run for a while of the app's time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Launches the app as Android does; with no stored token it opens LoginActivity, which is returned. */
    public static LoginActivity launch() {
        boot();
        Robolectric.buildActivity(MainActivity.class).setup();
        return follow(LoginActivity.class);
    }

    /** Types the token on the sign-in screen and taps the sign-in button. */
    public static void type(LoginActivity login, String token) {
        ((EditText) login.findViewById(R.id.input_token)).setText(token);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Launches the app, signs in on LoginActivity with this token and returns the main screen it opens. */
    public static MainActivity signIn(String token) {
        type(launch(), token);
        MainActivity main = follow(MainActivity.class);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame) != null);
        idle(1000);
        return main;
    }

    /** Waits until the app asks for an activity with this class name or action, and returns the newest such request. */
    public static Intent started(String classOrAction) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (classOrAction.equals(intent.getAction())
                        || intent.getComponent() != null && intent.getComponent().getClassName().equals(classOrAction)) found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits until the app asks for an activity of this class, then starts the newest such request. */
    public static <T extends Activity> T follow(Class<T> type) {
        return Robolectric.buildActivity(type, started(type.getName())).setup().get();
    }
}
