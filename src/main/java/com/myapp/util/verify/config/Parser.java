/*
 * Loads verify.properties into a Config for Factory, which calls parse() when its cached copy is
 * missing or older than the reload interval. The static location table is searched in insertion
 * order, and the first readable file wins. From that file, parseImpl reads the global timings and
 * the ITEMS list, and parseCheckItem builds one typed check item per listed name. Any failure
 * after the file is found is rethrown as a RuntimeException naming the file.
 */
package com.myapp.util.verify.config;

import com.myapp.util.verify.check.CheckItem;
import com.myapp.util.verify.check.impl.CheckItemDatabase;
import com.myapp.util.verify.check.impl.CheckItemHTTP;
import com.myapp.util.verify.check.impl.CheckItemSocket;
import com.myapp.util.verify.model.ItemType;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

class Parser {
    
    private static final String CONFIG_FILE_NAME = "verify.properties";
    
    private static final String PROPERTY_TIMEOUT = "TIMEOUT";
    private static final String PROPERTY_POLL_INTERVAL = "POLL_INTERVAL";
    
    private static final Logger logger = Logger.getLogger(Parser.class);
    
    /**
     * Built once at class load, so later changes to system properties or the environment are not
     * seen. Each label maps to a candidate path, or to null when its variable is unset, because
     * join returns null for any null part.
     */
    private static final Map<String, String> locations;
    static {
        // LinkedHashMap keeps insertion order, which is the search priority used by
        // lookupConfigFile.
        Map<String, String> paths = new LinkedHashMap<String, String>();        
        paths.put("system-property " + Factory.CONFIGLOCATION_SYSPROP,      System.getProperty(Factory.CONFIGLOCATION_SYSPROP));
        paths.put("system-property " + Factory.CONFIGLOCATION_SYSPROP + " /conf",
                join(System.getProperty(Factory.CONFIGLOCATION_SYSPROP), "conf"));
        paths.put("system-property catalina.base /conf",    join(System.getProperty("catalina.base"), "conf"));
        paths.put("system-env CATALINA_BASE /conf",         join(System.getenv().get("CATALINA_BASE"), "conf"));
        paths.put("system-property user.dir",               System.getProperty("user.dir"));
        paths.put("system-property user.dir /conf",         join(System.getProperty("user.dir"), "conf"));
        paths.put("system-property catalina.home /conf",    join(System.getProperty("catalina.home"), "conf"));
        paths.put("system-env CATALINA_HOME /conf",         join(System.getenv().get("CATALINA_HOME"), "conf"));
        paths.put("system-property user.home",              System.getProperty("user.home"));
        paths.put("system-property user.home /conf",        join(System.getProperty("user.home"), "conf"));
        locations = Collections.unmodifiableMap(paths);
    }
       
    Config parse() {
        
        long start = System.currentTimeMillis();
        
        Map.Entry<String, File> configEntry = lookupConfigFile();
        File configFile = configEntry.getValue();
        if (configFile == null) {
            throw new RuntimeException("Could not find a config file!");
        } else {
            logger.info("loading verification properties (" + configEntry.getKey() + ") from: " + configFile.getAbsolutePath());
        }
        
        Properties p = new Properties();
        // The catch below also wraps the RuntimeExceptions thrown by parseImpl, for a missing key
        // or a bad number. The original exception is kept as the cause.
        try {            
            try (FileReader reader = new FileReader(configFile)) {
                p.load(reader);
            }
            
            Config config = parseImpl(p);
            logger.debug("Configuration parsed in " + (System.currentTimeMillis() - start) + "ms");
            return config;
        } catch (Exception t) {
            throw new RuntimeException("bad configfile: " + configFile, t);
        }
    }
    
    private Config parseImpl(Properties p) {        
        Long pollInterval;
        try {
            // getProperty throws first if the key is absent. Properties.load strips leading
            // whitespace but keeps trailing whitespace, so a value such as "30000 " fails
            // parseLong.
            pollInterval = Long.parseLong(getProperty(p, PROPERTY_POLL_INTERVAL));
        } catch (NumberFormatException e) {
            throw new RuntimeException(PROPERTY_POLL_INTERVAL + " is not a number!");
        }
        
        Long timeOut;
        try {
            timeOut = Long.parseLong(getProperty(p, PROPERTY_TIMEOUT));
        } catch (NumberFormatException e) {
            throw new RuntimeException(PROPERTY_TIMEOUT + " is not a number!");
        }
        
        String list = getProperty(p, "ITEMS");
        // Splits on commas or semicolons, together with the whitespace around them: "db1 ,
        // web;sock" gives db1, web and sock. Trailing separators produce no element, but an empty
        // list or a leading separator yields an empty name. Its ".type" lookup then fails as a
        // missing property. A name listed twice produces two items built from the same keys.
        String[] items = list.split("\\s*[,;]\\s*");
        ArrayList<CheckItem> tempItemsToCheck = new ArrayList<CheckItem>();
        for (String item: items) { 
            // The global timeout is passed to every item, but only HTTP and socket items use it.
            CheckItem ci = parseCheckItem(p, item, timeOut);
            tempItemsToCheck.add(ci);
        }
        
        Config config = new Config(timeOut, pollInterval, tempItemsToCheck);
        return config;
    }
    
