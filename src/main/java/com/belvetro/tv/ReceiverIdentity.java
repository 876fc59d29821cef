package com.belvetro.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

/**
 * What the receiver shows and proves to computers: its TLS context, a stable id, its name and the
 * PIN. Loading is slow (RSA generation and the TLS self-test), so it runs off the UI thread.
 */
final class ReceiverIdentity {
    final SSLContext tls;
    // SHA-256 fingerprint of the certificate, so it stays as long as the identity file does.
    final String id;
    final String name;
    // Holds the PIN and, written by ReceiverServer, token.<clientId> and name.<clientId>.
    final SharedPreferences preferences;
    final SecureRandom random = new SecureRandom();
    private final PersistentPin.Store pinStore;

    ReceiverIdentity(Context context) throws Exception {
        SoftwareTlsIdentity software =
                SoftwareTlsIdentity.loadOrCreate(new File(context.getFilesDir(), "receiver-tls.bin"));
        tls = software.createContext();
        TlsSelfTest.verify(tls);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(software.getCertificate().getEncoded())) {
            hex.append(String.format("%02x", b & 0xff));
        }
        id = hex.toString();
        name = DeviceName.read(context);
        preferences = context.getSharedPreferences("receiver", Context.MODE_PRIVATE);
        pinStore = new PersistentPin.Store() {
            public String read() { return preferences.getString("pin", null); }
            public boolean save(String pin) { return preferences.edit().putString("pin", pin).commit(); }
        };
    }

    String pin() throws IOException {
        return PersistentPin.loadOrCreate(pinStore, random);
    }

    // A new PIN also forgets every pairing, so computers paired before must pair with the new PIN.
    String rotatePin() throws IOException {
        String pin = PersistentPin.rotate(pinStore, random);
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith("token.") || key.startsWith("name.")) editor.remove(key);
        }
        if (!editor.commit()) throw new IOException("无法清除已配对的电脑");
        return pin;
    }
}
