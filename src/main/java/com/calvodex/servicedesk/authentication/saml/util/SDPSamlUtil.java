/*
 * Manages the SAML service provider certificate and key files in the conf/saml folder of the
 * server home, whose location SDDataManager derives from the working directory.
 * checkForCertificateExists reads the current certificate as PEM text, and
 * getCertificateAttributes reports its signature algorithm. clearSPCertificate deletes both files,
 * generateCertificate writes a new self-signed pair, and writeCertToFile copies the certificate
 * elsewhere. The test calls them in that order to move from a SHA1withRSA certificate to a
 * SHA256withRSA one.
 */
package com.calvodex.servicedesk.authentication.saml.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

/**
 * The SAML service provider certificate, kept in the server home as conf/saml/sp.cer (X.509, PEM)
 * with its key conf/saml/sp.key (PKCS#8, PEM).
 */
public class SDPSamlUtil {
	private static final Logger LOGGER = Logger.getLogger(SDPSamlUtil.class.getName());
	private static final SDPSamlUtil INSTANCE = new SDPSamlUtil();
	/**
	 * Validity is 3650 days, about ten years, counted from the moment generateCertificate runs.
	 */
	private static final Duration VALIDITY = Duration.ofDays(3650);

	public static SDPSamlUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Both paths are rebuilt on every call rather than cached, so they follow the current
	 * user.dir, which the tests reset for each temp server home.
	 */
	private Path getCertificatePath() {
		return Paths.get(SDDataManager.getInstance().getConfDir(), "saml", "sp.cer");
	}

	private Path getKeyPath() {
		return Paths.get(SDDataManager.getInstance().getConfDir(), "saml", "sp.key");
	}

	/** The SP certificate's PEM text, or null when there is none. */
	public String checkForCertificateExists(String operation) throws IOException {
		// The operation argument is used only in this log line.
		LOGGER.log(Level.INFO, "Checking the SP certificate for {0}", operation);
		Path certificatePath = getCertificatePath();
		// A missing file gives null rather than an exception. Files.readString decodes the text as
		// UTF-8.
		return Files.exists(certificatePath) ? Files.readString(certificatePath) : null;
	}

	public JSONObject getCertificateAttributes(String certificatePem) throws CertificateException {
		// The X.509 CertificateFactory accepts the Base64 PEM form as well as DER. A null argument
		// fails here with a NullPointerException from getBytes.
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(certificatePem.getBytes(StandardCharsets.US_ASCII)));
		JSONObject attributes = new JSONObject();
		// Only the signature algorithm name is reported, for example SHA256withRSA for a
		// certificate made by generateCertificate.
		attributes.put("sigAlgName", certificate.getSigAlgName());
		return attributes;
	}

	public void clearSPCertificate() throws IOException {
		// deleteIfExists means clearing succeeds whether or not either file is present.
		Files.deleteIfExists(getCertificatePath());
		Files.deleteIfExists(getKeyPath());
	}

	/** Makes a new RSA 2048 key pair and a self-signed certificate signed with SHA256withRSA. */
	public void generateCertificate() throws Exception {
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(2048);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();
		X500Name subject = new X500Name("CN=SAML Service Provider");
		Instant now = Instant.now();
		// The issuer and the subject are the same name, which makes the certificate self-signed.
		// The serial is a random non-negative 64-bit number.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, new BigInteger(64, new SecureRandom()),
				Date.from(now), Date.from(now.plus(VALIDITY)), subject, keyPair.getPublic());
		Files.createDirectories(getCertificatePath().getParent());
		// newBufferedWriter truncates an existing file, so a new certificate overwrites the old
		// one in place. The key file below is handled the same way.
		try (JcaPEMWriter writer = new JcaPEMWriter(Files.newBufferedWriter(getCertificatePath()))) {
			writer.writeObject(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
		}
		try (JcaPEMWriter writer = new JcaPEMWriter(Files.newBufferedWriter(getKeyPath()))) {
			// Passing a null output encryptor writes the key unencrypted, as a PRIVATE KEY PEM
			// block.
			writer.writeObject(new JcaPKCS8Generator(keyPair.getPrivate(), null));
		}
	}

	/** Writes the current SP certificate as PEM at the path, making its folders. */
	public void writeCertToFile(String path) throws IOException {
		Path target = Paths.get(path);
		Files.createDirectories(target.getParent());
		// Copies the bytes unchanged, so the target's text equals what checkForCertificateExists
		// returns. An existing target is replaced, and a missing sp.cer throws
		// NoSuchFileException.
		Files.copy(getCertificatePath(), target, StandardCopyOption.REPLACE_EXISTING);
	}
}
