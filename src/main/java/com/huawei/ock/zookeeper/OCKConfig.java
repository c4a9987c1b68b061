package com.huawei.ock.zookeeper;

/**
 * Each name must equal a private field name of the wrapped Krb5LoginModule. OCKKrb5LoginModule
 * matches fields by these strings, so a misspelt name silently maps to NO_CONFIG and that option
 * is never copied.
 */
public enum OCKConfig {
    /**
     * provide ability to store key, only for initiator
     **/
    STORE_KEY("storeKey"),
    /**
     * This option determines whether ticketCache is applied.
     **/
    USE_TICKET_CACHE("useTicketCache"),
    /**
     * This option determines whether keyTab is applied.
     **/
    USE_KEYTAB("useKeyTab"),
    /**
     * This option specifies the ticketCache path
     **/
    TICKET_CACHE_NAME("ticketCacheName"),
    /**
     * This option specifies the keyTab path
     **/
    KEYTAB_NAME("keyTabName"),
    PRINC_NAME("princName"),
    USE_FIRST_PASS("useFirstPass"),
    TRY_FIRST_PASS("tryFirstPass"),
    REFRESH_KRB5_CONFIG("refreshKrb5Config"),
    RENEW_TGT("renewTGT"),
    IS_INITIATOR("isInitiator"),
    ENC_KEYS("encKeys"),
    KTAB("ktab"),
    CRED("cred"),
    PRINCIPAL("principal"),
    KRB5_PRINC_NAME("krb5PrincName"),
    UNBOUND_SERVER("unboundServer"),
    PASSWORD("password"),
    NO_CONFIG("noConfig");
    /**
     * provided configuration name.
     **/
    private String name;

    OCKConfig(String name) {
        this.name = name;
    }

    /**
     * get configuration name of OCKKrb5LoginModule.
     *
     * @return configuration name of OCKKrb5LoginModule.
     */
    public String getName() {
        return name;
    }

    /**
     * set configuration name of OCKKrb5LoginModule.
     *
     * @param name configuration name
     */
    public void setName(String name) {
        // Enum constants are shared JVM-wide, so renaming one changes every later getOCKConfig
        // lookup.
        this.name = name;
    }

    /**
     * get ockConfig instance.
     *
     * @param configName input configName
     * @return ockConfig instance according to input enum value
     */
    public static OCKConfig getOCKConfig(String configName) {
        // Scans in declaration order and returns the first match. It never returns null: null or
        // unknown names give NO_CONFIG.
        for (OCKConfig ockConfig : OCKConfig.values()) {
            if (ockConfig.getName().equals(configName)) {
                return ockConfig;
            }
        }
        return NO_CONFIG;
    }
}
