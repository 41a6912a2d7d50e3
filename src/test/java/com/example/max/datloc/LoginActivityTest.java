package com.example.max.datloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void logInRemembered() {
        Host.start();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.waitFor(() -> activity.findViewById(R.id.login_form).isShown());
        ((EditText) activity.findViewById(R.id.login)).setText("demo");
        ((EditText) activity.findViewById(R.id.password)).setText("demo123");
        ((CheckBox) activity.findViewById(R.id.remember_box)).setChecked(true);
        activity.findViewById(R.id.login_sign_in_button).performClick();
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Host.waitFor(() -> main.findViewById(R.id.spinnerImei) != null);
        assertNotNull(main);
    }
}
