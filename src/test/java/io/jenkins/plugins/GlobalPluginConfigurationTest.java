package io.jenkins.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.util.FormValidation;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class GlobalPluginConfigurationTest {

    private final GlobalPluginConfiguration configuration = Host.descriptor(GlobalPluginConfiguration.class);

    @Test
    void settingsAreSavedAndLoadedByANewInstance() {
        // Host set them through the setters
        GlobalPluginConfiguration loaded = new GlobalPluginConfiguration();
        assertEquals(Host.URL, loaded.getUrl());
        assertEquals(Host.WEB_URL, loaded.getWebUrl());
        assertEquals("jenkins", loaded.getUser());
        assertEquals("secret", loaded.getPassword());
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

        FormValidation refused = configuration.doTestConnection(Host.URL, "jenkins", "wrong");
        assertEquals(FormValidation.Kind.ERROR, refused.kind);
        assertTrue(refused.getMessage().startsWith("Client error : 401"), refused.getMessage());

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        FormValidation nothingListening = configuration.doTestConnection("http://localhost:" + closedPort, "jenkins", "secret");
        assertTrue(nothingListening.getMessage().startsWith("Client error : I/O error"), nothingListening.getMessage());
    }
}
