// Jenkins stand-in: a password kept encrypted in configuration files and password fields, with an AES key of its
// own under JENKINS_HOME (secrets/hudson.util.Secret, made on first use).
package hudson.util;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jenkins.model.Jenkins;

public final class Secret {

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;

    private static SecretKeySpec key;

    private final String value;

    private Secret(String value) {
        this.value = value;
    }

    public String getPlainText() {
        return value;
    }

    /** The plain text, or "" for no secret. */
    public static String toString(Secret secret) {
        return secret == null ? "" : secret.value;
    }

    /** The form that a configuration file and a password field hold: "{" + Base64(IV + cipher text) + "}". */
    public String getEncryptedValue() {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF_8));
            byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            return "{" + Base64.getEncoder().encodeToString(data) + "}";
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decrypts an encrypted form; any other text, such as a typed or formerly saved password, is the secret itself. */
    public static Secret fromString(String data) {
        String text = data == null ? "" : data;
        if (text.startsWith("{") && text.endsWith("}")) {
            try {
                byte[] bytes = Base64.getDecoder().decode(text.substring(1, text.length() - 1));
                Cipher cipher = Cipher.getInstance(CIPHER);
                cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
                return new Secret(new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), UTF_8));
            } catch (IllegalArgumentException | GeneralSecurityException e) {
                // not encrypted with this key: plain text
            }
        }
        return new Secret(text);
    }

    private static synchronized SecretKeySpec key() {
        if (key == null) {
            File file = new File(Jenkins.get().getRootDir(), "secrets/hudson.util.Secret");
            try {
                if (!file.exists()) {
                    byte[] bytes = new byte[16];
                    new SecureRandom().nextBytes(bytes);
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), bytes);
                }
                key = new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return key;
    }

    /** Writes a secret to XML in its encrypted form and reads it back, or a plain value saved before. */
    public static final class ConverterImpl implements Converter {

        @Override
        public boolean canConvert(Class type) {
            return type == Secret.class;
        }

        @Override
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            writer.setValue(((Secret) source).getEncryptedValue());
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            return fromString(reader.getValue());
        }
    }
}
