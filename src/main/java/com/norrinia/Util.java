/*
 * Formats values for display and maps failures to messages for the user. The helpers cover JSON
 * strings, durations, player time, dates with Galician month abbreviations, HTML to plain text,
 * joining two labels and the active network state. describe() picks a message by exception type.
 * For TLS errors it asks Trust for a recently refused certificate to explain the failure.
 */
package com.norrinia;

import android.content.Context;

import java.util.Calendar;

import org.json.JSONObject;

final class Util {
    /**
     * Indexed by Calendar.MONTH, which counts from 0 for the first month.
     */
    private static final String[] MONTHS = {"xan", "feb", "mar", "abr", "mai", "xuñ",
        "xul", "ago", "set", "out", "nov", "dec"};

    private Util() { }

    /* Treats a missing object or an explicit JSON null as empty. */
    static String str(JSONObject object, String key) {
        // optString alone would return the text "null" for an explicit JSON null, hence the isNull
        // check.
        return object == null || object.isNull(key) ? "" : object.optString(key, "");
    }

    /** "2 h 35 min" / "45 min" from seconds. */
    static String duration(double seconds) {
        // Rounded to the nearest minute: 9300 s gives 155 min, shown as "2 h 35 min".
        int minutes = (int) Math.round(seconds / 60.0);
        // A positive duration under 30 s would round to 0, so it is shown as 1 min; exactly 0
        // stays "0 min".
        if (seconds > 0 && minutes == 0) minutes = 1;
        if (minutes < 60) return minutes + " min";
        return (minutes / 60) + " h " + (minutes % 60) + " min";
    }

    /** Player scale: "5:32" below an hour, "1:05:32" above. */
    static String clock(long millis) {
        // Negative times clamp to 0. 332000 ms gives "5:32" and 3932000 ms gives "1:05:32";
        // minutes are padded only when hours appear.
        long seconds = Math.max(millis, 0) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long remaining = seconds % 60;
        String second = remaining < 10 ? "0" + remaining : String.valueOf(remaining);
        if (hours > 0) {
            String minute = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
            return hours + ":" + minute + ":" + second;
        }
        return minutes + ":" + second;
    }

    /** Day and month, with the year only when it is not the current one. */
    static String date(long millis) {
        // Zero or a negative value means no date and yields an empty string.
        if (millis <= 0) return "";
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        // The year is shown only when it differs from the current year, with both read in the
        // device's default time zone.
        return date(millis, then.get(Calendar.YEAR) != now.get(Calendar.YEAR));
    }

    static String date(long millis, boolean withYear) {
        if (millis <= 0) return "";
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        // The day is not padded, then comes the month abbreviation, then the year when withYear is
        // true.
        String text = then.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[then.get(Calendar.MONTH)];
        return withYear ? text + " " + then.get(Calendar.YEAR) : text;
    }

    /** Strip markup and decode entities for display. */
    static String plainText(String html) {
        if (html == null || html.length() == 0) return "";
        try {
            // Html.fromHtml parses the markup; toString keeps only the characters, with entities
            // decoded. If parsing throws, the raw input is returned.
            return android.text.Html.fromHtml(html).toString().trim();
        } catch (Exception e) {
            return html;
        }
    }

    /** Join two non-empty strings with a separator, or whichever is non-empty. */
    static String join(String first, String second) {
        // Null and empty count alike, so two nulls give an empty string.
        if (first == null || first.length() == 0) return second == null ? "" : second;
        if (second == null || second.length() == 0) return first;
        return first + " · " + second;
    }

    /** True when the active network is connected Wi-Fi. */
    static boolean onWifi(Context context) {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // Only a connected network of Wi-Fi type counts; a missing ConnectivityManager or no
        // active network gives false.
        return network != null && network.isConnected()
                && network.getType() == android.net.ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Same check as onWifi without the network-type test.
     */
    static boolean online(Context context) {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** The first line the user sees when something goes wrong. */
    static String describe(Throwable t) {
        // Authentication errors carry their own message, which is returned unchanged.
        if (t instanceof Api.AuthException) return t.getMessage();
        if (t instanceof Api.ApiException) {
            Api.ApiException api = (Api.ApiException) t;
            // A message that Api wrote for this refusal, such as a wrong password, is shown as is.
            if (api.code == 401) return api.getMessage() != null && api.getMessage().length() > 0
                    ? api.getMessage() : "Non iniciaches sesión. Inicia sesión de novo.";
            if (api.code == 403) return "A túa conta non ten permiso para facer iso.";
            if (api.code == 404) return "Non se atopou no servidor.";
            String detail = api.getMessage();
            // Other codes show the number with any message: 500 with "db down" gives "Erro do
            // servidor 500: db down".
            return "Erro do servidor " + api.code + (detail != null && detail.length() > 0 ? ": " + detail : "");
        }
        if (t instanceof java.net.UnknownHostException)
            return "Non se atopou o servidor. Comproba o enderezo e a conexión.";
        if (t instanceof java.net.SocketTimeoutException)
            return "O servidor tardou demasiado en responder.";
        // Checked before the SocketException branch below because ConnectException is a subclass
        // of it and needs its own message.
        if (t instanceof java.net.ConnectException)
            return "Non se pode conectar co servidor. Está en marcha e accesible?";
        if (t instanceof javax.net.ssl.SSLException) {
            // Trust.rejected records the refused chain before returning its SSLException, so a
            // rejection under 60 s old explains this failure. Without one, the exception's own
            // detail is appended.
            Trust.Rejected rejection = Trust.recentRejection();
            if (rejection != null) return rejection.expired()
                    ? "O certificado do servidor caducou ou a data do teléfono é incorrecta."
                    : "Este teléfono non recoñece o certificado do servidor.";
            String detail = t.getMessage();
            return "Non se puido establecer unha conexión segura"
                    + (detail != null && detail.length() > 0 ? " (" + detail + ")." : ".");
        }
        // Any other socket error, such as a reset connection, is reported as a dropped connection.
        if (t instanceof java.net.SocketException)
            return "Cortouse a conexión. Comproba a rede.";
        if (t instanceof java.io.FileNotFoundException)
            return "Non se atopou no servidor.";
        String message = t.getMessage();
        // A message containing "not verified" is reported as a certificate issued for another
        // address.
        if (message != null && message.contains("not verified"))
            return "O certificado do servidor é doutro enderezo.";
        // As a last resort the message is returned, or the class name when the message is null or
        // empty.
        return message == null || message.length() == 0 ? t.getClass().getSimpleName() : message;
    }
}
