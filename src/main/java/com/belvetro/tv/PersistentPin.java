/*
 * Keeps a six-digit PIN in a Store. loadOrCreate reuses a stored value that is exactly six ASCII
 * digits, and otherwise calls rotate. rotate draws a fresh PIN, redraws on a match with the
 * current one and fails if saving fails.
 */
package com.belvetro.tv;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;

final class PersistentPin {
    interface Store {
        String read();
        boolean save(String pin);
    }

    private PersistentPin() {
    }

    static String loadOrCreate(Store store, SecureRandom random) throws IOException {
        String current = store.read();
        if (current != null && current.matches("[0-9]{6}")) return current;
        return rotate(store, random);
    }

    // Generates a new six-digit PIN that differs from the stored one.
    static String rotate(Store store, SecureRandom random) throws IOException {
        String current = store.read();
        String pin;
        do {
            // A draw of 42 becomes "000042", so every PIN has six digits.
            pin = String.format(Locale.US, "%06d", random.nextInt(1_000_000));
        } while (pin.equals(current));
        if (!store.save(pin)) throw new IOException("无法保存电视配对码");
        return pin;
    }
}
