/*
 * Judges a server's chain, given as DER bytes leaf first: the leaf's dates and host name are
 * checked first, then verify climbs one issuer at a time until a certificate is itself in the root
 * store or is signed by one there. The store is a process-wide static set through setRootStore and
 * read through lookup, which treats a missing store as an empty one. Failures are TlsException
 * with msgDates or msgMismatch, or Untrusted carrying the served chain.
 */
package com.norrinia.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.tls.TlsException;

/**
 * Checks the chain a TLS server presents: dates, host name, and a path of signatures from the
 * leaf up to a certificate the root store holds.
 */
public final class CertVerifier {
    private CertVerifier() { }

    /** Where trusted certificates are looked up, by DER-encoded subject. */
    public interface RootStore {
        List<byte[]> find(byte[] derSubject);
    }

    /** The chain leads to no trusted certificate; chain holds the served DER, leaf first. */
    public static final class Untrusted extends IOException {
        /**
         * The DER exactly as served, so whoever catches the exception can still show or inspect
         * the certificates that failed.
         */
        public final List<byte[]> chain;

        Untrusted(List<byte[]> chain) {
            super("Certificate not trusted");
            this.chain = chain;
        }
    }

    /** Texts shown to the user; msgMismatch takes the host name as %1$s. */
    public static String msgMismatch = "Certificate does not match %1$s";
    public static String msgDates = "Certificate expired or not yet valid";

    /**
     * Volatile so a store set on one thread is seen by the threads that run handshakes; while it
     * is null, nothing is trusted.
     */
    private static volatile RootStore store;

    public static void setRootStore(RootStore roots) { store = roots; }

    /** Throws Untrusted, or TlsException with msgDates / msgMismatch, unless the chain is good. */
    static void verify(String host, List<byte[]> served) throws IOException {
        // Refused before parsing, so chain.get(0) below always has a leaf.
        if (served.isEmpty()) throw new TlsException("No server certificate");
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (byte[] der : served)
                chain.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
        } catch (CertificateException e) {
            throw new TlsException("Bad server certificate", e);
        }
        X509Certificate leaf = chain.get(0);
        // Dates and host are checked before any path search, so an expired or mismatched leaf
        // fails with those messages even when it would otherwise be trusted.
        checkDates(leaf);
        if (!hostMatches(leaf, host)) throw new TlsException(String.format(msgMismatch, host));

        X509Certificate current = leaf;
        // Each step goes one issuer up; the bound stops a looping chain.
        for (int step = 0; step < 10 && current != null; step++) {
            // Every certificate on the path must be within its dates, the leaf checked again at
            // step 0; an expired intermediate throws msgDates.
            checkDates(current);
            List<byte[]> anchors = lookup(current.getSubjectX500Principal().getEncoded());
            // A served certificate whose exact DER is in the store ends the search, with no
            // signature check; this is how a pinned certificate or a served root is accepted.
            for (byte[] anchor : anchors) if (Arrays.equals(anchor, served.get(chain.indexOf(current)))) return;
            // Otherwise a store certificate with current's issuer as subject must verify current's
            // signature, and its own dates are then checked.
            for (byte[] anchor : lookup(current.getIssuerX500Principal().getEncoded())) {
                X509Certificate root = parse(anchor);
                if (root != null && signedBy(current, root)) { checkDates(root); return; }
            }
            X509Certificate next = null;
            // The next step is a served certificate, in any order, that both signs current and has
            // current's issuer as its subject; when none does, current becomes null and the loop
            // ends.
            for (X509Certificate candidate : chain) {
                if (candidate != current && signedBy(current, candidate)
                        && candidate.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                    next = candidate;
                    break;
                }
            }
            current = next;
        }
        // Reached when no step found a trusted certificate or after ten steps, for example when
        // the chain's self-signed top is not in the store.
        throw new Untrusted(served);
    }

    private static List<byte[]> lookup(byte[] subject) {
        RootStore roots = store;
        List<byte[]> found = roots == null ? null : roots.find(subject);
        return found == null ? new ArrayList<byte[]>() : found;
    }

    private static X509Certificate parse(byte[] der) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException e) {
            return null;
        }
    }

    /**
     * Any failure, whether a wrong key, a bad signature or an unsupported algorithm, counts as not
     * signed.
     */
    private static boolean signedBy(X509Certificate cert, X509Certificate issuer) {
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void checkDates(X509Certificate cert) throws TlsException {
        try {
            cert.checkValidity();
        } catch (CertificateException e) {
            throw new TlsException(msgDates);
        }
    }

    /** DNS names (one whole-label wildcard), IP addresses, and the CN only without DNS names. */
    private static boolean hostMatches(X509Certificate leaf, String host) {
        host = host.toLowerCase(Locale.US);
        boolean dns = false;
        try {
            Collection<List<?>> names = leaf.getSubjectAlternativeNames();
            for (List<?> name : names == null ? new ArrayList<List<?>>() : names) {
                String value = String.valueOf(name.get(1)).toLowerCase(Locale.US);
                int type = (Integer) name.get(0);
                // Each subjectAltName entry holds the GeneralName tag at index 0, 2 for dNSName
                // and 7 for iPAddress, and the value at index 1; an IP entry matches only by exact
                // text.
                if (type == 2) {
                    dns = true;
                    // A wildcard covers exactly the leftmost label: for *.abc.test (10 chars) and
                    // m.abc.test (10), the host ends with .abc.test and its first dot is at 10 -
                    // 10 + 1 = 1, so it matches; n.m.abc.test has its first dot at 1, not 3, and
                    // abc.test lacks the suffix.
                    if (value.equals(host) || (value.startsWith("*.") && host.endsWith(value.substring(1))
                            && host.indexOf('.') == host.length() - value.length() + 1)) return true;
                } else if (type == 7 && value.equals(host)) {
                    return true;
                }
            }
        } catch (CertificateException e) {
            return false;
        }
        // Once any DNS name is present, the CN is never consulted, even if it equals the host.
        if (dns) return false;
        // The CN comes from the RFC 2253 subject split on commas and must equal the host whole,
        // with no wildcard.
        for (String part : leaf.getSubjectX500Principal().getName().split(",")) {
            if (part.startsWith("CN=") && part.substring(3).toLowerCase(Locale.US).equals(host)) return true;
        }
        return false;
    }
}
