/*
 * Walks the SAML certificate upgrade through SDPSamlUtil on a temp server home. A SHA1withRSA
 * certificate placed at conf/saml/sp.cer is detected, cleared, replaced by a generated
 * SHA256withRSA one and copied out. Each step checks the state the previous one left, so the calls
 * must run in this order.
 */
package com.calvodex.servicedesk.authentication.saml.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.servicedesk.tools.TestServerHome;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SDPSamlUtilTest {
	@Test
	void sha1CertificateIsReplacedBySha256AndWrittenOut(@TempDir Path home) throws Exception {
		TestServerHome.create(home);
		// Only the certificate is written, with no key. clearSPCertificate still succeeds because
		// it deletes each file only if it is present.
		storeSha1Certificate(Files.createDirectories(home.resolve("conf/saml")).resolve("sp.cer"));
		SDPSamlUtil samlUtil = SDPSamlUtil.getInstance();
		assertEquals("SHA1withRSA", samlUtil.getCertificateAttributes(samlUtil.checkForCertificateExists("getCertificateContent")).getString("sigAlgName"));

		samlUtil.clearSPCertificate();
		assertNull(samlUtil.checkForCertificateExists("getCertificateContent"));

		samlUtil.generateCertificate();
		String newCertificate = samlUtil.checkForCertificateExists("getCertificateContent");
		assertEquals("SHA256withRSA", samlUtil.getCertificateAttributes(newCertificate).getString("sigAlgName"));

		// The conf/SamlCertUpgrade folder does not exist yet, so this also checks that
		// writeCertToFile creates it.
		Path exported = home.resolve("conf/SamlCertUpgrade/sdp_public_new.cer");
		samlUtil.writeCertToFile(exported.toString());
		assertEquals(newCertificate, Files.readString(exported));
	}

	private static void storeSha1Certificate(Path path) throws Exception {
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(2048);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();
		X500Name subject = new X500Name("CN=Old SAML Service Provider");
		Date now = new Date();
		// Serial 1 and a one-day validity are enough, because the test reads only the signature
		// algorithm, not the dates.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, now, new Date(now.getTime() + 86400000L), subject, keyPair.getPublic());
		try (JcaPEMWriter writer = new JcaPEMWriter(Files.newBufferedWriter(path))) {
			writer.writeObject(builder.build(new JcaContentSignerBuilder("SHA1withRSA").build(keyPair.getPrivate())));
		}
	}
}
