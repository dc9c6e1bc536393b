package com.myapp.util.verify.config;

import com.myapp.util.verify.check.Verifier;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * a singleton factory.
 */
public final class Factory {
    
    private static final Logger logger = Logger.getLogger(Factory.class);
    
    /**
     * The name of the system variable where this app expects to find the configuration-file: verify.properties.
     */
    public static final String CONFIGLOCATION_SYSPROP = "health.config.location";
    
    /**
     * reload the configuration in this interval in milliseconds
     */
    private static final long CONFIGFILE_RELOAD_INTERVAL = 30000l;
    /**
     * Starts at Long.MIN_VALUE, so the next check time (MIN_VALUE + 30000) lies in the past until
     * the first parse.
     */
    private static Long LAST_PARSE_TIME = Long.MIN_VALUE;
    
    private static Config SINGLETON = null;
    
    
    private Factory() { }
        
    /**
     * 
     * @return the cached {@link Config}, parsed and verified anew once the reload interval has expired
     */
    public static Config getCurrentInstance() {
        // Parsing and setting LAST_PARSE_TIME happen together under one lock, so concurrent
        // callers parse at most once per interval.
        synchronized (Config.class) {            
            long now = System.currentTimeMillis();       
            long expireDate = getNextCheckTime();
            // Strictly later: parsed at 1000, a reparse happens from 31001 on.
            if (SINGLETON == null || now > expireDate) {
                SINGLETON = newInstance();
                // Taken after parsing and connectivity tests, so the interval counts from their
                // end. If newInstance throws, nothing here changes and the next call retries.
                LAST_PARSE_TIME = System.currentTimeMillis();
                logger.debug("current results will be cached for " + CONFIGFILE_RELOAD_INTERVAL + " ms. next check will be in " + getNextCheckDate());
            }
        }
        
        return SINGLETON;
    }

    
    public static long getNextCheckTime() {
        return LAST_PARSE_TIME + CONFIGFILE_RELOAD_INTERVAL;
    }
    
    public static Date getNextCheckDate() {
        return new Date(getNextCheckTime());
    }
    
    public static Long getLastCheckTime() {
        return LAST_PARSE_TIME;
    }
    
    public static Date getLastCheckDate() {
        return new Date(getLastCheckTime());
    }
      
    private static Config newInstance() {       
        Parser parser = new Parser();
        Config parsed = parser.parse();
        Verifier verifier = new Verifier(parsed);
        // Runs inside the lock, so every caller waits for the connectivity tests during a reload.
        verifier.determineConnectivity(); /* makes connection-tests */
        
        return parsed;
    }
}
