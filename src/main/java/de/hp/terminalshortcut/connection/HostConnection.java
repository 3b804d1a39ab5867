/*
 * Opens a password-authenticated SSH session with JSch and runs one command over an exec channel.
 * The constructor splits host:port, defaulting to port 22, and points JSch at a known_hosts file
 * in the app's external files directory, creating it if missing. connect must succeed before
 * execute, and close ends the session.
 */
package de.hp.terminalshortcut.connection;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import de.hp.terminalshortcut.model.Shortcut;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class HostConnection {

    private Session session;
    // Set for the host test, which accepts and stores a new host's key; other runs need a known key.
    public boolean testMode = false;
    private final int port;
    private final String host;
    private final int timeout;
    private final JSch jsch;
    private final String user;
    private final String password;

    public HostConnection(Context context, Shortcut shortcut) {
        // A host like example.org:2222 gives host example.org and port 2222; a host with more
        // colons uses only the first two pieces.
        if (shortcut.getHost().contains(":")) {
            String[] parts = shortcut.getHost().split(":");
            port = Integer.parseInt(parts[1]);
            host = parts[0];
        }
        else {
            port = 22;
            host = shortcut.getHost();
        }
        // Connection timeout in milliseconds, used by connect.
        timeout = 30000;

        jsch = new JSch();
        try {
            File knownHostsFile = new File(context.getExternalFilesDir(null), "known_hosts.txt");
            if (!knownHostsFile.exists())
                knownHostsFile.createNewFile();
            jsch.setKnownHosts(knownHostsFile.getAbsolutePath());
        } catch (JSchException | IOException e) {
            Log.d("SSHManager", e.getMessage());
        }
        user = shortcut.getUser();

        password = shortcut.getPassword();
    }

    /**
     * Needs a session opened by a successful connect; returns the remote stdout followed by
     * stderr, or the exception message on failure.
     */
    public String execute(final String command) {

        ChannelExec channel = null;
        String returnMessage;
        try {
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            // The streams are taken before connect, or output that arrives first is lost with its end.
            InputStream out = channel.getInputStream();
            InputStream err = channel.getErrStream();
            channel.connect();
            // Reading to the end blocks until the remote command closes its output.
            returnMessage = IOUtils.toString(out, Charset.forName("UTF-8"));
            returnMessage += IOUtils.toString(err, Charset.forName("UTF-8"));
            channel.disconnect();
        } catch (IOException | JSchException e) {
            returnMessage = e.getMessage();
            if (channel != null)
                channel.disconnect();
        }
        return returnMessage;
    }



    /**
     * Requires connect to have been called, since the session is created there.
     */
    public void close() {
        session.disconnect();
    }

    /**
     * Returns null on success and JSch's error message otherwise, so callers check for null rather
     * than catching.
     */
    public String connect() {

        String errorMessage;
        try {
            session = jsch.getSession(user, host, port);
            session.setPassword(password);
            if (this.testMode)
                session.setConfig("StrictHostKeyChecking", "no");
            // Only password authentication is offered, using the shortcut's stored password.
            session.setConfig("PreferredAuthentications", "password");
            session.connect(timeout);
            errorMessage = null;
        } catch (JSchException je) {
            errorMessage = je.getMessage();
        }

        return errorMessage;
    }

}
