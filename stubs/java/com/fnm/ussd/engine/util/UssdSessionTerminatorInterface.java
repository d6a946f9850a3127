/*
 * Stand-in for the USSD engine's plug-in base class. The engine is the host program that loads
 * the plug-in and can't be had here; this holds only what com.velsalin.pay.Test uses.
 */
package com.fnm.ussd.engine.util;

import org.apache.log4j.Logger;

public abstract class UssdSessionTerminatorInterface {

    public Logger getLogger(String name) {
        return Logger.getLogger(name);
    }

    public abstract String processUssdRequest(String jsonReq);

    public abstract String processUssdResponse(String formatter, String msg2format);
}
