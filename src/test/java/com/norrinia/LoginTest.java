/*
 * Takes LoginActivity through its field checks, error messages and both sign-in modes against the
 * AppTest stub, then checks the values saved in prefs and that HomeActivity follows. The connect
 * helper clicks the button and waits until it is enabled again or the activity is finishing, so it
 * returns only after the attempt has ended.
 */
package com.norrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

    private LoginActivity open() {
        // Opening HomeActivity while signed out leads to LoginActivity; next returns the activity
        // it started.
        return next(Robolectric.buildActivity(HomeActivity.class).setup().get(), LoginActivity.class);
    }

    private void type(LoginActivity login, int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private String connect(final LoginActivity login) throws Exception {
        login.findViewById(R.id.connect).performClick();
        // The wait covers both outcomes: a failed attempt enables the button again, while a
        // successful one finishes the activity.
        waitFor(() -> login.findViewById(R.id.connect).isEnabled() || login.isFinishing());
        return shown(login, R.id.status);
    }

    @Test
    public void signsInWithUserAndPasswordAndChecksTheFields() throws Exception {
        String server = startStub();
        LoginActivity login = open();
        // The server field is checked first, then the user field; the message names the first
        // missing one.
        assertEquals("Escribe o enderezo do servidor.", connect(login));
        type(login, R.id.server, server);
        assertEquals("Escribe o teu usuario.", connect(login));
        type(login, R.id.user, "demo");
        type(login, R.id.pass, "wrong");
        assertEquals("Usuario ou contrasinal incorrectos.", connect(login));
        assertFalse(prefs().loggedIn());
        // An address that answers but is not an Audiobookshelf server has its own message,
        // separate from bad credentials.
        type(login, R.id.server, server + "/web");
        type(login, R.id.pass, "demo123");
        assertEquals("Non hai ningún servidor de Audiobookshelf neste enderezo.", connect(login));

        // Without a scheme and with a trailing /login/, the saved server still equals the stub's
        // plain address, so the address is normalized before it is stored.
        type(login, R.id.server, server.replace("http://", "") + "/login/");
        connect(login);
        assertTrue(login.isFinishing());
        assertEquals(server, prefs().server());
        assertEquals("demo", prefs().username());
        assertTrue(prefs().canRefresh());
        HomeActivity home = next(login, HomeActivity.class);
        waitForRows(home);
        assertEquals("ÚLTIMOS EPISODIOS", rows(home).get(0));
        assertEquals("Podcasts", shown(home, R.id.library));
    }

    @Test
    public void signsInWithAnApiKey() throws Exception {
        String server = startStub();
        LoginActivity login = open();
        type(login, R.id.server, server);
        ((CheckBox) login.findViewById(R.id.use_key)).setChecked(true);
        assertEquals(View.GONE, login.findViewById(R.id.user).getVisibility());
        assertEquals("Chave da API", shown(login, R.id.pass_label));
        assertEquals("Pega a túa chave da API.", connect(login));
        type(login, R.id.pass, "not-a-key");
        assertEquals("Non se aceptou esa chave da API.", connect(login));
        assertFalse(prefs().loggedIn());

        // Spaces around the key are accepted. The user name is filled in after sign-in even though
        // none was typed.
        type(login, R.id.pass, " demo-api-key-0001 ");
        connect(login);
        assertTrue(login.isFinishing());
        assertEquals("key", prefs().mode());
        assertEquals("demo", prefs().username());
        waitForRows(next(login, HomeActivity.class));
    }

    @Test
    public void normalizeTidiesTheAddress() {
        assertEquals("http://host:13378", LoginActivity.normalize(" host:13378/login/ "));
        assertEquals("https://a.example/abs", LoginActivity.normalize("https://a.example/abs//"));
        assertEquals("http://h/login", LoginActivity.normalize("h/login/login"));
        assertEquals("", LoginActivity.normalize(" / "));
    }
}
