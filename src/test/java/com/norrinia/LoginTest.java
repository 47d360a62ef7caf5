package com.norrinia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void launcherSendsSignedOutUserToLoginWithFieldChecks() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        TextView status = login.findViewById(R.id.status);
        login.findViewById(R.id.connect).performClick();
        assertEquals("Escribe o enderezo do servidor.", status.getText().toString());
        ((EditText) login.findViewById(R.id.server)).setText("localhost:1");
        login.findViewById(R.id.connect).performClick();
        assertEquals("Escribe o teu usuario.", status.getText().toString());
    }
}
