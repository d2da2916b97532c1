package com.pelvaro.sdk.config.internal;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LoggingParams provides interface for logging parameters.
 */
public class LoggingParams implements
        ExtJsonObject.IObjectWriter {
    private static LoggingParams instance;
    /**
     * Log modes.
     */
    public static final int FILE = 1;
    public static final int CONSOLE = 2;
    private static final Logger logger = Logger.getLogger("LoggingParams");
    /**
     * The constant used to store LoggingParams in securestorage.
     */
    public static final String KEY_LOGGING_PARAMS = "LoggingParams";
    /**
     * Creates LoggingParams from serialized bytes.
     */
    public static final ExtJsonObject.IObjectCreator<LoggingParams> CREATOR = bytes -> fromBytes(bytes);

    /**
     * Delete latest stored logging parameters
     *
     * @param context the context
     * @return if the operation succeeded or not
     */
    public static boolean delete(Context context) {
        logger.enter("delete");
        if (AppUtils.isWrapped(context)) {
            MdxLoggerHelper.deleteLoggingParams(context);
        }
        return SecureStorageAPI.getInstance().deleteData(context, KEY_LOGGING_PARAMS, 0);
    }

    /**
     * Reset and destroy instance
     *
     * @param context Android context.
     */
    public static void discardInstance(Context context) {
        delete(context);
        instance = null;
    }

    /**
     * Retrieve stored logging parameters or take it from given policies if not found in storage.
     * @param context the context
     * @return the valid instance
     */
    public static synchronized LoggingParams getInstance(Context context) {
        String msg;
        if (instance == null) {
            // A stored copy takes precedence over policies; policies are applied only when nothing
            // was stored.
            instance = load(context);
            if (instance == null) {
                instance = new LoggingParams();
                // update values according to policies
                instance.updateFromPolicies(ConfigAPI.getInstance().getPolicies(context));
                msg = "Using new ";
            } else {
                msg = "Using cached ";
            }
        } else {
            msg = "Using current ";
        }
        logger.detail(msg + instance.toString());
        return instance;
    }

    /**
     * Load logging parameters from secure storage and, when wrapped, MDX storage.
     *
     * @param context the context
     * @return The filled object if parameters stored before, null otherwise
     */
    public static LoggingParams load(Context context) {
        logger.enter("load");
        // Wrapped values are laid over the stored object only when it exists; with no stored
        // object the result is null and the wrapped preferences are not read.
        LoggingParams obj = SecureStorageAPI.getInstance().getJsonObject(context, CREATOR, KEY_LOGGING_PARAMS, 0);
        if (AppUtils.isWrapped(context)) {
            MdxLoggerHelper.loadLoggingParams(context, obj);
        }
        return obj;
    }

    /**
     * 0 - bReset flag
     * 1 - bDisable flag
     * 2 - level
     * 3 - mode,
     * 4 - maxFiles,
     * 5 - maxFileSize
     */
    private boolean reset;
    private boolean disabled;
    private int level = 4;
    /**
     * Evaluates to FILE only, because the string contains "file" but not "console".
     */
    private int mode = parseMode("file");
    private int maxFiles = 4;
    private int maxFileSize = 2;

    private static LoggingParams fromBytes(byte[] bytes) {
        return new LoggingParams(new String(bytes));
    }

    public LoggingParams() {}

    /**
     * Instantiates a new Logging params.
     *
     * @param jstr the JSON string object
     */
    public LoggingParams(String jstr) {
        try {
            JSONObject jo = new ExtJsonObject(jstr);
            reset = jo.optBoolean("bReset"); // By default reset = false
            disabled = jo.optBoolean("bDisabled"); // By default disabled = false
            // Missing keys read as zero here, not as the field defaults, so a partial JSON string
            // yields level 0, mode 0 and no file limits.
            level = jo.optInt("level");
            mode = jo.optInt("mode");
            maxFiles = jo.optInt("maxFiles");
            maxFileSize = jo.optInt("maxFileSize");
        } catch (JSONException e) {
            // On a parse failure the fields keep whatever was assigned before the exception, and
            // the object is still returned to the caller.
            logger.critical("JSONException thrown parsing LoggingParams", e);
        }
    }

    /**
     * Mode is a bit set: "console" gives 2, "file" gives 1, and "console,file" gives 3. A
     * non-empty string naming neither gives 0, while an empty or null string gives 3.
     */
    private static int parseMode(String valueStr) {
        int value;
        if (!TextUtils.isEmpty(valueStr)) {
            valueStr = valueStr.toLowerCase();
            value = 0;
            if (valueStr.contains("console")) {
                value = CONSOLE;
            }
            if (valueStr.contains("file")) {
                value |= FILE;
            }
        } else {
            // If string value is not set mode is both console and file
            value = CONSOLE | FILE;
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Compares every field, including the reset and disabled flags, which toString leaves out.
        boolean isEqual = (o != null && o instanceof LoggingParams);
        if (isEqual) {
            LoggingParams lp = (LoggingParams) o;
            isEqual = ((Boolean.valueOf(reset)).equals(lp.reset) &&
                    Boolean.valueOf(disabled).equals(lp.disabled) &&
                    Integer.valueOf(level).equals(lp.level) &&
                    Integer.valueOf(mode).equals(lp.mode) &&
                    Integer.valueOf(maxFiles).equals(lp.maxFiles) &&
                    Integer.valueOf(maxFileSize).equals(lp.maxFileSize));
        }
        return isEqual;
    }

    /**
     * Gets level.
     * @return the level
     */
    public int getLevel() {
        return level;
    }

    /**
     * Gets max file size.
     * @return the max file size
     */
    public int getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * Gets max files.
     * @return the max files
     */
    public int getMaxFiles() {
        return maxFiles;
    }

    /**
     * Gets mode.
     * @return the mode
     */
    public int getMode() {
        return mode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(reset, disabled, level, mode, maxFiles, maxFileSize);
    }

    /**
     * Is disabled.
     * @return the flag
     */
    public boolean isBDisabled() {
        return disabled;
    }

    /**
     * Is reset.
     * @return the flag
     */
    public boolean isBReset() {
        return reset;
    }

    /**
     * Save current params into secure storage.
     *
     * @param context the context
     * @return operation result
     */
    public boolean save(Context context) {
        // Wrapped preferences are written first, then the secure storage result alone is returned.
        logger.enter("save", this.toString());
        if (AppUtils.isWrapped(context)) {
            MdxLoggerHelper.saveLoggingParams(context, this);
        }
        return SecureStorageAPI.getInstance().putJsonObject(context, KEY_LOGGING_PARAMS, this, 0);
    }

    /**
     * Sets disabled.
     *
     * @param disabled the disabled
     */
    public void setBDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Sets reset.
     *
     * @param reset the reset
     */
    public void setBReset(boolean reset) {
        this.reset = reset;
    }

    /**
     * Sets level.
     *
     * @param level the level
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Sets max file size.
     *
     * @param maxFileSize the max file size
     */
    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * Sets max files.
     *
     * @param maxFiles the max files
     */
    public void setMaxFiles(int maxFiles) {
        this.maxFiles = maxFiles;
    }

    /**
     * Sets mode.
     *
     * @param mode the mode
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jo = new ExtJsonObject();
        jo.put("bReset", reset);
        jo.put("bDisabled", disabled);
        jo.put("level", level);
        jo.put("mode", mode);
        jo.put("maxFiles", maxFiles);
        jo.put("maxFileSize", maxFileSize);
        return jo;
    }

    /**
     * Produces a readable description of the current parameters.
     *
     * @return the string
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LoggingParams={").append("level=").append(level).append(", ");
        sb.append("mode=").append(mode).append(", ");
        sb.append("max=").append(maxFiles).append(", ");
        sb.append("maxSize=").append(maxFileSize).append("}");
        return sb.toString();
    }

    /**
     * Updates the current LoggingParams instance with the corresponding policies values
     * @param policies retrieved in SDK Config
     */
    public void updateFromPolicies(Policies policies) {
        if (policies != null) {
            if (policies.getPoliciesHashMap().containsKey("DefaultLoggerLevel")) {
                // These setters write to the shared instance rather than to this object, so
                // calling this on any other LoggingParams updates the singleton and leaves the
                // caller's object unchanged.
                instance.setLevel(policies.getPolicyValueAsInt("DefaultLoggerLevel"));
            }
            if (policies.getPoliciesHashMap().containsKey("DefaultLoggerOutput")) {
                instance.setMode(parseMode(policies.getPolicyValue("DefaultLoggerOutput")));
            }
            if (policies.getPoliciesHashMap().containsKey("MaxLogFiles")) {
                instance.setMaxFiles(policies.getPolicyValueAsInt("MaxLogFiles"));
            }
            if (policies.getPoliciesHashMap().containsKey("MaxLogFileSize")) {
                instance.setMaxFileSize(policies.getPolicyValueAsInt("MaxLogFileSize"));
            }
        }
    }
}
