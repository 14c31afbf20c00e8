/*
 * Checks Ed25519Verify.verify against signatures from the JDK's Ed25519. The constructor makes a
 * key pair and signs a short JSON message. The tests then pass that signature unchanged, with one
 * bit flipped, with s raised by the group order, or with the signature or key cut short.
 */
package com.ralnevik.hamdastm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

import org.junit.Test;

/** Checked against signatures made by the JDK's own Ed25519. */
public class Ed25519VerifyTest {
    /**
     * The Ed25519 group order L. The base point has this order, so [s]B and [s + L]B are the same
     * point.
     */
    private static final BigInteger L =
            BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));

    private final byte[] message = "{\"index.html\":\"00\"}".getBytes(StandardCharsets.UTF_8);
    private final byte[] pub;
    private final byte[] sig;

    /**
     * JUnit builds a new instance for each test, so each test signs with its own fresh key pair.
     */
    public Ed25519VerifyTest() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] x509 = pair.getPublic().getEncoded();
        // An X.509-encoded Ed25519 public key ends with the raw 32-byte key, and verify takes that
        // raw form.
        pub = Arrays.copyOfRange(x509, x509.length - 32, x509.length);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(pair.getPrivate());
        signer.update(message);
        sig = signer.sign();
    }

    @Test
    public void acceptsTheJdksSignature() {
        assertTrue(Ed25519Verify.verify(message, sig, pub));
    }

    @Test
    public void refusesAChangedMessageOrSignature() {
        byte[] otherMessage = message.clone();
        otherMessage[0] ^= 1;
        assertFalse(Ed25519Verify.verify(otherMessage, sig, pub));
        for (int i : new int[] {0, 40}) { // in R, in s
            byte[] otherSig = sig.clone();
            otherSig[i] ^= 1;
            assertFalse(Ed25519Verify.verify(message, otherSig, pub));
        }
    }

    @Test
    public void refusesSAtOrAboveTheGroupOrder() {
        // s + L passes the curve equation like s itself: only the range check refuses it.
        byte[] s = Arrays.copyOfRange(sig, 32, 64);
        reverse(s, 0);
        // Because s < L, the sum stays below 2L. With a bitLength of 253, toByteArray gives 253/8
        // + 1 = 32 bytes and adds no sign byte.
        byte[] big = new BigInteger(1, s).add(L).toByteArray(); // in [2^252, 2^253): 32 bytes
        byte[] malleable = sig.clone();
        System.arraycopy(big, 0, malleable, 32, 32);
        // Puts the 32 copied bytes back into little-endian order where s was, and leaves R in
        // bytes 0 to 31 unchanged.
        reverse(malleable, 32);
        assertFalse(Ed25519Verify.verify(message, malleable, pub));
    }

    @Test
    public void refusesWrongLengths() {
        assertFalse(Ed25519Verify.verify(message, Arrays.copyOf(sig, 63), pub));
        assertFalse(Ed25519Verify.verify(message, sig, Arrays.copyOf(pub, 31)));
    }

    /** Reverses b from index from to its end: little-endian to big-endian and back. */
    private static void reverse(byte[] b, int from) {
        // The indices walk in from both ends and stop when they meet. For from = 32 on a 64-byte
        // array, this swaps 32 with 63, 33 with 62, and so on.
        for (int i = from, j = b.length - 1; i < j; i++, j--) {
            byte t = b[i];
            b[i] = b[j];
            b[j] = t;
        }
    }
}
