package com.myapp.util.verify.config;

import com.myapp.util.verify.check.CheckItem;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * An immutable snapshot of the parsed config-file, handed out by {@link Factory#getCurrentInstance()}.
 *
 */
public final class Config implements Serializable {

    private static final Logger logger = Logger.getLogger(Config.class);
       
    private final long timeout;
    private final long pollInterval; 
    private final List<CheckItem> itemsToCheck;
    
    /**
     * Package-private, so instances are built inside this package, as Parser does.
     */
    Config(long timeout, long pollInterval, List<CheckItem> itemsToCheck) {
        // Wraps rather than copies: callers cannot modify the list through the getter, but the
        // list passed in must not change afterwards.
        this.itemsToCheck = Collections.unmodifiableList(itemsToCheck);
        this.pollInterval = pollInterval;
        this.timeout = timeout;
    }
    
    /**
     * @return the itemsToCheck as parsed from the config file.
     */
    public List<CheckItem> getItemsToCheck() {
        return itemsToCheck;
    }

    public long getTimeout() {
        return timeout;
    }

    public long getPollInterval() {
        return pollInterval;
    }
    

}
