/*
 * Stores one string token for JavaScript, encrypted with AES-GCM under a Keystore key. set
 * encrypts the value and saves "IV:ciphertext" in Base64 under one preference key. get splits and
 * decrypts that blob. clear deletes it. key() creates the key on first use and reuses it
 * afterwards.
 */
package com.ralnevik.hamdastm;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Secure token store: a single token kept in app-private SharedPreferences,
 *  encrypted with an AES-GCM key held in the Android Keystore. Exposed to JS
 *  as SecureToken.{get,set,clear}. Failures reject with a fixed generic
 *  message; no secrets, tokens, or exception details are logged. */
@CapacitorPlugin(name = "SecureToken")
public class SecureTokenPlugin extends Plugin {
    /**
     * The Keystore alias, the preferences file name and the entry name; changing any of them
     * orphans existing stored tokens.
     */
    private static final String ALIAS = "hs_token_key";
    private static final String PREF = "hs_secure";
    private static final String KEY = "t";

    private SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with null parameters, before its aliases can be
        // queried.
        ks.load(null);
        if (ks.containsAlias(ALIAS)) return (SecretKey) ks.getKey(ALIAS, null);
        // A 256-bit key limited to GCM without padding, for encryption and decryption; the ciphers
        // below must request exactly this mode.
        KeyGenParameterSpec.Builder skb =
                new KeyGenParameterSpec.Builder(
                        ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);
        KeyGenerator kg = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        kg.init(skb.build());
        return kg.generateKey();
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void set(PluginCall call) {
        String value = call.getString("value");
        if (value == null) { call.reject("no value"); return; }
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            // The IV is generated by the cipher at init and read back with getIV, so each set uses
            // a new IV.
            byte[] enc = c.doFinal(value.getBytes("UTF-8"));
            // Base64 never emits ':', so get can split the blob on the first separator.
            String blob = Base64.encodeToString(c.getIV(), Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(enc, Base64.NO_WRAP);
            // commit writes synchronously and reports success, so a failed write rejects instead
            // of resolving.
            if (!prefs().edit().putString(KEY, blob).commit()) {
                call.reject("write failed"); return; // never claim success without persisting
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("secure set failed"); // generic: no secret/exception logged
        }
    }

    @PluginMethod
    public void get(PluginCall call) {
        try {
            String blob = prefs().getString(KEY, null);
            JSObject ret = new JSObject();
            // A missing entry resolves with value null rather than rejecting.
            if (blob == null) { ret.put("value", JSONObject.NULL); call.resolve(ret); return; }
            String[] parts = blob.split(":");
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits; an altered IV or ciphertext makes doFinal throw,
            // which rejects the call.
            c.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            byte[] dec = c.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
            ret.put("value", new String(dec, "UTF-8"));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("secure get failed"); // decryption or parse failure
        }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // After removal, get resolves with value null.
        prefs().edit().remove(KEY).commit();
        call.resolve();
    }
}
