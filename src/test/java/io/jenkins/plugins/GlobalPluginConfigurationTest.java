/*
 * Checks the global connection settings: that they persist to JENKINS_HOME and reload into a fresh
 * instance, that empty fields warn, and that the connection test reaches the core service, reports
 * its refusals and needs a permission. Host's static block has already set the settings and
 * started the service, because the field initializer calls Host.descriptor.
 */
package io.jenkins.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.util.FormValidation;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.Test;

class GlobalPluginConfigurationTest {

    private final GlobalPluginConfiguration configuration = Host.descriptor(GlobalPluginConfiguration.class);

    @Test
    void settingsAreSavedAndLoadedByANewInstance() throws Exception {
        // Host set them through the setters
        GlobalPluginConfiguration loaded = new GlobalPluginConfiguration();
        // A new instance sees these values, so the setters saved them and construction reads them
        // back.
        assertEquals(Host.URL, loaded.getUrl());
        assertEquals(Host.WEB_URL, loaded.getWebUrl());
        assertEquals("jenkins", loaded.getUser());
        assertEquals("secret", loaded.getPassword().getPlainText());
        // The file sits in the temporary JENKINS_HOME that Host set, and it is named after the
        // class.
        String saved = Files.readString(Path.of(System.getProperty("JENKINS_HOME"), GlobalPluginConfiguration.class.getName() + ".xml"));
        // The password must not appear as plain element text; the saved XML is shown when it does.
        assertFalse(saved.contains(">secret<"), saved);
    }

    @Test
    void checksWarnOnEmptyValues() {
        assertEquals("Please specify the HTTP address of the XDM core service.", configuration.doCheckUrl("").getMessage());
        assertEquals("Please specify the HTTP address of the XDM UI.", configuration.doCheckWebUrl(null).getMessage());
        assertEquals(FormValidation.Kind.WARNING, configuration.doCheckUser("").kind);
        assertEquals(FormValidation.Kind.OK, configuration.doCheckUrl(Host.URL).kind);
    }

    @Test
    void testConnectionListsCredentials() throws Exception {
        FormValidation success = configuration.doTestConnection(Host.URL, "jenkins", "secret");
        assertEquals(FormValidation.Kind.OK, success.kind);
        assertEquals("Success", success.getMessage());
        // the form sends a saved password back encrypted
        assertEquals("Success", configuration.doTestConnection(Host.URL, "jenkins", configuration.getPassword().getEncryptedValue()).getMessage());
        // Run as a caller with no permissions, the connection test must throw SecurityException.
        assertThrows(SecurityException.class, () -> Jenkins.get().callAs(Set.of(),
                () -> configuration.doTestConnection(Host.URL, "jenkins", "secret")));

        FormValidation refused = configuration.doTestConnection(Host.URL, "jenkins", "wrong");
        assertEquals(FormValidation.Kind.ERROR, refused.kind);
        // The service answers 401 for a wrong password, and the form shows that answer behind the
        // "Client error : " prefix.
        assertTrue(refused.getMessage().startsWith("Client error : 401"), refused.getMessage());

        int closedPort;
        // Binding port 0 takes a free port. Closing the socket leaves nothing listening there for
        // the request below.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        FormValidation nothingListening = configuration.doTestConnection("http://localhost:" + closedPort, "jenkins", "secret");
        assertTrue(nothingListening.getMessage().startsWith("Client error : I/O error"), nothingListening.getMessage());
    }
}
