/*
 * Posts a JSON string to the server's extverify endpoint on a background thread and returns the
 * HTTP status code as a string, or the exception message on failure. Basic authentication is added
 * when both credentials are non-empty, and the insecure-HTTPS setting swaps in a socket factory
 * that accepts any certificate. Only the socket factory changes; host name checking stays at the
 * default. Both outcomes are logged, and onPostExecute does nothing with the result.
 */
package com.renvalor.AccessC19.pelnoZa;

import android.os.AsyncTask;
import android.os.Build;

import com.renvalor.AccessC19.MainActivity;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

class sendBadgeRestTask extends AsyncTask<String,Void,String> {

    @Override
    protected String doInBackground(String... fields) {
        // Expected order: host, user name, password, JSON body, server path, with the path after
        // the body.
        String ipaddress = fields[0];
        String restServerUserName = fields[1];
        String restServerUserPassword = fields[2];
        String json = fields[3];
        String restServerString = fields[4];
        try {

            URL url = new URL("https://"+ ipaddress + restServerString + "/api/v1/extverify");

            String userpass = null;
            SSLSocketFactory trustAllFactory = null;
            // If building the trust-all context throws, the exception is dropped and the factory
            // stays null, so the default TLS setup is used.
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
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (trustAllFactory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(trustAllFactory);
            }
            // With "u" and "p" the header becomes "Basic dTpw"; without both credentials no header
            // is sent.
            if( (restServerUserName.length()>0) && (restServerUserPassword.length()>0)) {

                String userPassDef = restServerUserName+":"+restServerUserPassword;
                // java.util.Base64 exists only from API 26; older devices use the Android encoder
                // with NO_WRAP to avoid a trailing line break.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    userpass = Base64.getEncoder().encodeToString(userPassDef.getBytes(StandardCharsets.UTF_8));
                } else {
                    userpass = android.util.Base64.encodeToString(userPassDef.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
                }
                connection.setRequestProperty("Authorization", "Basic " + userpass);
            }

            connection.setUseCaches(false);
            connection.setDoInput(true);
            // Setting doOutput lets getOutputStream be opened, which makes HttpURLConnection send
            // a POST instead of a GET.
            connection.setDoOutput(true);

            // The writer uses the platform default charset; closing it finishes the request body
            // before the status is read.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream());
            outputStreamWriter.write(json);
            outputStreamWriter.flush();
            outputStreamWriter.close();

            // Only the status is read; the response body is never consumed.
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            MainActivity.addToLog("SERVER verify response : " + responseCode);
            // E.g. a 200 reply returns "200".
            return String.valueOf(responseCode);
        }
        catch (final Exception e)
        {
            MainActivity.addToLog("SERVER verify error : " + e.getLocalizedMessage() );
            // The message may be null for exceptions that carry none.
            return e.getLocalizedMessage();
        }
    }
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
