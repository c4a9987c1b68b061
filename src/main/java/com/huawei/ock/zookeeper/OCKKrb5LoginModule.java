package com.huawei.ock.zookeeper;

import com.huawei.kmc.common.AppException;
import com.huawei.ock.zookeeper.kmc.util.KmcUtil;
import com.sun.security.auth.module.Krb5LoginModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import sun.security.jgss.krb5.Krb5Util;
import sun.security.krb5.Config;
import sun.security.krb5.Credentials;
import sun.security.krb5.EncryptionKey;
import sun.security.krb5.KrbAsReqBuilder;
import sun.security.krb5.KrbException;
import sun.security.krb5.PrincipalName;
import sun.security.krb5.RealmException;

/**
 * Wraps the JDK Krb5LoginModule. Options are copied from its private fields, login runs its own
 * flow so a KMC-encrypted keytab can be decrypted onto disk for the exchange, and the results are
 * written back so the delegated commit, abort and logout act on them.
 */
public class OCKKrb5LoginModule implements LoginModule {
    /**
     * reflect to get field from the instance of Krb5LoginModule
     **/
    Krb5LoginModule krb5LoginModule = new Krb5LoginModule();
    /**
     * store keyTab information for login verification; null until solveKeytab loads one, so that
     * without useKeyTab authKeyTab asks for the password.
     **/
    KeyTab keyTab;
    /**
     * storeKey option: keep the keys for commit.
     **/
    private boolean storeKey;
    /**
     * useTicketCache option: try the ticket cache first
     **/
    private boolean useTicketCache;
    /**
     * useKeyTab option: log in with the keytab
     **/
    private boolean useKeyTab;
    /**
     * ticket cache path (ticketCache option)
     **/
    private String ticketCacheName;
    /**
     * keytab path (keyTab option)
     **/
    private String keyTabName;
    /**
     * principal name (principal option)
     **/
    private String princName;
    /**
     * useFirstPass option
     **/
    private boolean useFirstPass;
    /**
     * tryFirstPass option
     **/
    private boolean tryFirstPass;
    /**
     * refreshKrb5Config option: reload the krb5 configuration
     **/
    private boolean refreshKrb5Config;
    /**
     * renewTGT option: renew an expired cached ticket
     **/
    private boolean renewTGT;
    /**
     * check whether it is used to login in client
     **/
    private boolean isInitiator;
    /**
     * encrypted key for login authentication
     **/
    private EncryptionKey[] encryptionKeys;
    /**
     * certification
     **/
    private Credentials credentials;
    private PrincipalName principalName;
    private StringBuffer krb5PrincName;
    /**
     * unbound part of server principal, only for server's usage.
     **/
    private boolean isUnboundServer;
    /**
     * password that the wrapped module read
     **/
    private char[] password;
    /**
     * temp file name is used to recover keytab
     **/
    private String tmpKeyTabName = null;

