/*
 * Supplies CertVerifier with trust anchors and supports the user's decision about a refused
 * certificate. install() registers a root store whose lookups merge the bundled roots with
 * certificates the user pinned, kept in preferences under "pins" as comma-separated Base64 DER.
 * When verification fails, rejected() records the chain in lastRejected, and recentRejection()
 * exposes it for 60 seconds. A prompt can then call describe() and, on acceptance, pin(), which
 * stores the chain's top certificate, clears the rejection and reinstalls the store. The remaining
 * helpers walk chains by signature, match host names and format certificate details.
 */
package com.norrinia;

import android.content.Context;

import com.norrinia.net.AssetRoots;
import com.norrinia.net.CertVerifier;

import java.io.IOException;

/**
 * Trust anchors for CertVerifier: the bundled root certificates plus the
 * certificates the user explicitly chose to trust (pins).
 */
final class Trust {
    private Trust() { }

    /** One refused certificate chain; counts as recent for 60 seconds. */
    static final class Rejected {
        /**
         * Kept parsed, so describe() and pin() can read names, dates and encodings without parsing
         * again.
         */
        final java.security.cert.X509Certificate[] chain;
        final String reason;
        /**
         * Wall-clock creation time, which recentRejection() compares against a 60000 ms window.
         */
        final long at;

        Rejected(java.security.cert.X509Certificate[] chain, String reason) {
            this.chain = chain;
            this.reason = reason;
            this.at = System.currentTimeMillis();
        }

        boolean expired() {
            // Decided by the reason's prefix alone; a null reason counts as not expired.
            return reason != null && reason.startsWith("expired");
        }
    }

    /** The last chain the verifier refused; cleared once the user has decided. */
    static volatile Rejected lastRejected;

    /**
     * Volatile so that the unsynchronized first check in install() sees a value set under the lock
     * by another thread.
     */
    private static volatile boolean installed;

    /** Idempotent. */
    static void install(Context context) {
        if (installed) return;
        synchronized (Trust.class) {
            // Checked again under the lock because another thread may have finished installing
            // between the first check and entering this block.
            if (installed) return;
            final Context app = context.getApplicationContext();
            final AssetRoots roots = new AssetRoots(app);

            // Messages that CertVerifier reports for a host mismatch, with the host substituted
            // for %1$s, and for a date failure.
            CertVerifier.msgMismatch = "O certificado do servidor é doutro enderezo (%1$s).";
            CertVerifier.msgDates = "O certificado do servidor caducou ou a data do teléfono é incorrecta.";

            CertVerifier.setRootStore(new CertVerifier.RootStore() {
                public java.util.List<byte[]> find(byte[] subject) {
                    // Bundled roots come first, and each pin whose encoded subject equals the
                    // requested bytes exactly is appended. pinned() rereads preferences on every
                    // lookup. If the bundled lookup returns null and no pin matches, the result is
                    // null.
                    java.util.List<byte[]> found = roots.find(subject);
                    for (java.security.cert.X509Certificate pin : pinned(app)) {
                        if (java.util.Arrays.equals(pin.getSubjectX500Principal().getEncoded(), subject)) {
                            if (found == null) found = new java.util.ArrayList<byte[]>();
                            found.add(encoded(pin));
                        }
                    }
                    return found;
                }
            });

            installed = true;
        }
    }

    private static void reinstall(Context context) {
        // Clearing the flag first makes install() skip both early returns and register a new root
        // store with fresh bundled roots.
        installed = false;
        install(context);
    }

    // -- client verification failures ---------------------------------------

    /**
     * Records the refused chain so the user can decide on it, and returns the
     * error to report.
     */
    static IOException rejected(CertVerifier.Untrusted untrusted) {
        try {
            java.security.cert.X509Certificate[] chain =
                    new java.security.cert.X509Certificate[untrusted.chain.size()];
            for (int i = 0; i < chain.length; i++) {
                // If any certificate fails to parse, the catch below leaves lastRejected as it
                // was, so no partial chain is recorded.
                chain[i] = parse(untrusted.chain.get(i));
            }
            lastRejected = new Rejected(chain, "untrusted");
        } catch (java.security.cert.CertificateException e) {
            // An unreadable presentation offers no decision to the user.
        }
        // The same exception is returned whether or not the chain was recorded; Util.describe
        // consults recentRejection() to choose its message.
        return new javax.net.ssl.SSLException("Certificate not trusted");
    }

    static Rejected recentRejection() {
        Rejected rejection = lastRejected;
        if (rejection == null) return null;
        // A rejection recorded at time t is returned until t+59999 ms and hidden from t+60000 on;
        // it stays in lastRejected.
        if (System.currentTimeMillis() - rejection.at >= 60000L) return null;
        return rejection;
    }

