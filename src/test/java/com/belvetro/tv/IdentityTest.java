package com.belvetro.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.SecureRandom;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

// PersistentPin, DeviceName, SoftwareTlsIdentity and ReceiverIdentity: what the receiver shows and proves.
@RunWith(RobolectricTestRunner.class)
public class IdentityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static final class MemoryStore implements PersistentPin.Store {
        String pin;
        boolean saves = true;

        MemoryStore(String pin) { this.pin = pin; }
        public String read() { return pin; }
        public boolean save(String value) {
            if (saves) pin = value;
            return saves;
        }
    }

    @Test
    public void storedPinIsKeptAndAnythingElseReplaced() throws Exception {
        SecureRandom random = new SecureRandom();
        assertEquals("012345", PersistentPin.loadOrCreate(new MemoryStore("012345"), random));
        for (String stored : new String[]{null, "12345", "1234567", "12a456"}) {
            MemoryStore store = new MemoryStore(stored);
            String pin = PersistentPin.loadOrCreate(store, random);
            assertTrue(pin, pin.matches("[0-9]{6}"));
            assertEquals(pin, store.pin);
        }
    }

    @Test
    public void rotateAlwaysChangesThePinAndFailsWhenItCannotSave() throws Exception {
        // The first draw repeats the stored PIN, so rotate must draw again.
        SecureRandom repeating = new SecureRandom() {
            int draws;
            @Override public int nextInt(int bound) { return draws++ == 0 ? 42 : 654321; }
        };
        MemoryStore store = new MemoryStore("000042");
        assertEquals("654321", PersistentPin.rotate(store, repeating));
        assertEquals("654321", store.pin);
        store.saves = false;
        assertEquals("无法保存电视配对码", assertThrows(IOException.class,
                () -> PersistentPin.rotate(store, new SecureRandom())).getMessage());
    }

    @Test
    public void deviceNameFallsBackAndIsCleaned() {
        Application context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        Settings.Secure.putString(resolver, "bluetooth_name", "蓝牙名");
        Settings.Global.putString(resolver, Settings.Global.DEVICE_NAME, " 客厅\u0007电视 ");
        assertEquals("客厅电视", DeviceName.read(context));
        Settings.Global.putString(resolver, Settings.Global.DEVICE_NAME, " \n ");
        assertEquals("蓝牙名", DeviceName.read(context));
        Settings.Secure.putString(resolver, "bluetooth_name", null);
        ShadowBuild.setModel("M".repeat(70));
        assertEquals("M".repeat(64), DeviceName.read(context));
        ShadowBuild.setModel(" ");
        assertEquals("Android", DeviceName.read(context));
    }

    @Test
    public void tlsIdentityLoadsBackAndADamagedOneIsNotReplaced() throws Exception {
        File file = new File(folder.getRoot(), "dir/identity.bin");
        SoftwareTlsIdentity created = SoftwareTlsIdentity.loadOrCreate(file);
        SoftwareTlsIdentity loaded = SoftwareTlsIdentity.loadOrCreate(file);
        assertEquals(created.getCertificate(), loaded.getCertificate());
        TlsSelfTest.verify(loaded.createContext());

        try (RandomAccessFile damage = new RandomAccessFile(file, "rw")) {
            damage.seek(100);
            damage.write(damage.read() ^ 0xff);
        }
        byte[] damaged = Files.readAllBytes(file.toPath());
        assertThrows(Exception.class, () -> SoftwareTlsIdentity.loadOrCreate(file));
        assertArrayEquals(damaged, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void receiverIdentityKeepsItsIdAndPin() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ReceiverIdentity first = new ReceiverIdentity(context);
        ReceiverIdentity second = new ReceiverIdentity(context);
        assertTrue(first.id, first.id.matches("[0-9a-f]{64}"));
        assertEquals(first.id, second.id);
        assertEquals(first.pin(), second.pin());
    }
}
