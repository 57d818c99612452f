/*
 * Prepares and finishes switching this application to FIPS mode as a subclass of the library's
 * DefaultFIPSHandler, wrapping its steps with product-specific checks and file changes. init
 * refuses unsuitable server states, asks the console user for consent, loads persistence modules
 * and rejects external PostgreSQL. preHandle checks database SSL or password length, requires an
 * HTTPS connector in server.xml, converts a PKCS12 keystore to JKS and checks the UEM integration
 * and remote servers. configureJRE, configureDB and postHandle add a wrapper include, a read-only
 * user password change, an HA touch file, a new SAML certificate and a patched run script.
 * Blocking problems go through showMessage, which throws to stop the script.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;
import com.zoho.mickey.fips.DefaultFIPSHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CommonFIPSHandler extends DefaultFIPSHandler {
	private static final Logger LOGGER = Logger.getLogger(CommonFIPSHandler.class.getName());
	/**
	 * Attribute names of the HTTPS Connector element in server.xml, also used as the keys of the
	 * map that readServerXMLFile returns and preHandle reads.
	 */
	private static final String KEYSTORE_FILE = "keystoreFile";
	private static final String KEYSTORE_PASS = "keystorePass";
	private static final String KEYSTORE_TYPE = "keystoreType";
	/**
	 * File name of the UEM truststore; it is matched against CustomTrustStore.FILENAME and is the
	 * last segment of the keystore path loaded for the UEM TLS connection.
	 */
	private static final String UEM_KEYSTORE = "DCAPIChannel.keystore";

	/**
	 * Set once in the static initializer from the license data and never changed afterwards.
	 */
	private static final String PRODUCT_NAME;

	/**
	 * Product flags written only by the static initializer; isMSPOrSCP is true exactly when isMSP
	 * or isSCP is, and isAssetBuild is never set together with them because the switch takes a
	 * single case.
	 */
	private static boolean isAssetBuild;
	private static boolean isMSPOrSCP;
	private static boolean isMSP;
	private static boolean isSCP;


	static {
		// Runs once at class load: validateInvoke is called with the root directory before the
		// product name is read, and any name outside the three cases leaves every flag false,
		// which the rest of the class treats as the default product.
		Wield wield = Wield.getInstance();
		String homeDir = SDDataManager.getInstance().getRootDir();
		wield.validateInvoke("License Agreement", homeDir, false, "lib", true);
		PRODUCT_NAME = wield.getProductName();
		switch (PRODUCT_NAME) {
			case "AdventNet CalvoDex AssetExplorer":
				isAssetBuild = true;
				break;
			case "AdventNet CalvoDex ServiceDesk Plus - MSP":
				isMSPOrSCP = true;
				isMSP = true;
				break;
			case "AdventNet CalvoDex SupportCenter Plus":
				isMSPOrSCP = true;
				isSCP = true;
				break;
			default:
				break;
		}
	}

	@Override
	public void init(boolean isColdStart) throws Exception {
		// A cold start is refused first; since showErrorMessage throws, nothing else in init runs
		// in that case.
		if (isColdStart) {
			String errorMsg = "FIPS not supported in Cold Start.";
			String solution = "Start and stop the application once before running the FIPS script.";
			showErrorMessage(errorMsg, solution);
		}

		// Reads the stored server status over a direct database connection before any persistence
		// setup, so a running, migrating or half-initialised server stops the script early.
		validateServerStatus();

		// A refusal is shown with isExit set to true, so despite the INFO type it throws and ends
		// the script before super.init runs.
		if (!getUserConsent()) {
			showMessage("User has not given consent to proceed with FIPS Configuration", null, "INFO", true);
		}

		// The three modules are loaded only after super.init succeeds; an exception from either
		// goes to the catch below.
		try {
			super.init(isColdStart);
			PersistenceInitializer.loadModule("Authorization");
			PersistenceInitializer.loadModule("Asset");
			PersistenceInitializer.loadModule("CustomView");
		} catch (Exception e) {
		// Walks the cause chain from e until a null cause and keeps the first
		// SSLHandshakeException, so a handshake failure wrapped at any depth is found.
		Optional<Throwable> sslException = Stream.iterate(e, cause -> cause != null, Throwable::getCause)
				.filter(element -> element instanceof SSLHandshakeException)
				.findFirst();
			if(sslException.isPresent()){
				// Only two handshake messages get a tailored banner; because showErrorMessage
				// throws, a matched case ends with that RuntimeException instead of e, and any
				// other exception is rethrown unchanged below.
				if( sslException.get().getMessage().contains("PKIX path building failed")) {
					String errorMsg = "PKIX Path Building Failed due to Untrusted Certificate. ";
					String solution = "Kindly install a Valid SSL Certificate in the Database (or) Manually add the untrusted certificate to application's truststore ( Refer : https://help.product.example/configurations/general/generate-self-signed-certificate.html )  ";
					showErrorMessage(errorMsg, solution);
 				}else if(sslException.get().getMessage().contains("Failed to validate the server name")){
					String errorMsg = "Failed to validate the server name in SSL Handshake. ";
					String solution = "Kindly configure a hostname which is compliant with subject alternative name of the SSL certificate presented by database server";
					showErrorMessage(errorMsg, solution);
				}
			}
			throw e;
		}

		String dbName = PersistenceInitializer.getConfigurationValue("DBName");
		// Only PostgreSQL that is not bundled is rejected; the bundled one and other database
		// names pass through.
		if (dbName.equalsIgnoreCase("postgres") && !RelationalAPI.getInstance().getDBAdapter().isBundledDB()) {
			String errorMsg = "FIPS not supported with External PostgreSQL";
			String solution = "Please migrate the application DB to SQL Server or bundled PostgreSQL for FIPS mode. Admin Guide : https://help.product.example/database-migration-tool ";
			showErrorMessage(errorMsg, solution);
		}
	}

	@Override
	public void configureJRE() {
		// The base JRE configuration runs before the wrapper files are touched, so a failure in it
		// leaves wrapper.conf unchanged.
		super.configureJRE();
		updateWrapperConfig();
	}

	/**
	 * Windows only: copies the FIPS wrapper config from tools/fips/conf into conf and then appends
	 * an include for it to conf/wrapper.conf. Files.copy with no options fails when the target
	 * already exists; that failure is thrown through logAndThrowException, so the append below is
	 * skipped on a repeated run.
	 */
	private void updateWrapperConfig() {
		String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
		if(osName.indexOf("windows") != -1) {
			//Windows
			//Copy the common_fips_wrapper.conf to /../conf directory
			try {
				Files.copy(Paths.get(serverHome + File.separator + "tools/fips/conf/common_fips_wrapper.conf"),
						Paths.get(serverHome + File.separator + "conf/common_fips_wrapper.conf"));
			} catch (Exception e) {
				logAndThrowException(e, "Error while copying common_fips_wrapper.conf");
			}

			// Update the wrapper.conf file to include the common_fips_wrapper.conf
			Path file = Paths.get(serverHome, "conf", "wrapper.conf");
			// The leading newline keeps the include directive on its own line even when
			// wrapper.conf does not end with a line break.
			String lineToAppend = "\n" + "#include ../conf/common_fips_wrapper.conf";
			try {
				Files.write(file, lineToAppend.getBytes(), StandardOpenOption.APPEND);
				logAndPrintMessage("Appended the line to include common_fips_wrapper.conf in wrapper.conf", Level.INFO);
			} catch (Exception e) {
				logAndThrowException(e, "Error while updating wrapper.conf");
			}
		} else {
			LOGGER.log(Level.INFO, "wrapper is not available for non-windows OS hence skipping update wrapper config");
		}
	}


	/**
	 * Replaces the SAML service provider certificate unless none exists or it is already signed
	 * with SHA256withRSA. The old certificate is cleared before a new one is generated, and the
	 * new one is written to a file and announced with a non-exiting warning. Every exception is
	 * only logged, so a SAML problem never stops postHandle.
	 */
	public void handleSamlCertMigration() {
		LOGGER.log(Level.INFO, "handleSamlCertMigration: enter");
		try 
		{
			SDPSamlUtil samlUtil = SDPSamlUtil.getInstance();
			
			// A null or empty result means no certificate is configured, so nothing is changed.
			String samlCert = samlUtil.checkForCertificateExists("getCertificateContent");
			if(samlCert == null || samlCert.isEmpty())
			{
				LOGGER.log(Level.INFO, "handleSamlCertMigration: SAML certificate is not present. Hence returning...");
				return;
			}

			JSONObject samlCertAttributes = samlUtil.getCertificateAttributes(samlCert);
			String sigAlgName = samlCertAttributes.getString("sigAlgName");
			// This is an exact, case-sensitive match; any other name, for example SHA1withRSA,
			// leads to regeneration.
			if("SHA256withRSA".equals(sigAlgName))
			{
				LOGGER.log(Level.INFO, "handleSamlCertMigration: SAML algorithm is already in SHA256. Hence returning...");
				return;
			}

			LOGGER.log(Level.INFO, "handleSamlCertMigration: SAML cert is present with algorithm: " + sigAlgName);
			samlUtil.clearSPCertificate();
			LOGGER.log(Level.INFO, "handleSamlCertMigration: Cleared old saml certificate");
			samlUtil.generateCertificate();

			LOGGER.log(Level.INFO, "handleSamlCertMigration: Generated new saml certificate");
			// Resolved from the parent of the working directory, so the output location depends on
			// where the script is launched from.
			String filePath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "SamlCertUpgrade" + File.separator + "sdp_public_new.cer";
			samlUtil.writeCertToFile(filePath);

			LOGGER.log(Level.INFO, "handleSamlCertMigration: wrote SAML certificate in " + filePath);

			String message = "SAML Service Provider certificate algorithm has been updated. SAML login/logout functionality may be affected.\n\nUpload the certificate from " + filePath + " to your Identity Provider to restore SAML functionality.";
			showMessage(message, null, "Warning", false);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE, "handleSamlCertMigration: Exception occurred: " + ex.getMessage(), ex);
		}

		LOGGER.log(Level.INFO, "handleSamlCertMigration: Completed. Returning...");
	}

	/**
	 * After the base pre-step this checks database transport or password, then the HTTPS settings
	 * and keystore format in server.xml, removes an old keystore file, and finally checks the UEM
	 * integration and remote servers. Each blocking failure throws, so a later check runs only
	 * when all earlier ones pass.
	 */
	@Override
	public void preHandle() {
		super.preHandle();
		LOGGER.log(Level.INFO, "In Pre-handling method");
		String dbName = PersistenceInitializer.getConfigurationValue("DBName");
		if ("mssql".equals(dbName)) {
			//SQL Server is used, check for SSL.
			String dbUrl = dbProps.getProperty("url");
			logAndPrintMessage(dbUrl, Level.FINE);
			// Both flags must appear in the lower-cased URL; for example a URL with encrypt=true
			// but without trustServerCertificate=false still stops the script.
			if (!dbUrl.toLowerCase().contains("encrypt=true") || !dbUrl.toLowerCase().contains("trustservercertificate=false")) {
				String error = "FIPS configuration failed. FIPS not supported for SQL server without SSL";
				String solution = "Enable SSL in SQL SERVER and perform the FIPS configuration";
				showErrorMessage(error, solution);
			}
		}
		else if("postgres".equals(dbName)) {
			String password = dbProps.getProperty("password");
			String username = dbProps.getProperty("username");
			// Only the length of the stored password is checked: 15 characters stops the script,
			// 16 passes. Database names other than mssql and postgres skip both checks.
			if(password.length() < 16) {
				showErrorMessage("Password of postgres database user " + username + " is less than 16 characters.", "Update the password to be more than or equal to 16 characters using changeDBPassword to make it FIPS compatible and run the script again.");
			}
		}
		//Check if SSL is enabled and get the required values from the server.xml if enabled.
		try {
			HashMap<String, String> serverXMLProperties = readServerXMLFile();
			// The map always holds isHTTPS, but it holds the keystore keys only when an https
			// connector was found; the exit here keeps the lookups below from running without
			// them.
			if (serverXMLProperties.get("isHTTPS").equals("false")) {
				String error = "FIPS configuration script failed to execute. Application is not running in HTTPS mode";
				String solution = "Enable HTTPS in Application and perform the FIPS configuration";
				showErrorMessage(error, solution);
			}

			// Only the exact lower-case value pkcs12 triggers conversion. The keystore path is
			// resolved against the root directory, and the relative JKS path that is returned is
			// written back together with the same password.
			if (serverXMLProperties.get(KEYSTORE_TYPE).equals("pkcs12")) {
				// Converting .pfx to .jks
				String keystoreFilePath = SDDataManager.getInstance().getRootDir() + File.separator + serverXMLProperties.get(KEYSTORE_FILE);
				String newKeystoreFile = convertPFXtoJKS(keystoreFilePath, serverXMLProperties.get(KEYSTORE_PASS).toCharArray());
				updateServerXMLFile(newKeystoreFile, serverXMLProperties.get(KEYSTORE_PASS));
			}
			// The delta-sync keystore under conf is removed if present; a missing file is not an
			// error.
			String deltaSyncKeystorePath = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "calvodex.keystore";
			Path filePath = Paths.get(deltaSyncKeystorePath);
			if (Files.deleteIfExists(filePath)){
				logAndPrintMessage("Deleted existing calvodex.keystore file", Level.INFO);
			}
		} catch (Exception e) {
			logAndThrowException(e, "Error while reading server.xml file for SSL certificate entries!");
		}
		//Check if UEM is integrated or not
		checkIfUEMIsCompatible();
		messageForRemoteServers();
	}

	/**
	 * The touch file and SAML steps run first; a checked exception from them is wrapped and
	 * thrown, so the run script is not patched. The run script step itself only warns when it
	 * fails.
	 */
	public void postHandle() {
		try {
			createTouchFileForHA();
			handleSamlCertMigration();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		includeFipsChangesInRunScript();
	}

	/**
	 * Copies each alias of the PKCS12 store into a new JKS store at conf/sdp.keystore, reusing the
	 * store password as each key password, and returns the path relative to the root directory for
	 * server.xml. Any existing sdp.keystore is deleted first, so the result holds only the
	 * converted entries.
	 */
	private String convertPFXtoJKS(String pfxFilePath, char[] password) throws Exception {
		logAndPrintMessage("Converting .pfx to .jks", Level.INFO);
		String jksFileRelativePath = "conf" + File.separator + "sdp.keystore";
		String jksFilePath = SDDataManager.getInstance().getRootDir() + File.separator + jksFileRelativePath;
		Path filePath = Paths.get(jksFilePath);
		if (Files.deleteIfExists(filePath)){
			logAndPrintMessage("Deleted existing sdp.keystore file", Level.INFO);
		}
		KeyStore pfxKeyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream fis = new FileInputStream(pfxFilePath)) {
			pfxKeyStore.load(fis, password);
		}
		KeyStore jksKeyStore = KeyStore.getInstance("JKS");
		// Loading with a null stream creates an empty store that the loop below fills.
		jksKeyStore.load(null, password);

		Enumeration<String> aliases = pfxKeyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			Key key = pfxKeyStore.getKey(alias, password);
			Certificate[] chain = pfxKeyStore.getCertificateChain(alias);
			// Private keys keep their whole certificate chain; every other entry keeps only the
			// first certificate of its chain.
			if (key instanceof PrivateKey) {
				jksKeyStore.setKeyEntry(alias, key, password, chain);
			} else {
				jksKeyStore.setCertificateEntry(alias, chain[0]);
			}
		}
		try (FileOutputStream fos = new FileOutputStream(jksFilePath)) {
			jksKeyStore.store(fos, password);
		}
		return jksFileRelativePath;
	}

	/**
	 * Logs at SEVERE and rethrows unchecked so that methods without throws clauses can stop the
	 * script; control never returns to the caller after this call.
	 */
	private void logAndThrowException(Exception e, String errorMsg) {
		LOGGER.log(Level.SEVERE, errorMsg, e);
		throw new RuntimeException(errorMsg, e);
	}

	/**
	 * FINE messages go only to the log, for example the database URL in preHandle; any other level
	 * is also printed to the console.
	 */
	private void logAndPrintMessage(String message, Level level) {
		LOGGER.log(level, message);
		if (!level.equals(Level.FINE))
			ConsoleOut.println(message);
	}

	/**
	 * Always exits, since the message is shown with isExit set to true.
	 */
	private void showErrorMessage(String error, String solution) {
		showMessage(error, solution, "Error", true);
	}

	/**
	 * Prints a banner between star lines with the type upper-cased, so the type Warning prints as
	 * WARNING followed by the message. With isExit the banner is followed by a RuntimeException
	 * naming the message, which is how each fatal check in this class stops the script.
	 */
	private void showMessage(String message, String solution, String type, boolean isExit) {
		logAndPrintMessage("\n\n*******************************************",Level.INFO);
		logAndPrintMessage(type.toUpperCase()+": " + message, Level.INFO);
		if (solution != null) {
			logAndPrintMessage("SOLUTION: " + solution, Level.INFO);
		}
		logAndPrintMessage("*******************************************\n", Level.INFO);
		if(isExit) {
			throw new RuntimeException("Exiting the configureFIPS script. Cause : " + message);
		}
	}
	/**
	 * Parses server.xml from the conf directory and reads the first Connector whose scheme is
	 * https: its keystore file, decrypted password and type go into the map along with isHTTPS.
	 * Other connectors are ignored, and when no https connector exists only isHTTPS=false is
	 * returned.
	 */
	private HashMap<String, String> readServerXMLFile() throws Exception {
		HashMap<String, String> serverXMLProperties = new HashMap<>();
		try {
			boolean isHTTPS = false;
			final String serverXMLPath = SDDataManager.getInstance().getConfDir() + "server.xml";
			final File f = new File(serverXMLPath);
			final DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
			final Document document = docBuilder.parse(f);
			// The AES-256 implementation is installed before CryptoUtil.decrypt runs below, so the
			// password attribute is decoded with it.
			CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
			final Element rootElement = document.getDocumentElement();
			final NodeList connectorList = rootElement.getElementsByTagName("Connector");
			for (int i = 0; i<connectorList.getLength(); i++) {
				final Element connectorElement = (Element) connectorList.item(i);
				if (connectorElement.getAttribute("scheme").equals("https")){
					isHTTPS = true;
					serverXMLProperties.put(KEYSTORE_FILE, connectorElement.getAttribute(KEYSTORE_FILE));
					serverXMLProperties.put(KEYSTORE_PASS, CryptoUtil.decrypt(connectorElement.getAttribute(KEYSTORE_PASS)));
					serverXMLProperties.put(KEYSTORE_TYPE, connectorElement.getAttribute(KEYSTORE_TYPE));
					break;
				}
			}
			serverXMLProperties.put("isHTTPS", String.valueOf(isHTTPS));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred when reading server.xml file for SSL certificate entries! : {0}", e.getMessage());
			throw e;
		}
		return serverXMLProperties;
	}

	/**
	 * Rewrites every https Connector, not only the first one, to point at the new keystore with
	 * the password encrypted again and without the keystoreType attribute, then serialises the
	 * root element back over server.xml with indentation.
	 */
	private void updateServerXMLFile(String keystorePath, String keystorePassword) throws Exception {
		final String serverXMLPath = Paths.get(SDDataManager.getInstance().getConfDir(), "server.xml").toString();
		final DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
		final Document document = docBuilder.parse(new File(serverXMLPath));
		CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
		final Element rootElement = document.getDocumentElement();
		final NodeList connectorList = rootElement.getElementsByTagName("Connector");
		for (int i = 0; i<connectorList.getLength(); i++) {
			final Element connectorElement = (Element) connectorList.item(i);
			if ("https".equals(connectorElement.getAttribute("scheme"))) {
				connectorElement.setAttribute(KEYSTORE_FILE, keystorePath);
				connectorElement.setAttribute(KEYSTORE_PASS, CryptoUtil.encrypt(keystorePassword));
				connectorElement.removeAttribute(KEYSTORE_TYPE);
			}
		}

		final TransformerFactory fac = TransformerFactory.newInstance();
		// External DTD and stylesheet access are turned off on the factory before the transformer
		// is created.
		fac.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
		fac.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		final Transformer trans = fac.newTransformer();
		trans.setOutputProperty(OutputKeys.INDENT, "yes");
		// FileWriter truncates the file on open, which is fine here because the whole document was
		// parsed into memory above.
		try (FileWriter writer = new FileWriter(serverXMLPath)) {
			final DOMSource domSource = new DOMSource(rootElement);
			final StreamResult streamResult = new StreamResult(writer);
			trans.transform(domSource, streamResult);
		}
	}

	/**
	 * On Windows only, matched case-sensitively on "Windows" in os.name, writes an encrypt_share
	 * properties file with a fixed shareName into the root directory; an existing file is left as
	 * it is.
	 */
	private void createTouchFileForHA() throws Exception{
		if(System.getProperty("os.name").indexOf("Windows") != -1) {
			final String filePath = SDDataManager.getInstance().getRootDir() + File.separator + "encrypt_share";
			File encryptShare = new File(filePath);
			if(!encryptShare.exists()) {
				Properties haProp = new Properties();
				try (OutputStream output = Files.newOutputStream(encryptShare.toPath())) {
					haProp.setProperty("shareName","CalvoDex");
					haProp.store(output,"");
					LOGGER.log(Level.INFO, "encrypt_share file created successfully");
				} catch (Exception ex) {
					logAndThrowException(ex, "Exception occurred when creating encrypt_share file for HA ");
				}
			}
		} else {
			LOGGER.log(Level.INFO, "HA is not supported for non-windows OS hence skipping touch file creation");
		}
	}
	/**
	 * Rebuilds run.bat or run.sh in memory, inserting the FIPS classpath and JAVA_OPTS lines right
	 * after the first classpath line, then renames the original to run_original and writes the new
	 * content under the original name. Any failure only produces a non-exiting warning, so
	 * postHandle still completes.
	 */
	private void includeFipsChangesInRunScript() {
		LOGGER.log(Level.INFO, "Going to uncomment the FIPS related configurations in run.bat/run.sh file.");
		final String binDir = SDDataManager.getInstance().getRootDir() + File.separator + "bin" + File.separator;
		final String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
		StringBuilder content = new StringBuilder();
		String fileExt = osName.contains("windows") ? ".bat" : ".sh";
		try {
			try (BufferedReader reader = new BufferedReader(new FileReader(binDir + "run" + fileExt))) {
				boolean isFipsConfigAppended = false;
				String line;
				while ((line = reader.readLine()) != null) {
					content.append(line).append(System.lineSeparator());

					// On Windows the line may contain "set CLASS_PATH=" anywhere, while Linux and
					// macOS need a line that starts with "CLASS_PATH="; the flag limits insertion
					// to the first match. Other OS names read the .sh file but match neither case,
					// so it is rewritten unchanged.
					if (line.contains("set CLASS_PATH=") && osName.contains("windows") && !isFipsConfigAppended) {
						// Appending the FIPS configuration after the specified line in run.bat file
						content.append("set CLASS_PATH=%SERVER_HOME%\\lib\\fips\\*;%CLASS_PATH%").append(System.lineSeparator());
						content.append("set JAVA_OPTS=%JAVA_OPTS% -Djava.security.properties=../conf/fips.security -Dorg.bouncycastle.fips.approved_only=true -Dorg.bouncycastle.jsse.client.assumeOriginalHostName=true").append(System.lineSeparator());
						isFipsConfigAppended = true;
					} else if (line.startsWith("CLASS_PATH=") && (osName.contains("linux") || osName.contains("mac")) && !isFipsConfigAppended) {
						// Appending the FIPS configuration after the specified line in run.sh file
						content.append("CLASS_PATH=\"$SERVER_HOME/lib/fips/*:$CLASS_PATH\"").append(System.lineSeparator());
						content.append("JAVA_OPTS=\"$JAVA_OPTS -Djava.security.properties=../conf/fips.security -Dorg.bouncycastle.fips.approved_only=true -Dorg.bouncycastle.jsse.client.assumeOriginalHostName=true\"").append(System.lineSeparator());
						isFipsConfigAppended = true;
					}

				}
			}


			File originalFile = new File(binDir + "run" + fileExt);
			File copyFile = new File(binDir + "run_original" + fileExt);
			// Renaming before writing keeps the untouched script as run_original; when renameTo
			// returns false, the exception is thrown before anything is written.
			if (originalFile.renameTo(copyFile)) {
				LOGGER.log(Level.INFO, "Renamed the original run.bat/run.sh file to run_original.bat/run_original.sh");
			} else {
				throw new RuntimeException("Error while renaming the original run.bat/run.sh file to run_original.bat/run_original.sh");
			}


			try (BufferedWriter writer = new BufferedWriter(new FileWriter(binDir + "run" + fileExt))){
				writer.write(content.toString());
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Error while updating run.bat/run.sh file to include fips jars", e);
			String message = "FIPS Configuration Script executed Successfully.But could not update run.bat/run.sh file to include fips jars.\n Cause :  " + e.getMessage();
			String solution = "Please update the run.bat/run.sh file to include fips jars manually.";
			showMessage(message, solution, "Warning", false);
		}
	}

	@Override
	public void configureDB() {
		// The base database configuration runs before the read-only user is updated.
		super.configureDB();
		modifyRoUserAlgo();
	}
	/**
	 * Reads the read-only datasource user and decodes its stored password through the postgres
	 * password provider. A password shorter than 16 characters is replaced for rouser and stored
	 * encrypted under rodatasource.password; otherwise only the algorithm change runs with the
	 * current password. Exceptions are only logged, so configureDB carries on.
	 */
	private void modifyRoUserAlgo() {
		LOGGER.log(Level.INFO, "Modifying ROUser's password algorithm");
		try{
			String userName = dbProps.getProperty("rodatasource.username");
			String password = PersistenceUtil.getDBPasswordProvider("postgres").getPassword(dbProps.getProperty("rodatasource.password"));
			if(password.length() < 16){
				LOGGER.log(Level.INFO, "Password is less than 16 chars");
				PostgresDBAdapter dbAdapter = (PostgresDBAdapter) RelationalAPI.getInstance().getDBAdapter();
				String newPassword = changePasswordForUser("rouser", password, dbAdapter);
				modifyPostgresUserAlgorithm(userName, newPassword);
				// The old key is removed before the new encrypted value is added, so the file ends
				// up with a single entry for it.
				PersistenceUtil.removeKeyInDBConf("rodatasource.password");
				PersistenceUtil.addKeyInDBConf("rodatasource.password",CryptoUtil.encrypt(newPassword));
				LOGGER.log(Level.INFO, "Successfully modified the password and algorithm");
			}
			else {
				modifyPostgresUserAlgorithm(userName, password);
				LOGGER.log(Level.INFO, "Successfully modified the algorithm alone");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in modifyRoUserAlgo", e);
		}
	}
	/**
	 * Finds the configuration rows of the service named UEM Products; when they exist, it decrypts
	 * the access token, calls the productMeta endpoint with it as the Authorization header and
	 * compares the returned buildNumber to a minimum. https URLs use an SSL context built from the
	 * UEM truststore. Every failure, including the incompatibility banner, is rethrown wrapped and
	 * stops the script.
	 */
	private void checkIfUEMIsCompatible(){
		try {
			// Redirects are disabled for whichever client is built below.
			final RequestConfig requestConfig = RequestConfig.custom().setRedirectsEnabled(false).build();
			CloseableHttpClient httpClient = null;
			ConsoleOut.println("Checking if the integrated UEM is compatible........");
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ServiceActionConfig")); // No I18N
			sql.addSelectColumn(new Column("ServiceActionConfig", "PARAM_KEY"));
			sql.addSelectColumn(new Column("ServiceActionConfig", "PARAM_VALUE"));
			sql.addSelectColumn(new Column("Services", "SERVICENAME"));
			sql.addSelectColumn(new Column("ServiceAction", "SERVICEACTIONID"));
			sql.addSelectColumn(new Column("ServiceActionConfig", "SERVICEACTIONCONFIGID"));
			sql.addSelectColumn(new Column("Services", "SERVICEID"));
			Join serviceActionJoin = new Join("ServiceActionConfig", "ServiceAction", new String[]{"SERVICEACTIONID"}, new String[]{"SERVICEACTIONID"}, 1);
			sql.addJoin(serviceActionJoin);
			Join servicesJoin = new Join("ServiceAction", "Services", new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, 1);
			sql.addJoin(servicesJoin);
			Criteria criteria = new Criteria(new Column("Services", "SERVICENAME"), "UEM Products", 0);
			sql.setCriteria(criteria);
			DataObject dobj = DataAccessUtil.getInstance().get(sql);
			// A null first row means no UEM service is configured, and the whole check is skipped.
			if( dobj.getRow("ServiceActionConfig") != null) {
				ConsoleOut.println("UEM service is configured in the product");
				ConsoleOut.println("Checking for UEM version.....");
				// The token and the base URL are separate rows selected by PARAM_KEY from the rows
				// fetched above.
				String encryptedAccessToken = dobj.getRow("ServiceActionConfig",new Criteria(new Column("ServiceActionConfig", "PARAM_KEY"), "accesstoken", 0)).getString("PARAM_VALUE");
				String apikey = CryptoUtil.decrypt(encryptedAccessToken);
				String url = dobj.getRow("ServiceActionConfig",new Criteria(new Column("ServiceActionConfig", "PARAM_KEY"), "url", 0)).getString("PARAM_VALUE");
				if(url.startsWith("https")){
					SelectQueryImpl query = new SelectQueryImpl(Table.getTable("CustomTrustStore"));
					query.addSelectColumn(new Column("CustomTrustStore", "TRUSTSTOREID"));
					query.addSelectColumn(new Column("CustomTrustStore", "FILENAME"));
					query.addSelectColumn(new Column("CustomTrustStore", "PASSWORD"));
					query.addSelectColumn(new Column("CustomTrustStore", "HELPDESKID"));
					Criteria trustStoreCriteria = new Criteria(new Column("CustomTrustStore", "FILENAME"), UEM_KEYSTORE, 0);
					query.setCriteria(trustStoreCriteria);
					DataObject dataObject = DataAccessUtil.getInstance().get(query);
					// A missing truststore row stops the script, since the TLS client below cannot
					// be built without it.
					if (dataObject.getRow("CustomTrustStore") == null) {
						logAndThrowException(new Exception("No Data Store is available for UEM server"), "Try removing and integrationg the UEM server to generate Truststore");
					}
					// Starts at 1 and takes the last non-null HELPDESKID among the matching rows;
					// rows with 3 and then null give 3. Asset builds ignore it and use the shared
					// ssl directory.
					Long helpdeskIdForUEMTrustStore = 1L;
					Iterator iter = dataObject.getRows("CustomTrustStore");
					while (iter.hasNext()) {
						Row row = (Row) iter.next();
						if (row.getLong("HELPDESKID") != null) {
							helpdeskIdForUEMTrustStore = row.getLong("HELPDESKID");
						}
					}
					String path;
					if(isAssetBuild) {
						path = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "ssl" + File.separator + UEM_KEYSTORE;
					}
					else {
						path = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "ssl" + File.separator + helpdeskIdForUEMTrustStore + File.separator + UEM_KEYSTORE;
					}
					// The canonical path resolves the ".." segment before the file is opened.
					path = new File(path).getCanonicalPath();
					// The password of the first matching row both opens the store and serves as
					// the key password for the KeyManagerFactory.
					char[] keyStorePassPhrase = dataObject.getRow("CustomTrustStore").getString("PASSWORD").toCharArray();
					KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
					SSLContext sslContext = null;
					try (FileInputStream fin = new FileInputStream(path)) {
						keyStore.load(fin, keyStorePassPhrase);
						KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
						kmf.init(keyStore, keyStorePassPhrase);
						TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
						// The same store provides both the client key material and the trusted
						// certificates.
						tmf.init(keyStore);
						TrustManager[] tm = tmf.getTrustManagers();
						sslContext = SSLContext.getInstance("TLS");
						sslContext.init(kmf.getKeyManagers(), tm, null);
					} catch (Exception ex) {
						LOGGER.log(Level.SEVERE, "Exception in initiating SSL socket factory");
						throw ex;
					}
					httpClient = HttpClients.custom().setSSLContext(sslContext).setDefaultRequestConfig(requestConfig).build();
				}
				// Plain http URLs get a client without a custom SSL context but with the same
				// request settings.
				if(httpClient == null){
					httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
				}
				final URIBuilder uriBuilder = new URIBuilder(url+"/dcapi/productMeta");
				final HttpGet method = new HttpGet(uriBuilder.build());
				method.setHeader("Accept", "application/productMeta.v1+json");
				method.setHeader("Authorization", apikey);
				method.setHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
				final HttpResponse response = httpClient.execute(method);
				final HttpEntity httpEntity = response.getEntity();
				String responseString = EntityUtils.toString(httpEntity);
				JSONObject uemProductMeta = new JSONObject(responseString);
				long buildNumber = uemProductMeta.getLong("buildNumber");
				long compUEMBuildNumber = 113242701L;
				// Asset builds require a higher minimum build; a reported buildNumber below the
				// chosen minimum stops the script and shows the required build.
				if(isAssetBuild){
					compUEMBuildNumber = 114250601L;
				}
				if(buildNumber < compUEMBuildNumber){
					showMessage("UEM service Integrated is not compatible", "Your UEM is outdated to configure fips, please update to " + compUEMBuildNumber + " (EXE NL build that supports user activation and new algorithm) or above : " + compUEMBuildNumber + " : https://www.vendor.example/products/uem/", "Compability Check", true);
				}
			} else {
				ConsoleOut.println("No UEM service is configured in the product");
			}
		} catch (Exception e) {
			logAndThrowException(e, "Error while checking for UEM server compatibility");
		}
	}


	/**
	 * Looks for CentralDataInfo rows whose IMPORTEDTIME is compared with a cutoff 90 days before
	 * now; if any row is returned, a non-exiting acknowledgement asks for FIPS to be set up on the
	 * remote servers as well.
	 */
	private void messageForRemoteServers() {
		LOGGER.log(Level.INFO, "Checking if Remote server is connected to the server");
		try {
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("CentralDataInfo"));
			selectQuery.addSelectColumn(new Column("CentralDataInfo", "IMPORTEDTIME"));
			selectQuery.addSelectColumn(new Column("CentralDataInfo", "CENTRALDATAID"));
			// One day is 24 × 60 × 60 × 1000 = 86,400,000 ms, and 90 days is 7,776,000,000 ms; the
			// long literal keeps this product from overflowing int.
			final long ONE_DAY_IN_MILLIS = 24l * 60 * 60 * 1000;
			final long NINETY_DAYS_IN_MILLIS = ONE_DAY_IN_MILLIS * 90;
			Criteria criteria = new Criteria(new Column("CentralDataInfo", "IMPORTEDTIME"), System.currentTimeMillis()- (NINETY_DAYS_IN_MILLIS), 4);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
			if(dataObject.getRow("CentralDataInfo") != null) {
				showMessage("Remote Server is connected with the Central Server, So please also configure FIPS for the remote servers", "FIPS might not be configured in remote server", "ACKNOWLEDGEMENT", false);
			}
		} catch (Exception e) {
			logAndThrowException(e, "Error while checking for Remote Server compatibility");
		}
	}

	/**
	 * Picks a backup help link from the product flags, prints the prompt and reads one line from
	 * standard input. Only y or yes, after trimming and lower-casing, give true. A read error, or
	 * end of input where readLine returns null, lands in the catch and leaves consent false.
	 */
	private boolean getUserConsent() {
		boolean userConsent = false;
		String backupHelpDocLink;
		if(isMSPOrSCP){
			if (isMSP) {
				backupHelpDocLink = "https://www.vendor.example/products/msp/help/adminguide/general-features/backup.html";
			}
			else{
				backupHelpDocLink = "https://help.support-product.example/portal/en/kb/articles/backup-process";
			}
		}
		else {
			backupHelpDocLink = "https://help.product.example/general-features/backup.html$file";
		}
		String message = "\nThis script enables FIPS (Federal Information Processing Standards) mode, which strengthens your security by enforcing compliance with FIPS-140-2 and restricting the use of non-compliant algorithms." +
				" Please note that once FIPS mode is enabled, it cannot be disabled." +
				" Ensure that you read this document before changing to FIPS mode: " + "https://help.product.example/fips-mode" +
				"\n\nIMPORTANT: It is strongly recommended to back up your application before proceeding, as this change is irreversible." +
				" To learn more about backing up application data, refer to: " + backupHelpDocLink +
				"\n\nDo you wish to continue? (y/n) ";

		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
			ConsoleOut.print(message);
			String input = in.readLine().trim().toLowerCase();
			if ("y".equals(input) || "yes".equals(input)) {
				userConsent = true;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception in getUserContent", e);
			logAndPrintMessage("Error while reading user input to get his consent for FIPS Configuration", Level.SEVERE);
		}
		return userConsent;
	}
	/**
	 * Maps the STATUS value to a banner: -1 gets the cold-start message, 4 or 5 the incomplete
	 * cold start, 6 migration, and 1 or 2 starting or running. Any other value passes without a
	 * message.
	 */
	private void validateServerStatus() {
		int serverStatus = getServerStatus();
		String errorMsg = null;
		String solution = null;
		if(serverStatus == -1) {
			errorMsg = "FIPS not supported in Cold Start.";
			solution = "Start and stop the application once before running the FIPS script.";
		} else if (5 == serverStatus || 4 == serverStatus) {
			errorMsg = "Cold Start has not completed successfully. Hence, cannot execute FIPS Script";
			solution = "Please Reinitialize the application and run the FIPS script";
		} else if (6 == serverStatus) {
			errorMsg = "Migration Invoked/Failed, hence cannot execute FIPS Script";
			solution = "Please check if the last upgrade is successful. Either the last upgrade has failed or currently running. Please contact Support for further assistance.";
		} else if (1 == serverStatus || 2 == serverStatus) {
			errorMsg = "Application is currently starting/running, hence, FIPS mode cannot be executed ";
			solution = "Please stop the application and run the FIPS script";
		}
		// Both strings are always set together, so either test alone is enough to reach
		// showErrorMessage.
		if(errorMsg != null || solution != null) {
			showErrorMessage(errorMsg, solution);
		}
	}
	/**
	 * Reads STATUS from the first ServerStatus row over a direct connection; with no row or any
	 * exception it stays -1, which the caller reports as a cold start. The finally block sets
	 * stopDBServer and calls shutDownDB whether or not the query worked.
	 */
	private int getServerStatus() {
		int status = -1;
		try (Connection conn = ConnectionUtil.getConnection(PersistenceInitializer.getConfigurationValue("DBName"));
			 Statement stmt = conn.createStatement();
			 ResultSet result = stmt.executeQuery("SELECT * FROM ServerStatus;")) {
			if (result.next()) {
				status = result.getInt("STATUS");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in checkColdStart", e);
		} finally {
			try {
				ConnectionUtil.stopDBServer = true;
				ConnectionUtil.shutDownDB();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception in checkColdStart", e);
			}
		}
		return status;
	}
}