    /**
     * get login configurations for OCKKrb5LoginModule
     *
     * @param subject         security-related information. security settings for a single entity
     *                        such as the user executing the code.
     * @param callbackHandler used for automation codes and does not require user interface interaction
     * @param sharedState     shared state objects can be accessed by other login method calls.
     * @param options         the key-value pair for username, password etc
     */
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler,
        Map<String, ?> sharedState, Map<String, ?> options) {
        // Must run before the reflection below, because the wrapped module parses the options into
        // the private fields read next.
        krb5LoginModule.initialize(subject, callbackHandler, sharedState, options);

        try {
            for (Field field : krb5LoginModule.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                getFieldValue(field);
            }
            // Krb5 config is reloaded at most once per initialize, and only when refreshKrb5Config
            // is set.
            if (refreshKrb5Config) {
                Config.refresh();
            }
        } catch (IllegalAccessException | KrbException e) {
            // Failures are only printed, and initialize returns with whatever fields were copied
            // so far.
            e.printStackTrace();
        }
    }

    /**
     * get field values of OCKKrb5LoginModule through reflection
     *
     * @param field specific field to reflect to get
     */
    private void getFieldValue(Field field) throws IllegalAccessException {
        // Fields not handled in this switch fall through to initialField. Unmatched names reach
        // NO_CONFIG there and are ignored.
        switch (OCKConfig.getOCKConfig(field.getName())) {
            case STORE_KEY:
                storeKey = field.getBoolean(krb5LoginModule);
                break;
            case USE_TICKET_CACHE:
                useTicketCache = field.getBoolean(krb5LoginModule);
                break;
            case USE_KEYTAB:
                useKeyTab = field.getBoolean(krb5LoginModule);
                break;
            case TICKET_CACHE_NAME:
                // instanceof is false for null, so a null field keeps the previous value.
                ticketCacheName = field.get(krb5LoginModule) instanceof String ?
                    (String) field.get(krb5LoginModule) : ticketCacheName;
                break;
            case KEYTAB_NAME:
                keyTabName = field.get(krb5LoginModule) instanceof String ?
                    (String) field.get(krb5LoginModule) : keyTabName;
                break;
            case PRINC_NAME:
                princName = field.get(krb5LoginModule) instanceof String ?
                    (String) field.get(krb5LoginModule) : princName;
                break;
            case USE_FIRST_PASS:
                useFirstPass = field.getBoolean(krb5LoginModule);
                break;
            case TRY_FIRST_PASS:
                tryFirstPass = field.getBoolean(krb5LoginModule);
                break;
            case REFRESH_KRB5_CONFIG:
                refreshKrb5Config = field.getBoolean(krb5LoginModule);
                break;
            case RENEW_TGT:
                renewTGT = field.getBoolean(krb5LoginModule);
                break;
            default:
                initialField(field);
        }
    }

    /**
     * initialize field of krb5LoginModule.
     *
     * @param field specific field to initialize
     */
    private void initialField(Field field) throws IllegalAccessException {
        switch (OCKConfig.getOCKConfig(field.getName())) {
            case IS_INITIATOR:
                isInitiator = field.getBoolean(krb5LoginModule);
                break;
            case ENC_KEYS:
                // Direct cast, so a null field stores null here.
                encryptionKeys = (EncryptionKey[]) field.get(krb5LoginModule);
                break;
            case KTAB:
                keyTab = field.get(krb5LoginModule) instanceof KeyTab ? (KeyTab) field.get(krb5LoginModule) :
                    keyTab;
                break;
            case CRED:
                credentials = field.get(krb5LoginModule) instanceof Credentials ?
                    (Credentials) field.get(krb5LoginModule) : credentials;
                break;
            case PRINCIPAL:
                principalName = field.get(krb5LoginModule) instanceof PrincipalName ?
                    (PrincipalName) field.get(krb5LoginModule) : principalName;
                break;
            case KRB5_PRINC_NAME:
                krb5PrincName = field.get(krb5LoginModule) instanceof StringBuffer ?
                    (StringBuffer) field.get(krb5LoginModule) : krb5PrincName;
                break;
            case UNBOUND_SERVER:
                isUnboundServer = field.getBoolean(krb5LoginModule);
                break;
            case PASSWORD:
                password = field.get(krb5LoginModule) instanceof char[] ?
                    (char[]) field.get(krb5LoginModule) : password;
                break;
            default:
                break;
        }
    }

    /**
     * custom login method of OCKKrb5LoginModule
     *
     * @return true if Initiator be logged in.
     * @throws LoginException if the log in failure
     */
    @Override
    public boolean login() throws LoginException {
        try {
            // Failures of the wrapped module's option check arrive as InvocationTargetException
            // and are rethrown as LoginException.
            Method validateConfiguration = krb5LoginModule.getClass().getDeclaredMethod("validateConfiguration");
            Method cleanState = krb5LoginModule.getClass().getDeclaredMethod("cleanState");
            validateConfiguration.setAccessible(true);
            validateConfiguration.invoke(krb5LoginModule);
            cleanState.setAccessible(true);
            // Principal precedence is the sun.security.krb5.principal property, then the principal
            // option, then the value copied from the wrapped module.
            String principalProperty = System.getProperty("sun.security.krb5.principal");
            krb5PrincName = principalProperty == null ? (princName == null ? krb5PrincName : new StringBuffer(
                princName)) : new StringBuffer(principalProperty);
            // "*" makes solveKeytab load an unbound keytab.
            if (krb5PrincName != null && "*".equals(krb5PrincName.toString())) {
                isUnboundServer = true;
            }
            try {
                // The branches differ only in whether the name and password come from shared
                // state: true for tryFirstPass or useFirstPass.
                if (tryFirstPass) {
                    attemptConfig();
                    solveKeytab(true);
                    authKeyTab(true);
                    cleanState.invoke(krb5LoginModule);
                } else if (useFirstPass) {
                    attemptConfig();
                    solveKeytab(true);
                    authKeyTab(true);
                    cleanState.invoke(krb5LoginModule);
                } else {
                    attemptConfig();
                    solveKeytab(false);
                    authKeyTab(false);
                    cleanState.invoke(krb5LoginModule);
                }
                // Results reach the wrapped module only after a full success, so its commit sees
                // succeeded, cred, encKeys, principal and ktab.
                setValueUpdated();
                return true;
            } catch (IOException | ReflectiveOperationException | KrbException | AppException e) {
                cleanState.invoke(krb5LoginModule);
                throw e;
            } finally {
                // Puts the encrypted keytab back whether login succeeds or fails. It does nothing
                // when authKeyTab has already restored it.
                restoreFile();
            }
        } catch (IOException | ReflectiveOperationException | KrbException | AppException e) {
            // Every checked failure becomes a LoginException with the original kept as its cause.
            LoginException le = new LoginException(e.getMessage());
            le.initCause(e);
            throw le;
        }
    }

    /**
     * commit the authentication through the wrapped Krb5LoginModule
     *
     * @return result of the wrapped commit
     * @throws LoginException if commit fails
     */
    @Override
    public boolean commit() throws LoginException {
        return krb5LoginModule.commit();
    }

    /**
     * abort login process when failure
     *
     * @return true when abort successfully.
     * @throws LoginException if failure occurs when abort
     */
    @Override
    public boolean abort() throws LoginException {
        return krb5LoginModule.abort();
    }

    /**
     * logout a initiator
     *
     * @return true if logout is successful
     * @throws LoginException if failure occurs during logout process.
     */
    @Override
    public boolean logout() throws LoginException {
        return krb5LoginModule.logout();
    }

    /**
     * apply principal configuration and try to get credentials from the ticket cache
     *
     * @throws LoginException if failure occurs during apply process.
     */
    private void attemptConfig() throws LoginException {
        try {
            // 1 is the Kerberos NT-PRINCIPAL name type.
            principalName = krb5PrincName == null ? principalName :
                new PrincipalName(krb5PrincName.toString(), 1);
            // Without useTicketCache the credentials copied during initialize are left as they
            // are.
            if (!useTicketCache) {
                return;
            }
            credentials = Credentials.acquireTGTFromCache(principalName, ticketCacheName);
            if (credentials != null) {
                Method isCurrent = krb5LoginModule.getClass().getDeclaredMethod("isCurrent", Credentials.class);
                isCurrent.setAccessible(true);
                Object isCurrentResult = isCurrent.invoke(krb5LoginModule, credentials);
                // The ticket is treated as current unless isCurrent returns Boolean false.
                boolean isTicketCurrent = true;
                if (isCurrentResult instanceof Boolean) {
                    isTicketCurrent = (boolean) isCurrentResult;
                }
                Object renewCredential = null;

                if (!isTicketCurrent && renewTGT) {
                    Method renewCredentials = krb5LoginModule.getClass()
                        .getDeclaredMethod("renewCredentials", Credentials.class);
                    renewCredentials.setAccessible(true);
                    renewCredential = renewCredentials.invoke(krb5LoginModule, credentials);
                }
                credentials = renewCredential instanceof Credentials ? (Credentials) renewCredential : credentials;
                // An expired ticket is dropped when renewTGT is off, so the keytab or password
                // path runs. With renewTGT the renewed ticket is used, or the original when
                // renewal returns no Credentials.
                credentials = isTicketCurrent || renewTGT ? credentials : null;
            }
            // The principal is taken from the cached ticket only when none was configured.
            principalName = (credentials != null) && (principalName == null) ?
                credentials.getClient() : principalName;
        } catch (KrbException | InvocationTargetException | IllegalAccessException
            | IOException | NoSuchMethodException e) {
            LoginException le = new LoginException(e.getMessage());
            le.initCause(e);
            throw le;
        }
    }

    /**
     * solve keytab commands
     *
     * @param isPasswdFromSharedState whether the name and password are taken from the shared state
     * @throws NoSuchMethodException method does not exist
     * @throws NoSuchFieldException field of the wrapped module does not exist
     * @throws RealmException        realm server exception
     * @throws InvocationTargetException if target cannot be invoked manually
     * @throws IllegalAccessException field cannot be accessed
     * @throws IOException if failure occurs while reading file via input-output streams
     * @throws AppException if failure occurs while decrypt keyTab
     */
    private void solveKeytab(boolean isPasswdFromSharedState)
        throws NoSuchMethodException, NoSuchFieldException, RealmException, InvocationTargetException,
        IllegalAccessException, IOException, AppException {
        // A usable cached ticket skips all keytab handling.
        if (credentials != null) {
            return;
        }
        if (principalName == null) {
            Method promptForName = krb5LoginModule.getClass().getDeclaredMethod("promptForName",
                Boolean.TYPE);
            promptForName.setAccessible(true);
            promptForName.invoke(krb5LoginModule, isPasswdFromSharedState);
            // promptForName fills the wrapped module's own krb5PrincName
            krb5PrincName = (StringBuffer) wrappedField("krb5PrincName").get(krb5LoginModule);
            principalName = new PrincipalName(krb5PrincName.toString(), 1);
        }
        if (!useKeyTab) {
            return;
        }
        // The keytab on disk is KMC-encrypted. It is decrypted, the encrypted bytes are saved
        // beside it, and the plaintext overwrites the original path so KeyTab can read it until
        // restoreFile puts the encrypted bytes back.
        if (keyTabName != null) {
            File keyTabFile = new File(keyTabName);
            if (!keyTabFile.exists()) {
                throw new IOException("keytab file is not exist.");
            }
            byte[] deKeyTabByte = null;
            try (FileInputStream fis = new FileInputStream(keyTabName)) {
                // An empty or undecryptable file ends here with IllegalAccessException, before any
                // file is written.
                byte[] enKeyTabByte = new byte[fis.available()];
                fis.read(enKeyTabByte);
                deKeyTabByte = KmcUtil.decrypt(2, enKeyTabByte);
                if (deKeyTabByte == null || deKeyTabByte.length == 0) {
                    throw new IllegalAccessException("keytab is null!");
                }

                // keep the encrypted keytab in a temp file and write the decrypted one in its place
                int dotIndex = keyTabName.lastIndexOf(".") > keyTabName.lastIndexOf(File.separator) ?
                    keyTabName.lastIndexOf(".") : keyTabName.length();
                String keyTabNameSuffix = keyTabName.substring(dotIndex);
                String keyTabNamePrefix = keyTabName.substring(0, dotIndex);
                // For example, "/etc/a.keytab" gives "/etc/atmp.keytab". Only a dot in the file name
                // counts, so "/etc/zk.d/keytab" gives "/etc/zk.d/keytabtmp".
                tmpKeyTabName = keyTabNamePrefix + "tmp" + keyTabNameSuffix;
                // tmpKeyTabName is set before the writes, so restoreFile in login's finally still
                // runs if a write fails.
                try (FileOutputStream enFos = new FileOutputStream(tmpKeyTabName);
                    FileOutputStream deFos = new FileOutputStream(keyTabName)) {
                    enFos.write(enKeyTabByte, 0, enKeyTabByte.length);
                    deFos.write(deKeyTabByte, 0, deKeyTabByte.length);
                }
            } finally {
                // Plaintext key bytes are zeroed in memory on every path out of the read.
                if (deKeyTabByte != null) {
                    Arrays.fill(deKeyTabByte, (byte) 0);
                }
            }
        }

        if (!isUnboundServer) {
            KerberosPrincipal kp = new KerberosPrincipal(principalName.getName());
            // A null keyTabName makes KeyTab use its default keytab location.
            keyTab = keyTabName == null ? KeyTab.getInstance(kp) : KeyTab.getInstance(kp, new File(keyTabName));
        } else {
            keyTab = keyTabName == null ? KeyTab.getUnboundInstance()
                : KeyTab.getUnboundInstance(new File(keyTabName));
        }
        if (isInitiator) {
            // For an initiator, a keytab with no keys for the principal becomes null, and
            // authKeyTab then falls back to a password.
            keyTab = Krb5Util.keysFromJavaxKeyTab(keyTab, principalName).length == 0 ? null : keyTab;
        }
    }

    /**
     * keyTab recovery.
     *
     * @throws IOException if the encrypted bytes cannot be written back; the temp file is then kept
     */
    private void restoreFile() throws IOException {
        if (tmpKeyTabName != null && new File(tmpKeyTabName).exists()) {
            try (FileInputStream fis = new FileInputStream(tmpKeyTabName);
                FileOutputStream fos = new FileOutputStream(keyTabName)) {
                byte[] tmpBytes = new byte[fis.available()];
                fis.read(tmpBytes);
                fos.write(tmpBytes, 0, tmpBytes.length);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            new File(tmpKeyTabName).delete();
            tmpKeyTabName = null;
        }
    }

    /**
     * authentication with keyTab.
     *
     * @param isPasswdFromSharedState whether the name and password are taken from the shared state
     * @throws LoginException if failure occurs during  authenticate process with keyTab.
     * @throws ReflectiveOperationException if failure occurs during operate method.
     * @throws KrbException if server is exception
     * @throws IOException if failure occurs while reading file via input-output streams
     */
    private void authKeyTab(boolean isPasswdFromSharedState)
        throws ReflectiveOperationException, KrbException, IOException, LoginException {
        // Credentials from the ticket cache skip the AS exchange.
        if (credentials != null) {
            return;
        }
        KrbAsReqBuilder builder;
        if (keyTab == null) {
            Method promptForPass = krb5LoginModule.getClass().getDeclaredMethod(
                "promptForPass", Boolean.TYPE);
            promptForPass.setAccessible(true);
            // The wrapped module names the principal in its prompt and keeps the password it reads.
            wrappedField("krb5PrincName").set(krb5LoginModule, new StringBuffer(principalName.getName()));
            promptForPass.invoke(krb5LoginModule, isPasswdFromSharedState);
            password = (char[]) wrappedField("password").get(krb5LoginModule);
            builder = new KrbAsReqBuilder(principalName, password);
            // Only initiators contact the KDC. Acceptors keep whatever credentials they already
            // had.
            credentials = isInitiator ? builder.action().getCreds() : credentials;
            // Keys derived from the password are kept only with storeKey.
            encryptionKeys = storeKey ? builder.getKeys(isInitiator) : encryptionKeys;
        } else {
            builder = new KrbAsReqBuilder(principalName, keyTab);
            credentials = isInitiator ? builder.action().getCreds() : credentials;
            // Keys are read while the keytab is plaintext, so commit stores them and not the KeyTab,
            // whose file restoreFile encrypts again. An unbound keytab is stored as before.
            encryptionKeys = storeKey && !isUnboundServer ?
                Krb5Util.keysFromJavaxKeyTab(keyTab, principalName) : encryptionKeys;
        }
        // Clears the builder's key material. Restoring here limits the plaintext keytab's time on
        // disk to the AS exchange.
        builder.destroy();
        restoreFile();
        // An initiator must end with a TGT, whether it came from keytab or password.
        if (isInitiator && (credentials == null)) {
            throw new LoginException("TGT Can not be obtained from the KDC ");
        }
    }

    /**
     * a private field of the wrapped Krb5LoginModule, made accessible.
     *
     * @param name field name
     * @return the field
     * @throws NoSuchFieldException if the JDK module has no such field
     */
    private Field wrappedField(String name) throws NoSuchFieldException {
        Field field = krb5LoginModule.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * reflect to set the login result fields of krb5LoginModule.
     */
    private void setValueUpdated() throws IllegalAccessException {
        // These are private field names of the JDK module. A name missing from it is simply never
        // set.
        for (Field field : krb5LoginModule.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            if ("succeeded".equals(field.getName())) {
                field.set(krb5LoginModule, true);
            }
            if ("cred".equals(field.getName())) {
                field.set(krb5LoginModule, credentials);
            }
            if ("encKeys".equals(field.getName())) {
                field.set(krb5LoginModule, encryptionKeys);
            }
            if ("principal".equals(field.getName())) {
                field.set(krb5LoginModule, principalName);
            }
            if ("ktab".equals(field.getName())) {
                field.set(krb5LoginModule, keyTab);
            }
        }
    }
}
