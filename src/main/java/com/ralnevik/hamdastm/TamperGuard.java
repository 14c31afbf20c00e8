/*
 * Gates app startup on three checks run in sequence: no debugger, a pinned signing certificate,
 * and a signed manifest of the bundled web files. check runs them once and stores the outcome in
 * state; later calls and passedAlready read that cached value. manifestOk first verifies the
 * manifest signature with Ed25519Verify. It then parses path→SHA-256 pairs and compares them with
 * the files that a Source lists and reads under public/. Any exception counts as failure.
 */
package com.ralnevik.hamdastm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Debug;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Native tamper gate: debugger check, signing certificate pin, and an
 * Ed25519-signed manifest of the bundled web assets.
 */
final class TamperGuard {

    /** SHA-256 (hex) of the expected signing certificate's encoded bytes. */
    static final String CERT_SHA256 =
            "e82447d2664b896d2adf602e20d1f4457685a04e34c036ef7a3f464324ed8541";
    /** Manifest signing public key (32-byte Ed25519, hex). */
    static final String PUB_HEX =
            "7c18d7059e4ea2200e8e90f48ad68a4a2e9c131c699d742d9726338ab138f674";

    /**
     * Written only by check; volatile so the cached outcome is visible to other threads.
     */
    private static volatile int state; // 0 unknown, 1 pass, 2 fail

    static boolean passedAlready() { return state == 1; }

    /** Full synchronous check; the result is cached after the first run. */
    static boolean check(Context ctx) {
        // A cached failure (2) is returned without re-running the checks, so a failed run stays
        // failed for the life of the process.
        if (state != 0) return state == 1;
        // Short-circuit order runs the cheap debugger check first and the file hashing last.
        boolean ok = !debuggerAttached()
                && certOk(ctx)
                && manifestOk(new AssetSource(ctx));
        state = ok ? 1 : 2;
        return ok;
    }

    /** Refuse to run under a connected/waiting debugger. */
    private static boolean debuggerAttached() {
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

    private static boolean certOk(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            Signature[] sigs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(
                        ctx.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = info.signingInfo;
                // On Android P and later the history is used, and an app signed by several signers
                // is refused outright.
                if (si == null || si.hasMultipleSigners()) return false;
                sigs = si.getSigningCertificateHistory();
            } else {
                PackageInfo info = pm.getPackageInfo(
                        ctx.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                sigs = info.signatures;
            }
            if (sigs == null || sigs.length == 0) return false;
            // The last entry of the signing history is the current certificate.
            byte[] der = sigs[sigs.length - 1].toByteArray();
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest(der);
            // hex yields lowercase, matching the lowercase pin.
            return CERT_SHA256.equals(hex(h));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Offline manifest check.
     * Order: verify detached Ed25519 signature over the manifest bytes FIRST,
     * then require the bundled public/ file set to be EXACTLY the manifest's
     * file set, then SHA-256 every file against the manifest.
     */
    static boolean manifestOk(Source src) {
        try {
            byte[] manifestBytes = src.read("tamper/manifest.json");
            // The signature file holds hex text; surrounding whitespace is trimmed before unhex.
            byte[] sig = unhex(new String(src.read("tamper/manifest.sig"), StandardCharsets.US_ASCII).trim());
            byte[] pub = unhex(PUB_HEX);
            // The signature covers the raw manifest bytes and is checked before any parsing, so no
            // unverified entry is trusted.
            if (!Ed25519Verify.verify(manifestBytes, sig, pub)) return false;

            Map<String, String> expected = new HashMap<String, String>();
            // Extracts each "path":"64 lowercase hex" pair; a repeated path keeps its last hash.
            Matcher mm = Pattern.compile("\"([^\"]+)\":\"([0-9a-f]{64})\"")
                    .matcher(new String(manifestBytes, StandardCharsets.UTF_8));
            while (mm.find()) expected.put(mm.group(1), mm.group(2));
            if (expected.isEmpty()) return false;

            List<String> onDisk = src.list();
            // Equal counts plus each listed file being present in the map make the two sets equal;
            // for manifest {a.js, b.css} and disk {a.js, c.css} the counts match but c.css fails
            // the lookup.
            if (onDisk.size() != expected.size()) return false;

            // digest() resets the instance, so one MessageDigest serves every file.
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (String p : onDisk) {
                String want = expected.get(p);
                if (want == null) return false;
                if (!want.equals(hex(sha.digest(src.read("public/" + p))))) return false;
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Masking with 0xff keeps the index non-negative: byte 0xAB gives v = 171, so d[10] = 'a' and
     * d[11] = 'b', producing "ab".
     */
    static String hex(byte[] b) {
        char[] d = "0123456789abcdef".toCharArray();
        char[] o = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xff;
            o[i * 2] = d[v >>> 4];
            o[i * 2 + 1] = d[v & 0x0f];
        }
        return new String(o);
    }

    /**
     * An odd trailing character is dropped; a non-hex pair throws NumberFormatException, which
     * manifestOk treats as failure.
     */
    static byte[] unhex(String h) {
        byte[] o = new byte[h.length() / 2];
        for (int i = 0; i < o.length; i++)
            o[i] = (byte) Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
        return o;
    }

    /** Source of the files checked by manifestOk. */
    interface Source {
        /**
         * Paths are relative to public/ and use '/' separators.
         */
        List<String> list() throws Exception;
        byte[] read(String path) throws Exception;
    }

    private static final class AssetSource implements Source {
        private final AssetManager am;
        AssetSource(Context c) { this.am = c.getAssets(); }
        @Override public List<String> list() throws Exception {
            List<String> all = new ArrayList<String>();
            walk("public", "", all);
            return all;
        }
        /**
         * An entry with children is walked as a directory; an empty directory is recorded as a
         * file, and its later read throws.
         */
        private void walk(String dir, String prefix, List<String> out) throws Exception {
            String[] names = am.list(dir);
            if (names == null) return;
            for (String n : names) {
                String p = dir + "/" + n;
                String[] kids = am.list(p);
                if (kids != null && kids.length > 0) walk(p, prefix + n + "/", out);
                else out.add(prefix + n);
            }
        }
        /**
         * Reads until read returns 0 or −1 and closes the stream even on failure.
         */
        @Override public byte[] read(String path) throws Exception {
            InputStream in = am.open(path);
            try {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                byte[] b = new byte[16384];
                int n;
                while ((n = in.read(b)) > 0) o.write(b, 0, n);
                return o.toByteArray();
            } finally {
                in.close();
            }
        }
    }
}
