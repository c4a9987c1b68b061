/*
 * Runs JAAS logins through OCKKrb5LoginModule against an in-process Kerby KDC. One-time setup
 * starts the KDC on a free TCP port, creates a password principal and a keytab for the service
 * principal, and initializes KMC from a written config. It then replaces the keytab with its
 * domain 2 ciphertext and writes a JAAS file with six entries. Tests share the KDC and
 * encryptedKeytab, and check logins from an encrypted keytab, a ticket cache or a password, with
 * the keytab left encrypted on disk.
 */
package com.huawei.ock.zookeeper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.kmc.crypt.CryptoAPI;
import com.huawei.ock.zookeeper.kmc.util.KmcUtil;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * JAAS logins through OCKKrb5LoginModule against Kerby's in-process KDC (this class's JVM owns CryptoAPI).
 */
class OCKKrb5LoginModuleTest {
    private static final String REALM = "EXAMPLE.COM";

    /**
     * Static so that the one-time setup and every test share one folder holding the KDC files,
     * keystores and keytabs.
     */
    @TempDir
    static Path dir;

    private static SimpleKdcServer kdc;

    private static Path keytab;

    /**
     * Ciphertext of the exported keytab; it is reused for every keytab file the entries name and
     * compared with what is on disk after login.
     */
    private static byte[] encryptedKeytab;

