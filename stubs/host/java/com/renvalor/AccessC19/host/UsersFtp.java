// Stands in for the customer's FTP server that holds USERS.TXT, CARDS.TXT and GPUSERS.TXT:
// a real FTP server (MockFtpServer's FakeFtpServer, in memory) on localhost, any free port.
package com.renvalor.AccessC19.host;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class UsersFtp {
    private final FakeFtpServer server = new FakeFtpServer();
    private final UnixFakeFileSystem fs = new UnixFakeFileSystem();
    private final String dir;

    private UsersFtp(String user, String password, String dir) {
        this.dir = dir.endsWith("/") ? dir : dir + "/";
        fs.add(new DirectoryEntry(this.dir));
        server.setFileSystem(fs);
        server.addUserAccount(new UserAccount(user, password, this.dir));
        server.setServerControlPort(0);
    }

    /** Serves files (name to text) from folder dir (the app's path setting, e.g. "/users/"). */
    public static UsersFtp start(String user, String password, String dir, Map<String, String> files) {
        UsersFtp ftp = new UsersFtp(user, password, dir);
        files.forEach(ftp::put);
        ftp.server.start();
        for (int i = 0; i < 500 && !ftp.server.isStarted(); i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        return ftp;
    }

    /** Serves a copy of every file of a local folder. */
    public static UsersFtp start(String user, String password, String dir, File folder) throws IOException {
        Map<String, String> files = new HashMap<>();
        for (File f : folder.listFiles(File::isFile)) {
            files.put(f.getName(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        return start(user, password, dir, files);
    }

    /** Adds or replaces a file; null text removes it. */
    public void put(String name, String text) {
        fs.delete(dir + name);
        if (text != null) {
            FileEntry entry = new FileEntry(dir + name);
            entry.setContents(text.getBytes(StandardCharsets.UTF_8));
            fs.add(entry);
        }
    }

    public int port() {
        return server.getServerControlPort();
    }

    public void stop() {
        server.stop();
    }
}
