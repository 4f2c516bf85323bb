package com.intel.console.server.configuration;

import com.intel.console.server.configuration.validator.PropertyValidator;
import com.intel.console.server.configuration.validator.PropertyValidator.AccessRight;

/**
 * The console's configuration keys and their defaults; console.config.xml overrides them.
 */
public enum InternalProperty implements BaseProperty {
    /** log4j level of the action log */
    ACTION_LOG_LEVEL("INFO"),
    /** size of the action log in MB, over all its files */
    ACTION_LOG_MAX_SIZE("10"),
    /** ops only an admin may run, as "Servlet1:op1,op2|Servlet2:op3"; none by default */
    ADMIN_OPS(""),
    /** "false" lets an admin get a token without credentials */
    ADMIN_REQUIRE_CREDENTIAL("true"),
    /** port of the Active Directory server */
    AD_PORT("389"),
    /** log4j level of the application log */
    APP_LOG_LEVEL("INFO"),
    /** size of the application log in MB, over all its files */
    APP_LOG_MAX_SIZE("10"),
    /** whether cooling analysis includes enclosures */
    COOLING_ANALYSIS_ENCLOSURE("false"),
    /** creation time of the encryption key, "yyyy-MM-dd HH:mm:ss"; empty means unknown (expired) */
    CREATE_TIME(""),
    DB_DATABASE_NAME("dcm_console"),
    DB_SERVER_NAME("localhost"),
    DB_SERVER_PORT("5432"),
    DB_USER_NAME("dcmdba"),
    /** the database password, encrypted */
    DB_USER_PASSWD("", AccessRight.WRITE_ONLY),
    /** "True" adds the server's additional information to event mails */
    DISPLAY_SERVER_ADDITIONAL_INFO("False"),
    /** whether Active Directory is reached over TLS */
    ENABLE_AD_TLS("false"),
    /** seconds before devices are reconnected after a firmware update; 0 for never */
    FIRMWARE_RECONNECT_INTERVAL("60"),
    /** devices one firmware update task handles at most */
    FIRMWARE_UPDATE_TASK_LIMIT("100"),
    /** threads that run firmware updates */
    FIRMWARE_UPDATE_THREAD_POOL_SIZE("4"),
    /** minutes in which a repeated health event of a component is not mailed again; 0 for none */
    HEALTH_EVENT_COOLDOWN_INTERVAL("0"),
    /** anything but "True" turns off the LDAPS host name check */
    IDENTIFY_LDAP_ENDPOINT("True"),
    /** days an encryption key stays valid */
    KEY_LIFE_CYCLE("365"),
    /** sessions one user may hold at once */
    MAX_SESSION_PER_USER("3"),
    /** evaluation period of custom events; 0 for none */
    PERIODICAL_EVENT("0"),
    /** power (W) above which a server's idle or peak power is left out of the power data; by default none is */
    POWER_DATA_THRESHOLD("2147483647"),
    /** whether SNMP alerts of devices are relayed by mail */
    RELAY_DEVICE_SNMP_ALERT("false"),
    /** days SNMP events are kept */
    SNMP_EVENT_RECYCLING_INTERVAL("30"),
    /** host:port of the RMI registry where the VM power monitor and the application-performance server are bound */
    RMI_REGISTRY("localhost:1099"),
    /** "true" checks the credentials of discovered devices */
    VALIDATE_AUTH_IN_DISCOVERY("true");

    private final String defaultValue;
    private final PropertyValidator propertyValidator;

    InternalProperty(String defaultValue) {
        this(defaultValue, AccessRight.READ_WRITE);
    }

    InternalProperty(String defaultValue, AccessRight accessRight) {
        this.defaultValue = defaultValue;
        this.propertyValidator = new PropertyValidator(accessRight);
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    public PropertyValidator getPropertyValidator() {
        return propertyValidator;
    }
}