    @BeforeAll
    static void startKdcAndEncryptKeytab() throws Exception {
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir.toFile());
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm(REALM);
        kdc.setAllowUdp(false);
        // Port 0 asks for any free port; the socket is closed before the KDC binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            kdc.setKdcTcpPort(socket.getLocalPort());
        }
        kdc.init();
        kdc.start();
        kdc.createPrincipal("client", "Client#Pwd1");
        keytab = dir.resolve("zk.keytab");
        kdc.createAndExportPrincipals(keytab.toFile(), "zookeeper/localhost");
        // The KDC writes this krb5.conf into its work folder on init, naming the realm and the
        // chosen port.
        System.setProperty("java.security.krb5.conf", dir.resolve("krb5.conf").toString());

        PluginTestSupport.writeKmcConfig(dir);
        // Writing the config sets the system property KmcUtil reads, so initDone sets up KMC
        // before CryptoAPI encrypts.
        assertTrue(KmcUtil.initDone());
        encryptedKeytab = CryptoAPI.getInstance().encrypt(2, Files.readAllBytes(keytab));
        Files.write(keytab, encryptedKeytab);

        Path jaas = dir.resolve("jaas.conf");
        // Server and Acceptor log in from encrypted keytabs, Acceptor only as acceptor; Dotless
        // names a keytab file with no extension inside a folder; Client uses a configured name and
        // a password; Prompted has no options; Cached reads a ticket cache.
        Files.write(jaas, ("Server {\n  " + OCKKrb5LoginModule.class.getName() + " required useKeyTab=true storeKey=true"
            + " keyTab=\"" + keytab + "\" principal=\"zookeeper/localhost@" + REALM + "\";\n};\n"
            + "Acceptor {\n  " + OCKKrb5LoginModule.class.getName() + " required useKeyTab=true storeKey=true isInitiator=false"
            + " keyTab=\"" + dir.resolve("acceptor.keytab") + "\" principal=\"zookeeper/localhost@" + REALM + "\";\n};\n"
            + "Dotless {\n  " + OCKKrb5LoginModule.class.getName() + " required useKeyTab=true storeKey=true"
            + " keyTab=\"" + dir.resolve("kt.d/zk") + "\" principal=\"zookeeper/localhost@" + REALM + "\";\n};\n"
            + "Client {\n  " + OCKKrb5LoginModule.class.getName() + " required useKeyTab=false"
            + " principal=\"client@" + REALM + "\";\n};\n"
            + "Prompted {\n  " + OCKKrb5LoginModule.class.getName() + " required;\n};\n"
            + "Cached {\n  " + OCKKrb5LoginModule.class.getName() + " required useTicketCache=true ticketCache=\""
            + dir.resolve("client.ccache") + "\" principal=\"client@" + REALM + "\";\n};\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("java.security.auth.login.config", jaas.toString());
    }

    @AfterAll
    static void stopKdc() throws Exception {
        kdc.stop();
    }

    /**
     * Answers every password prompt with the given text and every name prompt with client; the
     * keytab and cache entries succeed whatever password is passed.
     */
    private static CallbackHandler password(String password) {
        return callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(password.toCharArray());
                } else if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName("client");
                }
            }
        };
    }

    /**
     * Requires exactly one Kerberos ticket in the subject.
     */
    private static KerberosTicket ticketOf(Subject subject) {
        Set<KerberosTicket> tickets = subject.getPrivateCredentials(KerberosTicket.class);
        assertEquals(1, tickets.size());
        return tickets.iterator().next();
    }

    @Test
    void logsInWithTheEncryptedKeytabAndPutsItBack() throws Exception {
        Subject subject = new Subject();
        LoginContext context = new LoginContext("Server", subject, password("unused"));
        context.login();
        assertEquals("zookeeper/localhost@" + REALM, ticketOf(subject).getClient().getName());
        // After login the keytab holds the same ciphertext as before, and no zktmp.keytab file is
        // left behind.
        assertArrayEquals(encryptedKeytab, Files.readAllBytes(keytab));
        assertTrue(Files.notExists(dir.resolve("zktmp.keytab")));
        context.logout();
        // Logout removes the ticket from the subject.
        assertTrue(subject.getPrivateCredentials(KerberosTicket.class).isEmpty());
        // A keytab path with no dot in its file name is handled the same way and is encrypted
        // again afterwards.
        Files.write(Files.createDirectories(dir.resolve("kt.d")).resolve("zk"), encryptedKeytab);
        new LoginContext("Dotless", new Subject(), password("unused")).login();
        assertArrayEquals(encryptedKeytab, Files.readAllBytes(dir.resolve("kt.d/zk")));
    }

    @Test
    void acceptsAClientAfterTheKeytabIsEncryptedAgain() throws Exception {
        Files.write(dir.resolve("acceptor.keytab"), encryptedKeytab);
        Subject server = new Subject();
        // The keytab file is back to ciphertext once login returns, so accepting later relies on
        // what login stored in the subject.
        new LoginContext("Acceptor", server, password("unused")).login();
        Subject client = new Subject();
        new LoginContext("Client", client, password("Client#Pwd1")).login();
        GSSManager manager = GSSManager.getInstance();
        // The Kerberos 5 mechanism OID, and on the next line the Kerberos principal name type, as
        // defined for the GSS-API Kerberos mechanism.
        Oid krb5 = new Oid("1.2.840.113554.1.2.2");
        GSSName service = manager.createName("zookeeper/localhost@" + REALM, new Oid("1.2.840.113554.1.2.2.1"));
        // The client builds its first token under its own subject; the server accepts it with
        // default credentials taken from its subject.
        byte[] token = Subject.doAs(client, (PrivilegedExceptionAction<byte[]>) () ->
            manager.createContext(service, krb5, null, GSSContext.DEFAULT_LIFETIME).initSecContext(new byte[0], 0, 0));
        GSSContext acceptor = Subject.doAs(server, (PrivilegedExceptionAction<GSSContext>) () -> {
            GSSContext context = manager.createContext((GSSCredential) null);
            context.acceptSecContext(token, 0, token.length);
            return context;
        });
        // The acceptor sees the client's full principal name.
        assertEquals("client@" + REALM, acceptor.getSrcName().toString());
    }

    @Test
    void logsInFromTheTicketCache() throws Exception {
        // Requests a TGT by password through Kerby's client and stores it in the cache file that
        // the Cached entry names; the wrong password given to the handler is never used.
        kdc.getKrbClient().storeTicket(kdc.getKrbClient().requestTgt("client@" + REALM, "Client#Pwd1"),
            dir.resolve("client.ccache").toFile());
        Subject subject = new Subject();
        LoginContext context = new LoginContext("Cached", subject, password("wrong"));
        context.login();
        assertEquals("client@" + REALM, ticketOf(subject).getClient().getName());
        context.logout();
    }

    @Test
    void logsInByPasswordWithTheNameConfiguredOrPromptedAndRefusesAWrongPassword() throws Exception {
        Subject subject = new Subject();
        new LoginContext("Client", subject, password("Client#Pwd1")).login();
        assertEquals("client@" + REALM, ticketOf(subject).getClient().getName());
        Subject prompted = new Subject();
        // With no principal configured, the name client comes from the NameCallback and gets the
        // realm appended.
        new LoginContext("Prompted", prompted, password("Client#Pwd1")).login();
        assertEquals("client@" + REALM, ticketOf(prompted).getClient().getName());
        // A wrong password makes the login fail with LoginException.
        assertThrows(LoginException.class, () -> new LoginContext("Client", new Subject(), password("wrong")).login());
    }
}