    static java.security.cert.X509Certificate parse(byte[] der)
            throws java.security.cert.CertificateException {
        return (java.security.cert.X509Certificate) java.security.cert.CertificateFactory
                .getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(der));
    }

    // -- certificates the user chose to trust -------------------------------

    /**
     * Every pinned certificate, parsed. Accepting a certificate ADDS its anchor
     * here instead of replacing the store, so the bundled roots keep working.
     */
    static java.util.List<java.security.cert.X509Certificate> pinned(Context context) {
        // Base64 output never contains a comma, so splitting on commas recovers each stored pin.
        String stored = Prefs.get(context).sp.getString("pins", "");
        java.util.List<java.security.cert.X509Certificate> found =
                new java.util.ArrayList<java.security.cert.X509Certificate>();
        // An absent or empty value yields an empty list.
        if (stored.length() != 0) {
            for (String pin : stored.split(",")) {
                try {
                    found.add(parse(android.util.Base64.decode(pin, android.util.Base64.DEFAULT)));
                } catch (Exception ignored) { /* one bad pin must not break the rest */ }
            }
        }
        return found;
    }

    /** Pins the chain's top certificate and returns the certificate chosen to be trusted. */
    static synchronized java.security.cert.X509Certificate pin(Context context,
            java.security.cert.X509Certificate[] chain) {
        // Pinning the top of the chain rather than the leaf trusts whatever that certificate
        // signs, which describe() tells the user.
        java.security.cert.X509Certificate anchor = top(chain);
        try {
            // NO_WRAP keeps the pin free of line breaks, so it stays one comma-separated field.
            String pin = android.util.Base64.encodeToString(anchor.getEncoded(), android.util.Base64.NO_WRAP);
            String have = Prefs.get(context).sp.getString("pins", "");
            // An exact string comparison keeps the same certificate from being stored twice.
            // commit() writes synchronously, so the value is stored before the store is
            // reinstalled.
            if (!java.util.Arrays.asList(have.split(",")).contains(pin)) {
                Prefs.get(context).sp.edit().putString("pins", have.length() == 0 ? pin : have + "," + pin).commit();
            }
        } catch (Exception ignored) { }
        // Cleared even if storing failed, so the same refusal is not offered again.
        lastRejected = null;
        reinstall(context);
        return anchor;
    }

    static synchronized void forgetPins(Context context) {
        // Removes every user pin, so after reinstalling, only the bundled roots remain.
        Prefs.get(context).sp.edit().remove("pins").commit();
        reinstall(context);
    }

    // -- chains and what the user sees --------------------------------------

    static java.security.cert.X509Certificate top(java.security.cert.X509Certificate[] chain) {
        // Requires a non-empty chain; the walk starts at chain[0].
        java.security.cert.X509Certificate current = chain[0];
        // At most eight steps up, which bounds the walk even if certificates sign each other in a
        // cycle. It stops at a self-issued certificate or when no served certificate signed the
        // current one; for example, [leaf, intermediate] without the root yields the intermediate.
        for (int i = 0; i < 8; i++) {
            if (current.getIssuerX500Principal().equals(current.getSubjectX500Principal())) break; // reached the root
            java.security.cert.X509Certificate issuer = issuerIn(current, chain);
            if (issuer == null) break;
            current = issuer;
        }
        return current;
    }

    /** The certificate that actually SIGNED `of`, among those served -- not the first one with its subject. */
    private static java.security.cert.X509Certificate issuerIn(
            java.security.cert.X509Certificate of, java.security.cert.X509Certificate[] chain) {
        for (java.security.cert.X509Certificate candidate : chain) {
            // Skips the certificate itself, whether the same object or an identical encoding, so a
            // self-signed certificate is never taken as its own issuer.
            if (candidate == of || java.util.Arrays.equals(encoded(candidate), encoded(of))) continue;
            if (!candidate.getSubjectX500Principal().equals(of.getIssuerX500Principal())) continue;
            if (!signedBy(of, candidate)) continue; // must have actually signed this one
            return candidate;
        }
        return null;
    }

    private static boolean isCa(java.security.cert.X509Certificate cert) {
        // getBasicConstraints() returns -1 for a certificate that is not a CA.
        if (cert.getBasicConstraints() < 0) return false;
        boolean[] usage = cert.getKeyUsage();
        // A missing key-usage extension, or an array too short to hold bit 5, is treated as
        // allowing certificate signing.
        return usage == null || usage.length <= 5 || usage[5]; // keyCertSign
    }

    private static boolean signedBy(java.security.cert.X509Certificate cert,
            java.security.cert.X509Certificate issuer) {
        try {
            // verify() throws when the signature does not check out under the issuer's key, and
            // any exception counts as not signed.
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] encoded(java.security.cert.X509Certificate cert) {
        // Returns an empty array on failure, so callers compare bytes instead of handling an
        // exception.
        try { return cert.getEncoded(); } catch (Exception e) { return new byte[0]; }
    }

    /** SAN entries first; the Common Name only when there is no DNS SAN. */
    static boolean hostMatches(java.security.cert.X509Certificate leaf, String host) {
        // The host and every name below are lowercased, so matching ignores case.
        host = host.toLowerCase(java.util.Locale.US);
        boolean hasDns = false;
        try {
            java.util.Collection<java.util.List<?>> names = leaf.getSubjectAlternativeNames();
            if (names != null) {
                for (java.util.List<?> name : names) {
                    // Each SAN entry is a list of a type code and a value: 2 is a DNS name and 7
                    // an IP address. IP values match only by exact text.
                    int type = (Integer) name.get(0);
                    String value = String.valueOf(name.get(1)).toLowerCase(java.util.Locale.US);
                    if (type == 2) { // dNSName
                        hasDns = true;
                        if (nameMatches(value, host)) return true;
                    } else if (type == 7 && value.equals(host)) {
                        return true; // ipAddress
                    }
                }
            }
        } catch (Exception ignored) { }
        // a certificate WITH DNS SANs ignores the Common Name
        return !hasDns && nameMatches(commonName(leaf.getSubjectX500Principal()).toLowerCase(java.util.Locale.US), host);
    }

    /** Only whole-label wildcards ("*.school.example", never a dot inside the wildcard part). */
    private static boolean nameMatches(String pattern, String host) {
        // Without a leading "*." the pattern must equal the host exactly.
        if (!pattern.startsWith("*.")) return pattern.equals(host);
        String suffix = pattern.substring(1); // ".school.example"
        // The host must be longer than the suffix, so "school.example" does not match
        // "*.school.example". The label in front must contain no dot, so "a.school.example"
        // matches while "a.b.school.example" does not.
        if (host.length() <= suffix.length() || !host.endsWith(suffix)) return false;
        String label = host.substring(0, host.length() - suffix.length());
        return label.indexOf('.') < 0;
    }

    static String fingerprint(java.security.cert.X509Certificate cert) {
        try {
            // SHA-256 yields 32 bytes, printed as uppercase hex pairs joined by colons. A line
            // break replaces the colon before byte 16, so the result shows as two lines of 16
            // pairs.
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) hex.append(i == 16 ? "\n" : ":");
                int b = digest[i] & 0xff;
                hex.append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
            return hex.toString();
        } catch (Exception e) {
            // Returns a placeholder so describe() still works if the encoding or the digest fails.
            return "?";
        }
    }

    static String commonName(javax.security.auth.x500.X500Principal subject) {
        String dn = subject.getName();
        // getName() gives the RFC 2253 form; the first CN at the start or after a comma is taken
        // up to the next comma.
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(?:^|,)CN=([^,]+)").matcher(dn);
        if (matcher.find()) return matcher.group(1);

        matcher = java.util.regex.Pattern.compile("(?:^|,)O=([^,]+)").matcher(dn);
        // Without a CN the Organization is used, and without either, the whole distinguished name.
        return matcher.find() ? matcher.group(1) : dn;
    }

    /** Everything the user needs to refuse without trusting a stranger. */
    static String describe(Rejected rejected, String host) {
        // The names, expiry and fingerprint shown all come from chain[0], the certificate the
        // server presented first.
        java.security.cert.X509Certificate leaf = rejected.chain[0];
        java.security.cert.X509Certificate top = top(rejected.chain);

        StringBuilder message = new StringBuilder();
        message.append("Este teléfono non recoñece o certificado de ").append(host).append(".\n\n");
        message.append("Emitido para: ").append(commonName(leaf.getSubjectX500Principal())).append('\n');
        message.append("Emitido por: ").append(commonName(leaf.getIssuerX500Principal())).append('\n');
        // Passing true makes Util.date include the year even when it is the current one.
        message.append("Válido ata: ").append(Util.date(leaf.getNotAfter().getTime(), true)).append("\n\n");
        message.append("Pegada dixital SHA-256:\n").append(fingerprint(leaf)).append("\n\n");
        message.append("Continúa só se coincide coa pegada que amosa o navegador do teu ordenador para este sitio.");
        // A reference comparison is enough because top() returns an element of the same array; it
        // equals the leaf only when the walk never left chain[0].
        if (top != leaf) {
            // Accepting pins the top of the chain, so everything that CA issues is trusted.
            message.append("\n\nNorriNia confiará desde agora nos certificados emitidos por «")
                    .append(commonName(top.getSubjectX500Principal())).append("».");
        }
        return message.toString();
    }
}
