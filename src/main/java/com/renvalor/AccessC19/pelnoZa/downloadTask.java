/*
 * Downloads one file over FTP on a background thread and passes the outcome to FileDownload on the
 * main thread. The host is resolved, connected with 5-second timeouts, and logged into in binary
 * passive mode only after a positive greeting. ftpDownload copies the remote file into the app
 * files directory; the task returns the local name only if that copy succeeded and is non-empty,
 * otherwise a message string.
 */
package com.renvalor.AccessC19.pelnoZa;

import android.os.AsyncTask;
import android.util.Log;

import com.renvalor.AccessC19.MainActivity;
import com.renvalor.AccessC19.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

class downloadTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... fields) {
        try
        {
            // Expected order: host, port, user, password, remote directory, remote file name,
            // local file name.
            String serverIp = fields[0];
            String serverPort = fields[1];
            String userName = fields[2];
            String userPassword = fields[3];
            String remotePath = fields[4];
            String remoteFile = fields[5];
            String localFile = fields[6];

            File filesDir = MainActivity.getLocalCtx().getFilesDir();
            // The first resolved address replaces the host name; an unknown host throws and ends
            // in the failure return.
            InetAddress[] internetAddresses = InetAddress.getAllByName(serverIp);
            if (internetAddresses != null && internetAddresses[0] != null)
            {
                serverIp = internetAddresses[0].getHostAddress();
            }
            FTPClient mftpClient = new FTPClient();
            mftpClient.setDataTimeout(5000);
            mftpClient.setConnectTimeout(5000);
            // A non-numeric port throws NumberFormatException, caught below.
            mftpClient.connect(serverIp,Integer.parseInt(serverPort));

            int reply = mftpClient.getReplyCode();
            boolean downloaded = false;
            if (FTPReply.isPositiveCompletion(reply)) {
                mftpClient.login(userName, userPassword);
                mftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                mftpClient.enterLocalPassiveMode();
                MainActivity.addToLog(MainActivity.getLocalCtx().getString( R.string.log_ftp_connection_ok) + " " + serverIp);
                // The remote path is plain concatenation, e.g. "/data/" + "users.txt" gives
                // "/data/users.txt".
                downloaded = ftpDownload( remotePath+remoteFile,filesDir+"/" +localFile, mftpClient);
            }
            mftpClient.disconnect();
            File downloadedFile = new File(filesDir, localFile);
            if(downloaded && downloadedFile.length()>0)
            {
                return localFile;
            }
            else
            {
                // No space follows "File", e.g. "Fileusers.txt not found".
                return "File" + localFile  + " not found";
            }

        }
        catch (final Exception e)
        {
            return "Failure : " + e.getLocalizedMessage();
        }
    }
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        FileDownload.setDownloadFileFromString(result);
    }
    /**
     * Returns true only when the whole stream was copied; any exception, including the
     * NullPointerException when retrieveFileStream returns null, makes it return false.
     */
    public static boolean ftpDownload(String srcFilePath, String desFilePath, FTPClient mftpClient) {
        boolean status = false;
        try {
            InputStream is = mftpClient.retrieveFileStream(srcFilePath);
            Log.i("inputstream",is.available()+""+is);
            // The local file is opened, and so emptied, only once the remote file is there.
            FileOutputStream desFileStream = new FileOutputStream(desFilePath);
            byte[] bytesArray = new byte[1024];
            int bytesRead = -1,total=0;
            while ((bytesRead = is.read(bytesArray)) != -1) {
                // Adds 1024 per read whatever its size, so the logged value counts reads, not
                // kilobytes.
                total += 1024;
                desFileStream.write(bytesArray, 0, bytesRead);
                Log.i("total download",total/1024+"");
            }
            desFileStream.close();
            is.close();

            status = true;
        } catch (Exception e) {
            Log.d("TAG","download failed");
        }

        return status;
    }
}
