/*
 * Loads key/value settings once from a properties file at a fixed path under the working directory
 * into a static map, then answers lookups from that map. getInstance creates the single reader and
 * fills the map before handing it out. paramLookUp, verifyKeyExists and returnKeyMatchingString
 * then only read the map and never reload the file.
 */
package com.briroDex.autoBugLogging.jira_utils;

import com.briroDex.autoBugLogging.log_handler.LogHandler;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class JiraFileConfigReader {

    /**
     * Volatile, so a thread that sees a non-null instance also sees the map that loadData filled
     * before the assignment.
     */
    private static volatile JiraFileConfigReader instance = null;
    private static final Object lock = new Object();
    /**
     * Resolved against the JVM's working directory, so the file is found only when the process
     * starts from the project root.
     */
    private static String constConfigPath = System.getProperty("user.dir") + "//src//main//resources//jiraConfig.properties";
    /**
     * Static and filled only by loadData, so every caller of getInstance reads this same map.
     */
    private static Map<String, String> configValues = new HashMap<>();

    private JiraFileConfigReader() {
    }

    /**
     * Double-checked locking: loadData runs on a local reader and the reader is published only at
     * the end, so no thread can get an instance whose map is still loading.
     */
    public static JiraFileConfigReader getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    JiraFileConfigReader reader = new JiraFileConfigReader();
                    reader.loadData();
                    instance = reader;
                }
            }
        }
        return instance;
    }

    /**
     * A missing or unreadable file is logged as an error. The map then stays empty, so every
     * lookup returns null.
     */
    private void loadData() {
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(constConfigPath)) {
            prop.load(fis);
            for (Object key : prop.keySet()) {
                configValues.put(key.toString(), prop.getProperty(key.toString()));
            }
        } catch (Exception ie) {
            LogHandler.Instance().LogError(ie.getMessage());
        }
    }

    private String getValueGivenKey(String key) {
        try {
            return configValues.get(key);
        } catch (Exception e) {
            LogHandler.Instance().LogError("Error getting value from config file " + e.getMessage());
            return null;
        }
    }

    public boolean verifyKeyExists(String key) {
        try {
            return configValues.containsKey(key);
        } catch (Exception e) {
            LogHandler.Instance().LogError("Error while verifying key exist " + e.getMessage());
            return false;
        }
    }


    /**
     * Prefix match is case-sensitive, and the order follows HashMap iteration, so it is not fixed.
     * Example: "customfield" matches "customfield_10010_text" but not "CUSTOMFIELD_1".
     */
    public List<String> returnKeyMatchingString(String partialKey) {
        try {
            Set<String> setString = configValues.keySet();
            List<String> list = new ArrayList<String>();

            for (String str : setString) {
                if (str.startsWith(partialKey)) {
                    list.add(str);
                }
            }
            return list;
        } catch (Exception e) {
            LogHandler.Instance().LogError("Error while returning key matching the string from config file " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * The key must be non-null and non-empty, because the first and last characters are read
     * before anything else is checked.
     */
    public String paramLookUp(String key) {
        char first = key.toCharArray()[0];
        char last = key.toCharArray()[key.length() - 1];
        // Keys wrapped as $key$ are unwrapped before lookup
        if (first == '$' && last == '$') {
            // Every '$' in the key is removed, not just the outer pair, and the trim lets "$
            // PROJECT_KEY $" resolve to "PROJECT_KEY".
            key = key.replace("$", "");
            key = key.trim();
        }
        return getValueGivenKey(key);
    }

}
