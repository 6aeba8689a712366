/*
 * Fetches the users-cards list from a REST server on a background thread and hands the local file
 * name to FileDownload on the main thread. The request carries the MD5 hash of the last download,
 * kept in shared preferences, plus the file format and terminal id, and may add Basic
 * authentication and a TLS setup that accepts any certificate. A ZIP response is unzipped and its
 * gpusers.txt renamed; any other response is saved and renamed directly. The MD5 of each non-empty
 * download is saved for the next request.
 */
package com.renvalor.AccessC19.pelnoZa;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.renvalor.AccessC19.MainActivity;
import com.renvalor.AccessC19.R;
import com.renvalor.AccessC19.pelnoZa.Activities.NullHostNameVerifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

class downloadRestTask extends AsyncTask<String, Void, String> {

    /**
     * Turns each byte into two lowercase hex digits, e.g. {0x0A, 0xFF} gives "0aff"; masking with
     * 0xFF keeps a negative byte such as -1 from sign-extending to "ffffffff". An empty array
     * gives "".
     */
    public static String ByteArraytoHexString(byte[] bytes) {

        StringBuilder sb = new StringBuilder();
        for(int i=0; i< bytes.length ;i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                // pad single-digit values to two hex characters
                sb.append('0');
            }
            sb.append(hex);
        }

