/*
 * Loads the PEM bundle from the app's assets into a list of X.509 certificates once, at
 * construction, and answers CertVerifier's root lookups by matching DER-encoded subjects against
 * that list; lookups find nothing until an instance is passed to CertVerifier.setRootStore.
 */
package com.norrinia.net;

import android.content.Context;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The root certificates bundled with the app, read once from assets/roots.pem. */
public final class AssetRoots implements CertVerifier.RootStore {
    /**
     * Filled only by the constructor and only read afterwards; it stays empty when the asset
     * cannot be opened or parsed.
     */
    private final List<X509Certificate> roots = new ArrayList<X509Certificate>();

    public AssetRoots(Context context) {
        try {
            InputStream in = context.getAssets().open("roots.pem");
            try {
                for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in))
                    roots.add((X509Certificate) c);
            } finally { in.close(); }
        } catch (Exception e) {
            // Without the bundle only pinned certificates are trusted.
        }
    }

    /** The DER of every bundled root with this DER subject, or null when there is none. */
    public List<byte[]> find(byte[] derSubject) {
        // Null rather than an empty list when nothing matches, which CertVerifier.lookup turns
        // into an empty list; a root whose encoding fails is skipped.
        List<byte[]> found = null;
        for (X509Certificate root : roots) {
            if (!Arrays.equals(root.getSubjectX500Principal().getEncoded(), derSubject)) continue;
            try {
                if (found == null) found = new ArrayList<byte[]>();
                found.add(root.getEncoded());
            } catch (Exception ignored) { }
        }
        return found;
    }
}
