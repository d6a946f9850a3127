package com.velsalin.cardtrans;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Requests to the card server, whose URL is the setting CARDURL in cfg/mobileBanking.properties.
 */
public class CardRequest {

    static Logger l = Logger.getLogger("Card Request");

    public static final Properties props = new Properties();
    static{
        try (FileInputStream in = new FileInputStream(new File("cfg/mobileBanking.properties"))) {
            props.load(in);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Each PIN digit is added to the digit of the mobile number at the same place counted from
     * the end, modulo 10; places beyond the mobile number add nothing.
     */
    public static String scramblePin(String pin, String mobile) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pin.length(); i++) {
            int m = mobile.length() - pin.length() + i;
            int add = m >= 0 ? Character.digit(mobile.charAt(m), 10) : 0;
            sb.append((Character.digit(pin.charAt(i), 10) + add) % 10);
        }
        return sb.toString();
    }

    /**
     * GETs CARDURL?mobile=&lt;mobile&gt;&amp;msg=&lt;payload&gt;; the payload arrives URL-encoded.
     * Returns the body with its lines joined, or the status and the exception text on failure.
     */
    public static String makeGetRequest(String mobile, String payload) {
        HttpURLConnection conn = null;
        String resp = "";
        try {
            URL uri = new URL(new StringBuilder(props.getProperty("CARDURL")).append("?mobile=").append(mobile).append("&msg=").append(payload).toString());
            conn = (HttpURLConnection) uri.openConnection();
            conn.setRequestMethod("GET");
            resp = conn.getResponseCode() + ":";
            StringBuilder sb = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
            }
            return sb.toString();
        } catch (Exception ex) {
            resp = resp + ex;
            l.error(new StringBuilder("Card request failed: ").append(resp).toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return resp;
    }
}