        return sb.toString();
    }

    /**
     * Feeds the file to an MD5 digest in 1024-byte chunks and returns the 16 raw digest bytes; a
     * missing file throws IOException from the stream constructor.
     */
    private byte[] calculateMD5ofFile(String filePath) throws IOException, NoSuchAlgorithmException {

        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream is = new FileInputStream(filePath);
        byte[] buffer = new byte[1024];
        int read = 0;
        while( (read = is.read(buffer, 0, 1024)) > 0) {
            digest.update(buffer, 0, read);
        }
        is.close();
        byte[] md5sum = digest.digest();
        return md5sum;
    }

    /**
     * Stores the hash under "md5hash"; commit writes synchronously, so the value is on disk before
     * the next getMd5Saved.
     */
    static void saveMd5(String md5hash)
    {
        SharedPreferences.Editor editor = MainActivity.getSharedPreference().edit();
        editor.putString("md5hash", md5hash);
        editor.commit();
    }

    /**
     * Returns "0" when no hash has been saved yet.
     */
    static String getMd5Saved()
    {
        SharedPreferences pref = MainActivity.getSharedPreference();
        String md5hash = pref.getString("md5hash", "0");
        return md5hash;
    }



    @Override
    protected String doInBackground(String... fields) {
        // Expected order: host, user name, password, server path, terminal id.
        String ipaddress = fields[0];
        String restServerUserName = fields[1];
        String restServerUserPassword = fields[2];
        String restServerString = fields[3];
        String terminalId = fields[4];

        // The format picks both the format= query value and which branch below handles the
        // response.
        FileFormat type = Preference.getRestServerFileFormat();

        File filesDir = MainActivity.getLocalCtx().getFilesDir();
        SSLSocketFactory trustAllFactory = null;
        try {
            // When the setting is on, an SSL context with a trust manager that checks nothing is
            // built; if building it throws, the exception is dropped and the factory stays null,
            // so the connection keeps the default TLS setup.
            if (Preference.getUnsicureHttps() == true) {
                // Create a trust manager that does not validate certificate chains
                final TrustManager[] trustAllCerts = new TrustManager[]{
                        new X509TrustManager() {
                            public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
                            }

                            public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
                            }

                            public X509Certificate[] getAcceptedIssuers() {
                                return null;
                            }
                        }
                };
                // Install the all-trusting trust manager
                try {
                    final SSLContext sslContext = SSLContext.getInstance("SSL");
                    sslContext.init(null, trustAllCerts, new SecureRandom());
                    // Create an ssl socket factory with our all-trusting manager, for this task's connection only
                    trustAllFactory = sslContext.getSocketFactory();
                } catch (Exception e) {
                }
            }

            // With no local list loaded, the saved hash is replaced by a fixed placeholder, so the
            // request carries that value instead of the hash of the last download.
            if(FileHandling.getUc_Arraylist()==null || FileHandling.getUc_Arraylist().size()==0) {
                saveMd5("baubaumiciomicio");
            }

            URL url = new URL("https://" + ipaddress + restServerString + "/api/v1/gpusers" + "?" + "format=" + type.toString() + "&" + "hash=" + getMd5Saved() +"&"+ "termId=" + terminalId);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The factory is non-null only when the insecure setting built it; the cast holds
            // because the URL scheme is https.
            if (trustAllFactory != null) {
                // Install the all-trusting factory and host name verifier on this connection alone
                ((HttpsURLConnection) connection).setSSLSocketFactory(trustAllFactory);
                ((HttpsURLConnection) connection).setHostnameVerifier(new NullHostNameVerifier());
            }
            String userpass = null;
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // The header is sent only when both name and password are non-empty; "u" and "p" give
            // "u:p", encoded as "Basic dTpw".
            if( (restServerUserName.length()>0) && (restServerUserPassword.length()>0))
            {
                String userPassDef = restServerUserName + ":" + restServerUserPassword;
                // java.util.Base64 exists only from API 26; older devices use the Android encoder
                // with NO_WRAP so no line break ends up inside the header.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    userpass = Base64.getEncoder().encodeToString(userPassDef.getBytes(StandardCharsets.UTF_8));
                } else {
                    userpass = android.util.Base64.encodeToString(userPassDef.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
                }

                connection.setRequestProperty("Authorization", "Basic " + userpass);
            }
            // Reading the code sends the request; for a status of 400 or above, getInputStream
            // throws and the catch below returns a failure string.
            int responseCode = connection.getResponseCode();
            MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_gp_server_response) + " " + responseCode);
            InputStream inputStream = connection.getInputStream();
            File downloadedFile;
            long length=0;

            // ZIP path: the archive is saved as tempZipped.zip, hashed as received, then unpacked
            // into the files directory, where gpusers.txt is expected.
            if(type== FileFormat.ZIP) {
                downloadedFile = new File(filesDir + File.separator + "tempZipped.zip");
                RestCall.copyInputStreamToFile(inputStream, downloadedFile);  // copio zip nella dir
                length=downloadedFile.length();
                MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_gp_server_file_receive_size) + " " + downloadedFile.length() + " bytes");
                if(length>0)
                {
                    // The hash is saved before unzipping, so it is stored even if the archive
                    // holds no usable gpusers.txt; a zero-length response skips this block and
                    // reaches the final success return.
                    downloadRestTask.saveMd5(downloadRestTask.ByteArraytoHexString(calculateMD5ofFile(filesDir + File.separator + "tempZipped.zip")));
                    RestCall.unzip(downloadedFile,filesDir );
                    File f=new File(filesDir, "gpusers.txt");
                    // A missing or empty gpusers.txt makes the task return null.
                    if( (f.exists()==true) && (f.length()>0) ) {
                        f.renameTo(new File(filesDir, LocalFiles.USERS_CARDS.toString()));
                    }
                    else
                    {
                        connection.disconnect();
                        return null;
                    }
                }
            }
            else
            {
                // Other formats: the body is saved as tempCSV, hashed, and renamed to the
                // users-cards name; an empty body returns null.
                downloadedFile=new File(filesDir + File.separator + "tempCSV");
                RestCall.copyInputStreamToFile(inputStream, downloadedFile);
                MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_gp_server_file_receive_size) + " " + downloadedFile.length() + " bytes");
                if(downloadedFile.length()>0)
                {
                    downloadRestTask.saveMd5(downloadRestTask.ByteArraytoHexString(calculateMD5ofFile(filesDir + File.separator + "tempCSV")));
                    downloadedFile.renameTo(new File(filesDir, LocalFiles.USERS_CARDS.toString()));
                }
                else
                {
                    connection.disconnect();
                    return null;
                }

            }
            connection.disconnect();
            // Success returns the users-cards file name.
            return LocalFiles.USERS_CARDS.toString();

        } catch (final Exception e)
        {
            // Any exception is logged and returned as "Failure : " plus its message.
            MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_gp_server) + " " + e.getLocalizedMessage());
            return "Failure : " + e.getLocalizedMessage();
        }
    }
    /**
     * Runs on the main thread and passes on the file name, null, or the failure string.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        FileDownload.setDownloadFileFromString(result);
    }

}
