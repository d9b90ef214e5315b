package drarania.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class ConfigurationPatchTest {

	private static final String CA = "-----BEGIN CERTIFICATE-----\nMIIBszCCAVmgAwIBAgIU\nQ2FjZXJ0aWZpY2F0ZQ==\n-----END CERTIFICATE-----\n";

	private static ConfigurationPatch patch(String config, String... template) throws Exception {
		File file = new File("target/patch-test.ovpn");
		FileUtils.writeLines(file, Arrays.asList(template));
		ConfigurationPatch patch = new ConfigurationPatch(file.getPath(), config);
		patch.processTemplate();
		return patch;
	}

	private static Set<String> options(ConfigurationPatch patch) {
		return new HashSet<String>(Arrays.asList(patch.buildCommandLineParametersString().split("(?=--)")));
	}

	@Test
	void aTemplateWithInlineCertificatesBecomesACommandLineAndPemFiles() throws Exception {
		ConfigurationPatch patch = patch(null, "# drarania", "client", "dev tun", "proto tcp-client",
				"remote vpn.example 1194 # the server", "auth-user-pass", ";comment", "<ca>", CA + "</ca>",
				"<cert>", CA + "</cert>", "<key>", "-----BEGIN PRIVATE KEY-----\nMC4CAQAw\n-----END PRIVATE KEY-----", "</key>");

		assertTrue(patch.isAuthenticationRequired());
		assertEquals(new HashSet<String>(Arrays.asList("--client ", "--dev tun ", "--proto tcp-client ",
				"--remote vpn.example 1194 ", "--auth-user-pass ")), options(patch));
		assertEquals(CA, FileUtils.readFileToString(new File(patch.getCAFileName()), "UTF-8"));
		assertEquals(CA, FileUtils.readFileToString(new File(patch.getCertFileName()), "UTF-8"));
		assertEquals("-----BEGIN PRIVATE KEY-----\nMC4CAQAw\n-----END PRIVATE KEY-----\n",
				FileUtils.readFileToString(new File(patch.getKeyFileName()), "UTF-8"));
	}

	@Test
	void aConfigurationStringSetsDeviceProtocolAndPort() throws Exception {
		ConfigurationPatch patch = patch("e1194u.example", "client", "dev tap", "proto udp",
				"remote vpn1.example 443", "remote vpn2.example 443");

		assertFalse(patch.isAuthenticationRequired());
		assertEquals(new HashSet<String>(Arrays.asList("--client ", "--dev tun ", "--proto tcp ",
				"--remote vpn1.example 1194 ", "--remote vpn2.example 1194 ")), options(patch));
		assertEquals(new HashSet<String>(Arrays.asList("--client ", "--dev tap ", "--proto udp ", "--remote vpn1.example 1194 ")),
				options(patch("71194b.example", "client", "dev tun", "proto tcp", "remote vpn1.example 443")));
		// a port above a short's range
		assertTrue(options(patch("a40000o.example", "client", "remote vpn1.example 443")).contains("--remote vpn1.example 40000 "));
	}

	@Test
	void aTemplateThatCannotBeReadLeavesNoPatch() {
		ConfigurationPatch patch = new ConfigurationPatch("target/no-such-template.ovpn");
		patch.processTemplate();
		assertFalse(patch.isPatchAvailable());
	}
}
