/*
 * STAND-IN, not part of the app: the update FTP server for local runs and tests.
 * A real Apache FtpServer on the address in the system property welsen.update.host
 * (Globals.UPDATE_HOST_PROPERTY, 127.0.0.1 when unset) port 21 serving the folder stubs/ftp (read only),
 * with the two accounts the app logs in with: UpdateActivity's and UpdateDownActivity's. Passive data
 * connections use ports 21100-21110 on the same address, which the app reaches through that property.
 */
package com.ixderia.welsen.stubs;

import java.io.File;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public final class UpdateServerStandIn {
	public static final String HOST = System.getProperty("welsen.update.host", "127.0.0.1");
	public static final int PORT = 21;

	private final FtpServer server;

	private UpdateServerStandIn(FtpServer server) {
		this.server = server;
	}

	/** Starts the server on HOST port 21, serving stubs/ftp under the working directory. */
	public static UpdateServerStandIn start() throws FtpException {
		File home = new File("stubs/ftp").getAbsoluteFile();

		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress(HOST);
		data.setPassivePorts("21100-21110");

		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(HOST);
		listener.setPort(PORT);
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = users.createUserManager();
		addUser(userManager, "<FTP_USER>", "<FTP_PASSWORD>", home);	// UpdateActivity
		addUser(userManager, "FTP_USER", "FTP_PASSWORD", home);		// UpdateDownActivity

		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(userManager);
		FtpServer server = factory.createServer();
		server.start();
		return new UpdateServerStandIn(server);
	}

	private static void addUser(UserManager userManager, String name, String password, File home) throws FtpException {
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(home.getPath());
		userManager.save(user);
	}

	public void stop() {
		server.stop();
	}
}
