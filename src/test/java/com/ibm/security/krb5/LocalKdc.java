package com.ibm.security.krb5;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * The KDC of the tests, not rebuilt: Kerby's SimpleKdcServer on 127.0.0.1 and
 * a free port, for UDP and TCP, with the principals asked for, and a krb5.conf
 * naming it. It asks for pre-authentication.
 *
 * <p>From the command line it serves until stopped:
 * {@code LocalKdc <dir> <principal> <password> [<principal> <password> ...]}.
 */
public class LocalKdc implements AutoCloseable {

    public static final String REALM = "EXAMPLE.COM";

    private final SimpleKdcServer kdc;
    public final int port;
    public final File krb5Conf;

    public LocalKdc(File dir) throws Exception {
        // The free port comes from a TCP socket that is then closed, and it is used for both UDP
        // and TCP. Another process could take it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcRealm(REALM);
        kdc.setAllowUdp(true);
        kdc.setKdcUdpPort(port);
        kdc.setKdcTcpPort(port);
        kdc.init();
        kdc.start();
        // The file is written once the server has started and names the KDC by address and port
        // only.
        krb5Conf = new File(dir, "krb5.conf");
        Files.writeString(krb5Conf.toPath(), "[libdefaults]\n  default_realm = " + REALM + "\n"
                + "[realms]\n  " + REALM + " = {\n    kdc = 127.0.0.1:" + port + "\n  }\n");
    }

    public void addPrincipal(String name, String password) throws Exception {
        kdc.createPrincipal(name, password);
    }

    /** A keytab holding the keys of a new principal with a random key. */
    public void addPrincipalWithKeytab(String name, File keytab) throws Exception {
        kdc.createAndExportPrincipals(keytab, name);
    }

    @Override
    public void close() throws Exception {
        kdc.stop();
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        dir.mkdirs();
        LocalKdc kdc = new LocalKdc(dir);
        // Arguments after the directory are taken in pairs, and an odd last one is ignored.
        for (int i = 1; i + 1 < args.length; i += 2) {
            kdc.addPrincipal(args[i], args[i + 1]);
        }
        System.out.println("KDC for " + REALM + " on 127.0.0.1:" + kdc.port + ", configuration " + kdc.krb5Conf);
        // Joining its own thread never returns, so the KDC serves until the process is stopped.
        Thread.currentThread().join();
    }
}
