/*
 * Creates, stores and reloads the receiver's RSA key and self-signed certificate, and turns them
 * into a server SSLContext. loadOrCreate reads an existing file, or generates a 2048-bit key pair,
 * builds a DER certificate with the small encoding helpers, writes both to a private temp file,
 * renames it into place and reads it back. The file holds a magic int, then the PKCS#8 key and the
 * certificate as length-prefixed blocks.
 */
package com.belvetro.tv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Self-signed 2048-bit RSA TLS identity of the receiver, kept in a private file
 * and generated on first use.
 */
public final class SoftwareTlsIdentity {
  private static final int MAGIC = 0x53535433;

  private final PrivateKey privateKey;
  private final X509Certificate certificate;

  private SoftwareTlsIdentity(PrivateKey privateKey, X509Certificate certificate) {
    this.privateKey = privateKey;
    this.certificate = certificate;
  }

  /**
   * Synchronized so two callers in one process cannot both find the file missing and each write a
   * different identity. An existing file is never regenerated; if it fails to read, the exception
   * propagates.
   */
  public static synchronized SoftwareTlsIdentity loadOrCreate(File file) throws Exception {
    if (file.exists()) return read(file);
    // The absolute form is needed because a bare relative name has no parent; a null parent or an
    // uncreatable directory stops before any key is generated.
    File dir = file.getAbsoluteFile().getParentFile();
    if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
      throw new IOException("无法准备加密接收器存储目录");
    }
    SecureRandom random = new SecureRandom();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048, random);
    KeyPair keys = generator.generateKeyPair();
    SoftwareTlsIdentity created = new SoftwareTlsIdentity(keys.getPrivate(),
        createCertificate(keys, random));

    // Write to a private temporary file, flush it to disk and only then
    // rename it over the final identity file.
    File temp = File.createTempFile("screenshare-tls-", ".tmp", dir);
    // Permissions are narrowed before any key bytes are written, so the key never sits in a file
    // others can read.
    makePrivate(temp);
    try {
      FileOutputStream output = new FileOutputStream(temp);
      try {
        DataOutputStream data = new DataOutputStream(output);
        data.writeInt(MAGIC);
        writeBytes(data, keys.getPrivate().getEncoded());
        writeBytes(data, created.certificate.getEncoded());
        data.flush();
        // Forces the bytes to the device before the rename, so the final name never points at a
        // partly written file.
        output.getFD().sync();
      } finally {
        output.close();
      }
      if (!temp.renameTo(file)) throw new IOException("无法保存加密接收器身份");
      makePrivate(file);
    } finally {
      // Only a failed rename or an exception leaves the temp file here; after a successful rename
      // it no longer exists.
      if (temp.exists()) temp.delete();
    }
    // Reading back runs the full validation on what was actually stored.
    return read(file);
  }

  private static SoftwareTlsIdentity read(File file) throws Exception {
    // Oversized files are rejected before anything is read.
    if (file.length() > 32768L) throw new IOException("加密接收器身份文件过长");
    DataInputStream input = new DataInputStream(new FileInputStream(file));
    try {
      if (input.readInt() != MAGIC) throw new IOException("加密接收器身份格式无效");
      byte[] privateDer = readBytes(input);
      byte[] certificateDer = readBytes(input);
      if (input.read() != -1) throw new IOException("加密接收器身份包含多余数据");
      PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
          new PKCS8EncodedKeySpec(privateDer));
      X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(certificateDer));
      // Confirms the certificate is intact and signed by its own key.
      cert.verify(cert.getPublicKey());
      // Signing a fixed probe with the stored key and verifying it with the certificate's public
      // key proves the two form one key pair; a key paired with another certificate fails here.
      byte[] probe = "ScreenShare identity consistency".getBytes(StandardCharsets.US_ASCII);
      Signature signer = Signature.getInstance("SHA256withRSA");
      signer.initSign(key);
      signer.update(probe);
      byte[] signature = signer.sign();
      signer.initVerify(cert.getPublicKey());
      signer.update(probe);
      if (!signer.verify(signature)) throw new IOException("加密接收器身份不匹配");
      return new SoftwareTlsIdentity(key, cert);
    } finally {
      input.close();
    }
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  /**
   * load(null, null) initialises an empty in-memory store, which must happen before setKeyEntry.
   * The key is stored and unlocked with an empty password, null trust managers keep the provider
   * defaults, and each call returns a new context.
   */
  public SSLContext createContext() throws Exception {
    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
    store.load(null, null);
    char[] noPassword = new char[0];
    store.setKeyEntry("screenshare", privateKey, noPassword,
        new Certificate[]{certificate});
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(
        KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, noPassword);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), null, new SecureRandom());
    return context;
  }

  /**
   * Clears read and write for everyone, then grants both back to the owner only; any step
   * reporting failure throws.
   */
  private static void makePrivate(File file) throws IOException {
    // Windows has no POSIX file permissions; elsewhere restrict to the owner.
    if (File.separatorChar == '\\') return;
    if (!file.setReadable(false, false) || !file.setWritable(false, false)
        || !file.setReadable(true, true) || !file.setWritable(true, true)) {
      throw new IOException("无法保护加密接收器身份文件");
    }
  }

  /**
   * A block is a 4-byte big-endian length plus the bytes; the 1..16384 range matches what
   * readBytes accepts.
   */
  private static void writeBytes(DataOutputStream output, byte[] bytes) throws IOException {
    if (bytes == null || bytes.length < 1 || bytes.length > 16384) {
      throw new IOException("加密接收器身份长度无效");
    }
    output.writeInt(bytes.length);
    output.write(bytes);
  }

  private static byte[] readBytes(DataInputStream input) throws IOException {
    int length = input.readInt();
    // Checked before allocating, so a corrupt length cannot request a huge array; readFully throws
    // EOFException on a short file.
    if (length < 1 || length > 16384) throw new IOException("加密接收器身份长度无效");
    byte[] bytes = new byte[length];
    input.readFully(bytes);
    return bytes;
  }

  // Builds a minimal self-signed DER X.509 v3 certificate with basic
  // constraints, key usage and ServerAuth EKU extensions.
  private static X509Certificate createCertificate(
      KeyPair keys, SecureRandom random) throws Exception {
    byte[] sha256Rsa = sequence(tag(6, hex("2A864886F70D01010B")), tag(5, new byte[0]));
    byte[] commonName = sequence(tag(6, hex("550403")),
        tag(12, "ScreenShare Receiver".getBytes(StandardCharsets.UTF_8)));
    byte[] name = sequence(tag(49, commonName));
    Calendar expiry = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
    expiry.add(Calendar.YEAR, 25);
    // Validity runs from one day before now to 25 years after now.
    byte[] validity = sequence(time(new Date(System.currentTimeMillis() - 86400000L)),
        time(expiry.getTime()));
    byte[] serial = new byte[16];
    random.nextBytes(serial);
    // Clearing the top bit stops BigInteger.toByteArray adding a sign byte, and setting the low
    // bit keeps the first byte non-zero so none is dropped: the serial is always exactly 16 bytes
    // and never zero.
    serial[0] &= 0x7f;
    serial[0] |= 0x01;
    // Tag 163 wraps the extension list; the first two extensions carry a critical flag of 0xff,
    // and each value sits inside an OCTET STRING (tag 4).
    byte[] extensions = tag(163, sequence(
        sequence(tag(6, hex("551D13")), tag(1, new byte[]{(byte) 0xff}),
            tag(4, sequence())),
        sequence(tag(6, hex("551D0F")), tag(1, new byte[]{(byte) 0xff}),
            tag(4, tag(3, new byte[]{7, (byte) 0x80}))),
        sequence(tag(6, hex("551D25")), tag(4, sequence(
            tag(6, hex("2B06010505070301")))))));
    // Tag 160 holds the version as integer 2; name appears twice, as issuer and subject.
    byte[] tbs = sequence(tag(160, tag(2, new byte[]{2})), tag(2,
        new BigInteger(1, serial).toByteArray()), sha256Rsa, name,
        validity, name, keys.getPublic().getEncoded(), extensions);

    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(keys.getPrivate(), random);
    signer.update(tbs);
    byte[] rawSignature = signer.sign();
    // A BIT STRING starts with its count of unused bits, here a leading zero byte.
    byte[] bitString = new byte[rawSignature.length + 1];
    System.arraycopy(rawSignature, 0, bitString, 1, rawSignature.length);
    byte[] der = sequence(tbs, sha256Rsa, tag(3, bitString));
    X509Certificate created = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(der));
    created.verify(keys.getPublic());
    return created;
  }

  private static byte[] time(Date value) {
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
    calendar.setTime(value);
    // Years 1950 to 2049 use two-digit UTCTime (tag 23), others four-digit GeneralizedTime (tag
    // 24), so a 25-year expiry may switch forms.
    boolean generalized = calendar.get(Calendar.YEAR) < 1950
        || calendar.get(Calendar.YEAR) >= 2050;
    SimpleDateFormat format = new SimpleDateFormat(
        generalized ? "yyyyMMddHHmmss'Z'" : "yyMMddHHmmss'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return tag(generalized ? 24 : 23, format.format(value).getBytes(StandardCharsets.US_ASCII));
  }

  private static byte[] sequence(byte[]... items) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    for (byte[] item : items) output.write(item, 0, item.length);
    return tag(48, output.toByteArray());
  }

  /**
   * Lengths under 128 take one byte; longer ones write 0x80 plus the number of length bytes, then
   * the length big-endian, e.g. 300 gives 0x82 0x01 0x2C.
   */
  private static byte[] tag(int value, byte[] content) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    output.write(value);
    if (content.length < 128) {
      output.write(content.length);
    } else {
      int length = content.length;
      int octets = 0;
      while (length > 0) {
        octets++;
        length >>>= 8;
      }
      output.write(0x80 | octets);
      for (int i = octets - 1; i >= 0; i--) {
        output.write((content.length >>> (i * 8)) & 0xff);
      }
    }
    output.write(content, 0, content.length);
    return output.toByteArray();
  }

  private static byte[] hex(String value) {
    byte[] bytes = new byte[value.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
    }
    return bytes;
  }
}
