package com.velsalin.security.util.passmgr;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A user name and password kept in an XML file, one &lt;credential name="..."&gt; element an
 * entry, each holding &lt;username&gt; and &lt;password&gt;.
 */
public class Credential {

    private String username;
    private String password;

    /**
     * Returns the entry with the given name from the file, or null when no entry has that name.
     */
    public Credential getCredential(String name, String file) {
        try {
            NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(file)).getElementsByTagName("credential");
            for (int i = 0; i < entries.getLength(); i++) {
                Element e = (Element) entries.item(i);
                if (name.equals(e.getAttribute("name"))) {
                    Credential c = new Credential();
                    c.username = e.getElementsByTagName("username").item(0).getTextContent();
                    c.password = e.getElementsByTagName("password").item(0).getTextContent();
                    return c;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        return null;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
