/*
 * Sign-in screen that starts with the saved server and username and shows any "message" passed in
 * its Intent. A checkbox switches the second field between a password and an API key. On connect
 * it checks the input, clears the old session and caches, and then runs a background Job. That Job
 * queries the server status and then logs in by key or by username and password. Success opens
 * HomeActivity and closes this screen; failure re-enables the button, shows the error and lets
 * TrustPrompt retry the whole go() call.
 */
package com.norrinia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Sign-in screen: the server address plus either a username and password or
 * an API key.
 */
public class LoginActivity extends Activity {

    private EditText server, user, pass;
    private CheckBox useKey;
    private TextView status;
    private TextView userLabel, passLabel;
    private Button connect;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_login);
        server = (EditText) findViewById(R.id.server);
        user = (EditText) findViewById(R.id.user);
        pass = (EditText) findViewById(R.id.pass);
        useKey = (CheckBox) findViewById(R.id.use_key);
        status = (TextView) findViewById(R.id.status);
        userLabel = (TextView) findViewById(R.id.user_label);
        passLabel = (TextView) findViewById(R.id.pass_label);
        connect = (Button) findViewById(R.id.connect);

        Prefs p = Prefs.get(this);
        server.setText(p.server());
        user.setText(p.username());

        String reason = getIntent().getStringExtra("message");
        if (reason != null) status.setText(reason);

        // In key mode the username is hidden and the field shows the key in plain text. The field
        // is cleared on every switch so that a typed password is never sent as a key, or the
        // reverse.
        useKey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean key) {
                int vis = key ? View.GONE : View.VISIBLE;
                user.setVisibility(vis);
                userLabel.setVisibility(vis);
                passLabel.setText(key ? "Chave da API" : "Contrasinal");
                pass.setInputType(key
                        ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                pass.setText("");
            }
        });

        connect.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { go(); }
        });
    }

    /**
     * Tidies the hand-typed address: no trailing slash, no trailing /login.
     * A bare host:port gets http://; any explicit scheme is left alone.
     */
    static String normalize(String s) {
        s = s.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        if (s.endsWith("/login")) s = s.substring(0, s.length() - "/login".length());
        if (s.length() > 0 && !s.startsWith("http://") && !s.startsWith("https://")) s = "http://" + s;
        return s;
    }

    private void go() {
        final String srv = normalize(server.getText().toString());
        // The username is trimmed and the password is not; in key mode the key is trimmed both
        // when it is checked and when it is sent.
        final String u = user.getText().toString().trim();
        final String pw = pass.getText().toString();
        final boolean key = useKey.isChecked();
        if (srv.length() == 0) { status.setText("Escribe o enderezo do servidor."); return; }
        // In password mode only the username is required, and an empty password is still
        // attempted.
        if (!key && u.length() == 0) { status.setText("Escribe o teu usuario."); return; }
        if (key && pw.trim().length() == 0) { status.setText("Pega a t\u00faa chave da API."); return; }
        // Puts the normalized address back into the field so the user sees what will be used.
        server.setText(srv);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(pass.getWindowToken(), 0);
        connect.setEnabled(false);
        status.setText("Conectando…");
        final Prefs p = Prefs.get(this);
        // Drop the old session and caches before switching server.
        p.logout();
        App.clear();
        HomeActivity.clearCache();
        p.setServer(srv);
        // Cleared before each attempt, so a rejection recorded here comes from this connection
        // attempt.
        Trust.lastRejected = null;
        new Job<String>() {
            @Override String work() throws Exception {
                String version = Api.status(LoginActivity.this, srv);
                String library;
                if (key) {
                    Api.loginWithKey(LoginActivity.this, pw.trim());
                    library = "";
                } else {
                    // Only password login returns a library; key login leaves it empty and the
                    // saved library is left unchanged.
                    library = Api.login(LoginActivity.this, srv, u, pw);
                }
                if (library.length() > 0) p.setLibrary(library, "");
                return version;
            }
            @Override void done(String version) {
                // CLEAR_TOP together with finish() keeps this screen off the back stack once
                // signed in.
                startActivity(new Intent(LoginActivity.this, HomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
            @Override void failed(Exception e) {
                connect.setEnabled(true);
                status.setText(Util.describe(e));
                TrustPrompt.offer(LoginActivity.this, new Runnable() {
                    // A retry re-reads the fields, so any edits made in the meantime are used.
                    @Override public void run() { go(); }
                });
            }
        }.start();
    }
}