    private String getProperty(Properties p, String key) {
        return getProperty(p, key, true);
    }
    
    /**
     * With failIfNull false, the caller gets null for an absent key, as with the optional test
     * query.
     */
    private String getProperty(Properties p, String key, boolean failIfNull) {
        String property = p.getProperty(key);
        if (failIfNull && property == null) {
            throw new RuntimeException("Missing config property: " + key);
        }
        return property;
    }
    
    private CheckItem parseCheckItem(Properties p, String item, long timeout) {
        String typeStr = getProperty(p, item + ".type");
        String url = getProperty(p, item + ".url");
        String description = getProperty(p, item + ".description");
        
        // Upper-casing makes "http" and "HTTP" equivalent. Enum.valueOf throws
        // IllegalArgumentException for any other name, and parse wraps it.
        ItemType type = Enum.valueOf(ItemType.class, typeStr.toUpperCase());        
        CheckItem ci;
        
        switch (type) {
        case DATABASE:
            String username = getProperty(p, item + ".username");
            String password = getProperty(p, item + ".password");
            String jdbcdriver = getProperty(p, item + ".jdbcdriver");
            // May be null, since the test query is the one optional database key.
            String optionalQuery = getProperty(p, item + ".testquery", false);
            
            CheckItemDatabase databaseItem = new CheckItemDatabase(item, type, url);
            databaseItem.setUsername(username);
            databaseItem.setPassword(password);
            databaseItem.setTestQuery(optionalQuery);
            
            try {
                // Loads the driver class by name at parse time, so a driver missing from the
                // classpath fails the whole config.
                Class<?> jdbcDriverClass = Class.forName(jdbcdriver);
                databaseItem.setJdbcdriver(jdbcDriverClass);
                ci = databaseItem;
            } catch (Exception e) {
                throw new IllegalArgumentException("Bad jdbcdriver: '" + jdbcdriver + "'", e);
            } 
            break;
        case HTTP:
            ci = new CheckItemHTTP(item, type, url, timeout);
            break;
        case SOCKET:
            // A non-numeric port throws NumberFormatException, which parse wraps as a bad config
            // file.
            int port = Integer.parseInt(getProperty(p, item + ".port"));
            ci = new CheckItemSocket(item, type, url, port, timeout);
            break;
        default:
            throw new RuntimeException("Invalid: " + type);
        }
        
        ci.setDescription(description);
        
        return ci;
    }
    
    private Map.Entry<String, File> lookupConfigFile() {        
        for (Map.Entry<String, String> entry: locations.entrySet()) {
            String location = entry.getValue();
            File cfg = searchForConfigFile(location);
            if (cfg != null) {
                // Pairs the matching label with the found file in a single Map.Entry, so parse can
                // log where the file came from. For example, with health.config.location unset and
                // catalina.base=/opt/t, the first two entries are skipped and
                // /opt/t/conf/verify.properties is tried next.
                return Collections.singletonMap(entry.getKey(), cfg).entrySet().iterator().next();
            }
        }
        throw new RuntimeException("No such file: " + CONFIG_FILE_NAME);
    }   
    
    private static File searchForConfigFile(String fullPath) {
        if (fullPath == null) {
            return null;
        }
        
        File path = new File(fullPath); 
        // A path naming a file is used whatever its name. A directory is used only when it
        // contains verify.properties.
        if (path.isFile()) { /* a config file has been specified alright */
            return path;
        }
                
        if (path.isDirectory()) {
            File result = new File(path, CONFIG_FILE_NAME);
            if (result.isFile()) {
                return result;
            }
        }
        
        return null;
    }
    
    /**
     * Joins the parts with the platform separator: ("/opt/t", "conf") gives "/opt/t/conf" on Unix.
     * An empty first part adds no separator, so ("", "conf") gives the relative "conf".
     */
    private static String join(String ... elements) {
        StringBuilder result = new StringBuilder();
        for (String element: elements) {
            if (element == null) {
                return null;
            }
            if (result.length() > 0) {
                result.append(File.separatorChar);
            }
            result.append(element);
        }
        return result.toString();
    }

}
