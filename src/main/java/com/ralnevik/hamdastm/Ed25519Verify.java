/*
 * Verifies Ed25519 signatures using affine curve arithmetic on BigInteger values. The verify
 * method decodes the point R from the signature and the public key A into (x, y) pairs through
 * decode and recoverX. It hashes R, A and the message with SHA-512 to get h, then accepts only
 * when s·B equals R + h·A. Any malformed input, including an exception thrown inside, gives false.
 */
package com.ralnevik.hamdastm;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Minimal Ed25519 signature verification in pure Java.
 * Only the public key is used here.
 */
final class Ed25519Verify {

    private static final BigInteger TWO = BigInteger.valueOf(2);
    /**
     * Field prime 2^255 − 19; every coordinate is reduced modulo P.
     */
    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    /**
     * Group order: the signature scalar s must be below it, and the hash h is reduced by it.
     */
    private static final BigInteger L = BigInteger.ONE.shiftLeft(252)
            .add(new BigInteger("27742317777372353535851937790883648493"));
    /**
     * Curve constant d = −121665/121666 mod P, used by recoverX and add.
     */
    private static final BigInteger D = BigInteger.valueOf(-121665)
            .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    /**
     * A square root of −1 mod P, used by recoverX to correct a candidate root.
     */
    private static final BigInteger I = TWO.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
    /** base point B */
    private static final BigInteger[] B;

    static {
        // Base point y = 4/5 mod P; its x is the root with the low bit clear (sign 0).
        BigInteger by = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P);
        B = new BigInteger[] { recoverX(by, 0), by };
    }

    /**
     * Reads len bytes as an unsigned little-endian integer by reversing them for BigInteger; bytes
     * {0x01, 0x02} give 0x0201 = 513.
     */
    private static BigInteger le(byte[] a, int off, int len) {
        byte[] r = new byte[len];
        for (int i = 0; i < len; i++) r[i] = a[off + len - 1 - i];
        return new BigInteger(1, r);
    }

    /**
     * Solves x² = (y² − 1)/(d·y² + 1), then returns the root whose low bit matches sign, or null
     * when no root exists.
     */
    private static BigInteger recoverX(BigInteger y, int sign) {
        BigInteger y2 = y.multiply(y).mod(P);
        BigInteger xx = y2.subtract(BigInteger.ONE)
                .multiply(D.multiply(y2).add(BigInteger.ONE).modInverse(P)).mod(P);
        BigInteger x = xx.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P); // (p+3)/8
        if (!x.multiply(x).subtract(xx).mod(P).equals(BigInteger.ZERO)) {
            x = x.multiply(I).mod(P);
        }
        if (!x.multiply(x).subtract(xx).mod(P).equals(BigInteger.ZERO)) return null;
        boolean odd = x.testBit(0);
        boolean want = sign == 1;
        if (odd != want) x = P.subtract(x);
        return x;
    }

    /**
     * Copies 32 bytes so that clearing the top sign bit does not alter the caller's array; a y at
     * or above P is rejected.
     */
    private static BigInteger[] decode(byte[] s, int off) {
        byte[] b = new byte[32];
        System.arraycopy(s, off, b, 0, 32);
        int sign = (b[31] >> 7) & 1;
        b[31] &= 0x7F;
        BigInteger y = le(b, 0, 32);
        if (y.compareTo(P) >= 0) return null;
        BigInteger x = recoverX(y, sign);
        if (x == null) return null;
        return new BigInteger[] { x, y };
    }

    /**
     * Twisted Edwards addition with a = −1; the same formula doubles a point when P1 equals P2.
     */
    private static BigInteger[] add(BigInteger[] P1, BigInteger[] P2) {
        BigInteger x1 = P1[0], y1 = P1[1], x2 = P2[0], y2 = P2[1];
        BigInteger dxy = D.multiply(x1).multiply(x2).multiply(y1).multiply(y2).mod(P);
        BigInteger x3 = x1.multiply(y2).add(x2.multiply(y1))
                .multiply(BigInteger.ONE.add(dxy).mod(P).modInverse(P)).mod(P);
        BigInteger y3 = y1.multiply(y2).add(x1.multiply(x2))
                .multiply(BigInteger.ONE.subtract(dxy).mod(P).modInverse(P)).mod(P);
        return new BigInteger[] { x3, y3 };
    }

    /**
     * Double-and-add from the top bit: s = 5 (101b) goes identity → B → 2B → 5B; s = 0 returns the
     * identity (0, 1).
     */
    private static BigInteger[] mul(BigInteger[] pt, BigInteger s) {
        BigInteger[] q = new BigInteger[] { BigInteger.ZERO, BigInteger.ONE }; // identity
        for (int i = s.bitLength() - 1; i >= 0; i--) {
            q = add(q, q);
            if (s.testBit(i)) q = add(q, pt);
        }
        return q;
    }

    static boolean verify(byte[] message, byte[] sig, byte[] pub) {
        if (sig == null || pub == null || sig.length != 64 || pub.length != 32) return false;
        try {
            BigInteger[] R = decode(sig, 0);
            BigInteger[] A = decode(pub, 0);
            if (R == null || A == null) return false;
            BigInteger s = le(sig, 32, 32);
            if (s.compareTo(L) >= 0) return false;

            MessageDigest sha = MessageDigest.getInstance("SHA-512");
            sha.update(sig, 0, 32);
            sha.update(pub, 0, 32);
            sha.update(message);
            BigInteger h = le(sha.digest(), 0, 64).mod(L);

            BigInteger[] sB = mul(B, s);
            BigInteger[] R2 = add(R, mul(A, h));
            return sB[0].equals(R2[0]) && sB[1].equals(R2[1]);
        } catch (Exception e) {
            return false;
        }
    }
}
