/*
 * Holds the string keys and values used in protocol messages, grouped into nested constant
 * classes. MC covers message groups, types, levels and message field names. HC holds configuration
 * keys shared by LC and IC through inheritance. SC lists status strings, and CC holds status,
 * name, number, timestamp and session-key field names. No class here can be instantiated from
 * outside, and all the members are constants.
 */
package com.norvavo.android.util;

/**
 * Protocol constants definition.
 */
public final class Protocol {
    private Protocol() {}

    /**
     * Message constants. GROUP_ values go under the "group" key and TYPE_ values under "type", so
     * GROUP_FEEDBACK and TYPE_FEEDBACK share the value "FEEDBACK" but belong to different fields.
     */
    public static final class MC {
        public static final String GROUP_ISSUE = "ISSUE";
        public static final String GROUP_LOG = "LOG";
        public static final String GROUP_CONDITION = "CONDITION";
        public static final String GROUP_FEEDBACK = "FEEDBACK";
        /**
         * String literals are already interned, so intern() returns the same instances. Each array
         * element is therefore the very object held by its matching constant, and an == test
         * against a constant gives the same result as equals.
         */
        public static final String[] GROUPS = {
            GROUP_ISSUE.intern(), GROUP_LOG.intern(), GROUP_CONDITION.intern(), GROUP_FEEDBACK.intern()
            };
        public static final String TYPE_ASSERT = "ASSERT";
        public static final String TYPE_CRASH = "CRASH";
        public static final String TYPE_PROBLEM = "PROBLEM";
        public static final String TYPE_FEEDBACK = "FEEDBACK";
        public static final String TYPE_METHOD = "METHOD";
        public static final String TYPE_DEBUG = "DEBUG";
        /**
         * Lists four of the six TYPE_ constants; TYPE_METHOD and TYPE_DEBUG are not in it, so a
         * check against this array does not include those two.
         */
        public static final String[] TYPES = {TYPE_ASSERT.intern(), TYPE_CRASH.intern(), TYPE_PROBLEM.intern(),
            TYPE_FEEDBACK.intern()};
        public static final String LEVEL_ERROR = "ERROR";
        public static final String LEVEL_FATAL = "FATAL";
        public static final String LEVEL_WARNING = "WARNING";
        public static final String LEVEL_INFO = "INFO";
        public static final String LEVEL_VERBOSE = "VERBOSE";
        /**
         * Puts FATAL first and VERBOSE last, which differs from the declaration order above where
         * ERROR comes before FATAL.
         */
        public static final String[] LEVELS = {
            LEVEL_FATAL.intern(), LEVEL_ERROR.intern(), LEVEL_WARNING.intern(), LEVEL_INFO.intern(),
            LEVEL_VERBOSE.intern()
            };
        /**
         * The constants from here on are field names inside a message, not values for the fields.
         */
        public static final String TYPE = "type";
        public static final String RATING = "rating";
        public static final String TAG = "tag";
        public static final String LEVEL = "level";
        public static final String DATA = "data";
        public static final String DEBUG_INFO = "debug_info";
        public static final String GROUP = "group";
        public static final String MESSAGE = "message";
        public static final String MESSAGES = "messages";
        /**
         * The constant name and its key string differ, so find uses of this field by the key
         * "ut_test_cycle_id".
         */
        public static final String TEST_CYCLE = "ut_test_cycle_id";
        public static final String ISSUE_ID = "issue_id";
        public static final String PACKET_ID = "packet_id";
        public static final String NUM_ATTACHMENTS = "num_attachments";
        public static final String ATTACHMENT_SCREENSHOT = "screenshot";
        public static final String ATTACHMENT_OVERLAY = "overlay";
        public static final String UPLOAD_URLS = "upload_urls";
        public static final String OVERLAY_URLS = "overlay_urls";
        
        private MC() {}
    }
    
    /**
     * Shared configuration keys and values. MODE_ values end in "_MODE", and the PERM_ values are
     * bare words. The class is private, so outer code reaches these constants through LC and IC,
     * which inherit them.
     */
    private static class HC {
        public static final String APP_KEY = "application_key";
        public static final String APP_VERSION = "application_version";
        public static final String CHANGELOG = "changelog";
        public static final String LIBRARY_VERSION = "library_version";
        public static final String CONFIGURATION = "configuration";
        public static final String LOG_LEVEL = "logging_level";
        public static final String CONDITION_FILTER = "condition_filter";
        public static final String MODE = "mode";
        public static final String MODE_QA = "QA_MODE";
        public static final String MODE_SILENT = "SILENT_MODE";
        public static final String MODE_MARKET = "MARKET_MODE";
        public static final String LOG_EMULATOR = "log_emulator";
        public static final String CURRENT_VERSION = "current_version";
        public static final String LINK = "link";
        public static final String UPDATE = "update";
        public static final String BOOTSTRAP = "bootstrap";
        public static final String PERMISSIONS = "permissions";
        public static final String PERM_NONE = "NONE";
        public static final String PERM_DONT_LOG = "DONT_LOG";
        public static final String PERM_FULL = "FULL";
    }

    /**
     * Adds its own keys to those inherited from HC. EMAIL holds the same string as IC.EMAIL,
     * declared separately.
     */
    public static final class LC extends HC {
        public static final String EMAIL = "email";
        public static final String PASSWORD = "password";
        public static final String INITIAL_CONDITION = "initial_condition";
        public static final String UT_TEST_CYCLES = "ut_test_cycles";
        public static final String APP_PLATFORM_ID = "app_platform_id";
        
        private LC() {}
    }
    
    /**
     * Adds keys for users, name, email and avatar on top of the inherited HC keys. NAME holds the
     * same "name" string as CC.NAME.
     */
    public static final class IC extends HC {
        public static final String USERS = "users";
        public static final String NAME = "name";
        public static final String EMAIL = "email";
        public static final String AVATAR = "avatar";
        
        private IC() {}
    }
    
    /**
     * Status strings; OK is the only one without a BAD_ prefix or an error-style name.
     */
    public static final class SC {
        public static final String OK = "OK";
        public static final String TOO_MANY_DEVICES = "TOO_MANY_DEVICES";
        public static final String BAD_CREDENTIALS = "BAD_CREDENTIALS";
        public static final String BAD_TIMESTAMP = "BAD_TIMESTAMP";
        public static final String BAD_ENVIRONMENT = "BAD_ENVIRONMENT";
        public static final String BAD_APPLICATION = "BAD_APPLICATION";
        public static final String APPLICATION_INACTIVE = "APPLICATION_INACTIVE";
        public static final String BAD_CONDITION = "BAD_CONDITION";
        public static final String BAD_SESSION = "BAD_SESSION";
        public static final String BAD_LIBRARY = "BAD_LIBRARY";
        public static final String BAD_MODE = "BAD_MODE";
        public static final String BAD_REQUEST = "BAD_REQUEST";
        public static final String INTERNAL_ERROR = "INTERNAL_ERROR";
        
        private SC() {}
    }
    
    /**
     * CC.STATUS is the "status" field name, as opposed to the SC values that may fill it.
     */
    public static final class CC {
        public static final String STATUS = "status";
        public static final String NAME = "name";
        public static final String NUMBER = "number";
        public static final String TIMESTAMP = "timestamp";
        public static final String SESSION_KEY = "session_key";
        
        private CC() {}
    }
}
