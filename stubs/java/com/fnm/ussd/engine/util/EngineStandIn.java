/*
 * Stand-in for the USSD engine's part: it loads the plug-in through its base class, reads one
 * JSON request a line from standard input, and prints the plug-in's reply and what
 * processUssdResponse makes of it.
 */
package com.fnm.ussd.engine.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class EngineStandIn {

    public static void main(String[] args) throws Exception {
        UssdSessionTerminatorInterface plugin = (UssdSessionTerminatorInterface) Class
                .forName("com.velsalin.pay.Test").getDeclaredConstructor().newInstance();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String reply = plugin.processUssdRequest(line);
            System.out.println(new StringBuilder("REPLY >> ").append(reply).toString());
            System.out.println(new StringBuilder("SHOWN >> ").append(plugin.processUssdResponse("", reply)).toString());
        }
    }
}
