/*
 * Tests TamperGuard's two checks separately. manifestOk gets an in-memory Source of asset files
 * whose manifest hashes are correct but whose signature comes from a random key, with each tamper
 * file also taken away in turn. The certificate pin is tested by setting the app's signers in
 * Robolectric's package manager and calling the private certOk by reflection.
 */
package com.ralnevik.hamdastm;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TamperGuardTest {

    /** Files by their asset path; list() gives those under public/, as the app's assets do. */
    private static TamperGuard.Source source(Map<String, byte[]> files) {
        // list gives paths relative to public/, while read takes full asset paths. For example,
        // "public/index.html" is listed as "index.html", and substring(7) drops "public/".
        return new TamperGuard.Source() {
            @Override public List<String> list() {
                List<String> out = new ArrayList<>();
                for (String p : files.keySet()) if (p.startsWith("public/")) out.add(p.substring(7));
                return out;
            }
            @Override public byte[] read(String path) throws Exception {
                // A missing path throws, as opening a missing asset would, so manifestOk sees a
                // read failure rather than empty data.
                if (!files.containsKey(path)) throw new FileNotFoundException(path);
                return files.get(path);
            }
        };
    }

    /** A manifest of the public/ files, signed, but not by the pinned key. */
    private static Map<String, byte[]> signedByAnotherKey() throws Exception {
        byte[] page = "<html></html>".getBytes(StandardCharsets.UTF_8);
        // The manifest holds the page's correct SHA-256 in hex, so the only thing wrong is the
        // signing key.
        byte[] manifest = ("{\"index.html\":\"" + TamperGuard.hex(MessageDigest.getInstance("SHA-256").digest(page))
                + "\"}").getBytes(StandardCharsets.UTF_8);
        java.security.Signature signer = java.security.Signature.getInstance("Ed25519");
        // A freshly generated key pair can never be the pinned key.
        signer.initSign(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());
        signer.update(manifest);
        Map<String, byte[]> files = new HashMap<>();
        files.put("public/index.html", page);
        files.put("tamper/manifest.json", manifest);
        // The signature is written as hex text with a trailing newline, in US-ASCII.
        files.put("tamper/manifest.sig", (TamperGuard.hex(signer.sign()) + "\n").getBytes(StandardCharsets.US_ASCII));
        return files;
    }

    @Test
    public void manifestNotSignedByThePinnedKeyOrMissingIsRefused() throws Exception {
        assertFalse(TamperGuard.manifestOk(source(signedByAnotherKey())));
        for (String missing : new String[] {"tamper/manifest.json", "tamper/manifest.sig"}) {
            // The map is rebuilt on each pass because remove changes it.
            Map<String, byte[]> files = signedByAnotherKey();
            files.remove(missing);
            assertFalse(TamperGuard.manifestOk(source(files)));
        }
    }

    /**
     * The gate's certificate pin. The manifest step behind it always fails here (no manifest can be
     * signed for the pinned key), so the pin is asked directly.
     */
    private static boolean pinPasses(Signature... signers) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // Replaces the signing info on the package info that the app's own package manager
        // returns, so certOk reads these signers.
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(signers);
        // Clearing the cached state makes check run again. It must return false whatever the
        // signers, because the manifest step fails.
        Gate.set(0);
        assertFalse(TamperGuard.check(context));
        Method certOk = TamperGuard.class.getDeclaredMethod("certOk", Context.class);
        certOk.setAccessible(true);
        // certOk is static, so invoke takes a null receiver, and the boxed result is unboxed here.
        return (Boolean) certOk.invoke(null, context);
    }

    @Test
    public void certificatePinRefusesNoneSeveralOrAnotherCertificate() throws Exception {
        // Covers no signers, two signers, and one certificate that is not the pinned one. All
        // three must be refused.
        assertFalse(pinPasses());
        assertFalse(pinPasses(new Signature(new byte[] {1}), new Signature(new byte[] {2})));
        assertFalse(pinPasses(new Signature(new byte[] {1, 2, 3})));
    }
}
