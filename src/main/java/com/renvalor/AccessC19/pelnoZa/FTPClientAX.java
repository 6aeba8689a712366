/*
 * Starts a download by passing the server, port, credentials, remote path and file, and local file
 * name, in that order, to a new downloadTask's execute call.
 */
package com.renvalor.AccessC19.pelnoZa;

public class FTPClientAX {

    public FTPClientAX() {
    }

    public static void downloadFromServer(String server, String port, String user, String password, String remotePath, String remoteFile, String localFile) {
        new downloadTask().execute(server, port, user, password, remotePath, remoteFile, localFile);
    }

}
