// Stands in for the customer's REST server (HTTPS, self-signed certificate for "localhost"):
// GET <path>/api/v1/gpusers?format=csv|zip&hash=&termId= answers the users file it was given
// (zipped as gpusers.txt for zip); POST <path>/api/v1/extverify keeps each badge JSON it receives.
// Basic auth is asked for when a user is set.
package com.renvalor.AccessC19.host;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CustomerServer {
    private final HttpsServer server;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private volatile byte[] usersFile;

    private CustomerServer(String path, String user, String password, byte[] usersFile) throws Exception {
        this.usersFile = usersFile;
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
        HttpContext get = server.createContext(path + "/api/v1/gpusers", this::users);
        HttpContext post = server.createContext(path + "/api/v1/extverify", this::badge);
        if (user != null && user.length() > 0) {
            for (HttpContext c : new HttpContext[]{get, post}) {
                c.setAuthenticator(new BasicAuthenticator("customer") {
                    @Override
                    public boolean checkCredentials(String u, String p) {
                        return user.equals(u) && password.equals(p);
                    }
                });
            }
        }
        server.start();
    }

    /** path is the app's path setting (may be ""); user null or "" means no auth. */
    public static CustomerServer start(String path, String user, String password, byte[] usersFile) throws Exception {
        return new CustomerServer(path, user, password, usersFile);
    }

    public void setUsersFile(byte[] usersFile) {
        this.usersFile = usersFile;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Badge JSON bodies received, oldest first. */
    public List<String> received() {
        return Collections.unmodifiableList(received);
    }

    /** Query strings of the users-file requests, oldest first. */
    public List<String> queries() {
        return Collections.unmodifiableList(queries);
    }

    public void stop() {
        server.stop(0);
    }

    private void users(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        queries.add(query);
        byte[] body = usersFile;
        if (query != null && query.contains("format=zip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
                zip.putNextEntry(new ZipEntry("gpusers.txt"));
                zip.write(body);
                zip.closeEntry();
            }
            body = zipped.toByteArray();
        }
        reply(ex, 200, body);
    }

    private void badge(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, new byte[0]);
            return;
        }
        received.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        reply(ex, 200, new byte[0]);
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A fresh RSA key and a certificate for CN=localhost with SAN dns:localhost, valid one day. */
    private static SSLContext selfSigned() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair keys = gen.generateKeyPair();
        X500Name name = new X500Name("CN=localhost");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 60_000), new Date(now + 86_400_000), name, keys.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        char[] pin = "changeit".toCharArray();
        store.setKeyEntry("localhost", keys.getPrivate(), pin, new X509Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pin);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
