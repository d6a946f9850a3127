/*
 * Drives the plug-in class Test end to end against a loopback HTTP server that stands in for both
 * JustPay and the card server, then checks the single rules those jobs depend on. A class-level
 * setup starts the server on a free port and points the JUSTPAYURL and CARDURL properties at it,
 * so every request the plug-in makes lands in one of two shared queues. Each test clears the
 * queues, feeds JSON built by json() into processUssdRequest or postJson, and reads back what was
 * posted, keyed by lowercased reference. Posts arrive about four seconds after a request, so
 * awaitPosts polls with a longer timeout.
 */
package com.velsalin.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velsalin.cardtrans.CardRequest;
import com.velsalin.security.util.passmgr.Credential;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * The jobs of the plug-in, one test each, then the rules they rest on. What is posted to JustPay
 * and asked of the card server is caught by a loopback server of the test's own.
 */
public class PluginTest {

    /**
     * Reply the plug-in is expected to give callers whose PROVIDER is MTNSDP389; other providers
     * get SHORT_REPLY.
     */
    static final String MTN_REPLY = "{\"error\":\"00\",\"msg\":\"Please Press Ok and Wait For Authorization Prompt~If prompt delays:~- Dial *170#~- Select My wallet~- Select Approvals~- Enter Pin~- Select the trnx\"}";
    static final String SHORT_REPLY = "{\"error\":\"00\",\"msg\":\"Please Wait For Authorization Prompt\"}";

    /**
     * Static because the server handlers run on server threads and outlive each test instance;
     * clear() empties both before every test so counts start at zero.
     */
    static final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    static final BlockingQueue<String> cardQueries = new LinkedBlockingQueue<>();
    static HttpServer server;

    /**
     * JUnit makes a new instance for each test, so each test gets its own plug-in object.
     */
    final Test plugin = new Test();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, read back at 183 to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pay", ex -> {
            // The body is queued before the answer is sent, so once postJson has its response the
            // post is already in the queue and postedBy can poll without waiting.
            posts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(ex, "PAID");
        });
        server.createContext("/card", ex -> {
            // The raw query is decoded once here, so the assertion at 315 compares plain text.
            cardQueries.add(URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
            answer(ex, "BALANCE 12.50");
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // These overwrite the values loaded from the properties files and must be set before any
        // request, or the plug-in would call the configured servers.
        Test.props.setProperty("JUSTPAYURL", base + "/pay");
        CardRequest.props.setProperty("CARDURL", base + "/card");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void clear() {
        posts.clear();
        cardQueries.clear();
    }

    /**
     * Sends a fixed-length 200 response; closing the body stream completes the exchange.
     */
    static void answer(HttpExchange ex, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /**
     * Takes alternating keys and values, so ("A", "1", "B", "2") gives {"A":"1","B":"2"}; an odd
     * count throws ArrayIndexOutOfBoundsException.
     */
    static String json(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.addProperty(kv[i], kv[i + 1]);
        }
        return o.toString();
    }

    /** Waits for n posts (the plug-in posts 4 s after a request) and keys them by reference. */
    static Map<String, Map<String, String>> awaitPosts(int n) throws InterruptedException {
        Map<String, Map<String, String>> byRef = new HashMap<>();
        for (int i = 0; i < n; i++) {
            // Eight seconds leaves margin over the four-second delay; a null means fewer than n
            // posts came and the assertion names how many did.
            String body = posts.poll(8, TimeUnit.SECONDS);
            assertTrue("expected " + n + " posts, got " + i, body != null);
            // Posted keys are lowercase, so the map is keyed by "reference"; two posts with the
            // same reference keep only the later one.
            Map<String, String> m = new Gson().fromJson(body, Map.class);
            byRef.put(m.get("reference"), m);
        }
        return byRef;
    }

    // ---- one test a job ----

    @org.junit.Test
    public void sampleRunPostsItsStartimesRequest() throws Exception {
        Test.main(new String[0]);
        Map<String, String> p = awaitPosts(1).get("ussdx-ws-lk9iop1-e88j-148");
        assertEquals("startimes", p.get("vastype"));
        assertEquals("60.0", p.get("amount"));
        assertEquals("bill", p.get("mainoptions"));
    }

    @org.junit.Test
    public void billPaymentsArePostedEditedAndRepliedByNetwork() throws Exception {
        // The reply depends only on the network: MTN gets the long prompt, TIGO and VODAFONEGH the
        // short one.
        assertEquals(MTN_REPLY, plugin.processUssdRequest(json("REFERENCE", "d", "VASTYPE", "DSTV", "AMTOPT", "due", "DUEAMT", "40",
                "DESTACCT", "123", "MSISDN", "233240000001***1", "PROVIDER", "MTNSDP389", "SHORTCODE", "*389*3#")));
        assertEquals(SHORT_REPLY, plugin.processUssdRequest(json("REFERENCE", "b", "VASTYPE", "BUSY", "VERIFYDATA", "B7:15",
                "DESTACCT", "555", "MSISDN", "233270000001***1", "PROVIDER", "TIGO", "SHORTCODE", "*389*4#")));
        assertEquals(SHORT_REPLY, plugin.processUssdRequest(json("REFERENCE", "t", "VASTYPE", "TELESOL", "VERIFYDATA", "OF1:9",
                "DESTACCT", "777", "MAINOPTIONS", "BILL", "MSISDN", "233200000002***1", "PROVIDER", "VODAFONEGH", "SHORTCODE", "*389*6")));
        Map<String, Map<String, String>> p = awaitPosts(3);
        assertEquals("40", p.get("d").get("amount"));
        assertEquals("bill", p.get("d").get("mainoptions"));
        assertEquals("686", p.get("d").get("mmnocode"));
        assertEquals("233240000001", p.get("d").get("mmno"));
        // VERIFYDATA "B7:15" splits at the colon: "b7" is appended to DESTACCT after a bar and 15
        // becomes the amount, all lowercased.
        assertEquals("555|b7", p.get("b").get("destacct"));
        assertEquals("15", p.get("b").get("amount"));
        assertEquals("844", p.get("b").get("mmnocode"));
        assertEquals("777|of1", p.get("t").get("destacct"));
        assertEquals("9", p.get("t").get("amount"));
        assertEquals("863", p.get("t").get("mmnocode"));
    }

    @org.junit.Test
    public void menuRequestsWithoutVastypeArePostedAsBills() throws Exception {
        String caller = "233270000009***1";
        // With VTU_TYPE SELF the airtime goes to the caller, so destacct is the MSISDN up to "***"
        // and vastype is the lowercased provider.
        plugin.processUssdRequest(json("REFERENCE", "air", "MAINOPTIONS", "AIRTIME", "VTU_TYPE", "SELF", "AMOUNT", "2",
                "MMNOCODE", "844", "MSISDN", caller, "PROVIDER", "TIGO", "SHORTCODE", "*389*1#"));
        // AMOUNT "50|INV1" splits at the bar into amount 50 and destacct inv1; the *389*300#
        // shortcode gives vastype gov.
        plugin.processUssdRequest(json("REFERENCE", "gov", "MAINOPTIONS", "PAY", "AMOUNT", "50|INV1",
                "MMNOCODE", "686", "MSISDN", caller, "PROVIDER", "MTNSDP389", "SHORTCODE", "*389*300#"));
        // Amount is the sum of the parts after the colons, 10.5 from OTHERINFO plus 20 from
        // CHGPROD giving 30.5; vastype is the part before OTHERINFO's colon.
        plugin.processUssdRequest(json("REFERENCE", "five", "OTHERINFO", "X:10.5", "PAYOPT", "2", "CHGPROD", "P1:20", "DESTACCT", "D9",
                "AMOUNT", "1", "MMNOCODE", "686", "MSISDN", caller, "PROVIDER", "MTNSDP389", "SHORTCODE", "*389*5#"));
        // destacct is the part of DESTACCT before the bar joined with '#' to the second fields of
        // TELCO, PRODUCT and COUNTRY, giving 233555#11#22#33; amount is PRODUCT's third field.
        plugin.processUssdRequest(json("REFERENCE", "intl", "TELCO", "MTN|11", "PRODUCT", "P|22|5", "DESTACCT", "233555|x", "COUNTRY", "GH|33",
                "MMNOCODE", "686", "MSISDN", caller, "PROVIDER", "MTNSDP389", "SHORTCODE", "*389*579#"));
        Map<String, Map<String, String>> p = awaitPosts(4);
        assertEquals("tigo", p.get("air").get("vastype"));
        assertEquals("233270000009", p.get("air").get("destacct"));
        assertEquals("gov", p.get("gov").get("vastype"));
        assertEquals("inv1", p.get("gov").get("destacct"));
        assertEquals("50", p.get("gov").get("amount"));
        assertEquals("x", p.get("five").get("vastype"));
        assertEquals("30.5", p.get("five").get("amount"));
        assertEquals("p1|d9", p.get("five").get("destacct"));
        assertEquals("intvtu", p.get("intl").get("vastype"));
        assertEquals("233555#11#22#33", p.get("intl").get("destacct"));
        assertEquals("5", p.get("intl").get("amount"));
    }

    @org.junit.Test
    public void transferToA507AccountPostsItsCardNumber() throws Exception {
        // Needs a reachable database with an e_cardholder table; the delete first clears a row
        // left by an earlier run that failed before the cleanup at 297.
        try (Connection c = DriverManager.getConnection(Test.DB_URL, Test.DB_USER, Test.DB_PASS)) {
            c.createStatement().execute("DELETE FROM e_cardholder WHERE card_account = '5079990001'");
            PreparedStatement s = c.prepareStatement("INSERT INTO e_cardholder (card_account, card_num) VALUES (?, ?)");
            s.setString(1, "5079990001");
            s.setString(2, "6009990001");
            s.execute();
            plugin.processUssdRequest(json("REFERENCE", "tr", "MAINOPTIONS", "TRANSFER", "TRSFTYPE", "BANK", "DESTACCT", "5079990001",
                    "AMOUNT", "5", "MMNOCODE", "686", "MSISDN", "233200000001***1", "PROVIDER", "MTNSDP389", "SHORTCODE", "*389*2#"));
            Map<String, String> p = awaitPosts(1).get("tr");
            // A destination account starting with 507 is expected to be replaced by its card_num
            // from e_cardholder.
            assertEquals("6009990001", p.get("destacct"));
            assertEquals("bank", p.get("vastype"));
            c.createStatement().execute("DELETE FROM e_cardholder WHERE card_account = '5079990001'");
        }
    }

    @org.junit.Test
    public void balanceReplyCarriesTheCardServerAnswer() throws Exception {
        java.io.PrintStream stdout = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        // Standard output is captured so the test can check the raw PIN is never printed; the
        // finally restores it even if the request throws.
        System.setOut(new java.io.PrintStream(printed, true));
        String reply;
        try {
            reply = plugin.processUssdRequest(json("VASTYPE", "BAL", "PIN", "1234", "MSISDN", "233200000001***1",
                    "PROVIDER", "MTNSDP389", "SHORTCODE", "*389#"));
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString(), !printed.toString().contains("1234"));
        // The card server's body, "BALANCE 12.50", is placed verbatim in the msg field.
        assertEquals("{\"error\":\"00\",\"msg\": \"BALANCE 12.50\"}", reply);
        // poll() does not wait, so the card request must have been made before processUssdRequest
        // returned. The trailing 1235 is scramblePin("1234", "233200000001"): the PIN lines up
        // with the last four mobile digits 0001, so only the last digit changes, 4 + 1 = 5.
        assertEquals("mobile=233200000001&msg=?=B*eTzMobile Default CA 1235", cardQueries.poll());
    }

    @org.junit.Test
    public void responseFormattingGivesTheMsgField() {
        assertEquals("hello", plugin.processUssdResponse("", "{\"error\":\"00\",\"msg\":\"hello\"}"));
    }

    @org.junit.Test
    public void postJsonPostsLowercasedAndReturnsServerBody() throws Exception {
        String req = json("SHORTCODE", "*389*2#", "MMNOCODE", "686", "MAINOPTIONS", "AIRTIME", "VASTYPE", "MTN", "AMOUNT", "3", "MMNO", "AbC");
        // postJson returns the server's body, here "PAID" from the loopback handler.
        assertEquals("PAID", plugin.postJson(req, Test.props.getProperty("JUSTPAYURL")));
        // The posted body is the request lowercased as a whole, keys and values alike.
        assertEquals(req.toLowerCase(), posts.poll());
    }

    @org.junit.Test
    public void networkCodeFollowsProvider() {
        assertEquals("686", Test.getNetworkCode("MTNSDP389"));
        assertEquals("844", Test.getNetworkCode("TIGO"));
        assertEquals("863", Test.getNetworkCode("VODAFONEGH"));
        // An unknown provider falls back to the MTN code 686.
        assertEquals("686", Test.getNetworkCode("OTHER"));
    }

    // ---- the rules the jobs rest on ----

    @org.junit.Test
    public void negativeDueAndStartimesCancelAreRefusedAndPostNothing() throws Exception {
        // A due amount below zero is refused with code 06 before anything is posted.
        assertEquals("{\"error\":\"06\",\"msg\":\"Kindly select Enter amount instead for payment\"}",
                plugin.processUssdRequest(json("VASTYPE", "GOTV", "AMTOPT", "due", "DUEAMT", "-5", "DESTACCT", "1", "MSISDN", "233200000001***1",
                        "PROVIDER", "MTNSDP389", "SHORTCODE", "*389*3#")));
        assertEquals("{\"error\":\"06\",\"msg\":\"Transaction cancelled. Please try again\"}",
                plugin.processUssdRequest(json("VASTYPE", "STARTIMES", "CONFIRM", "2", "DESTACCT", "1", "OTHERINFO1", "Q", "OTHERINFO2", "6",
                        "MSISDN", "233200000001***1", "PROVIDER", "MTNSDP389", "SHORTCODE", "*389*9")));
        // Sleeping longer than the four-second post delay means any post these requests had
        // scheduled would have arrived by now.
        Thread.sleep(5000);
        assertTrue(posts.isEmpty());
    }

    @org.junit.Test
    public void phoenixShortcodeOverridesTheVastypeBranch() throws Exception {
        // The *389*79# shortcode wins over VASTYPE BUSY: AMOUNT "1#A12#30" gives destacct from its
        // first two '#' fields and amount from the third.
        plugin.processUssdRequest(json("REFERENCE", "ph", "VASTYPE", "BUSY", "VERIFYDATA", "B1:10", "DESTACCT", "555", "AMOUNT", "1#A12#30",
                "MSISDN", "233200000001***1", "PROVIDER", "MTNSDP389", "SHORTCODE", "*389*79#"));
        Map<String, String> p = awaitPosts(1).get("ph");
        assertEquals("phoenix", p.get("vastype"));
        assertEquals("1#a12", p.get("destacct"));
        assertEquals("30", p.get("amount"));
    }

    /**
     * Posts and reads back one request; polling without waiting relies on the ordering in the
     * handler at 175.
     */
    Map<String, String> postedBy(String req) {
        plugin.postJson(req, Test.props.getProperty("JUSTPAYURL"));
        return new Gson().fromJson(posts.poll(), Map.class);
    }

    @org.junit.Test
    public void postJsonRewritesByShortcode() {
        assertEquals("bill", postedBy(json("SHORTCODE", "*389*8#", "MMNOCODE", "686", "MAINOPTIONS", "X", "VASTYPE", "E", "AMOUNT", "1")).get("mainoptions"));
        // With *389*7# the amount is taken from after VERIFYDATA's colon, so "a:12" gives 12 and
        // AMOUNT 1 is ignored.
        Map<String, String> bolt = postedBy(json("SHORTCODE", "*389*7#", "MMNOCODE", "686", "MAINOPTIONS", "X", "VASTYPE", "E", "AMOUNT", "1", "VERIFYDATA", "a:12"));
        assertEquals("bolt", bolt.get("vastype"));
        assertEquals("12", bolt.get("amount"));
        Map<String, String> offer = postedBy(json("SHORTCODE", "*389*24#", "MMNOCODE", "686", "MAINOPTIONS", "X", "VASTYPE", "E", "AMOUNT", "1",
                "VERIFYDATA", "OF2:7", "DESTACCT", "D1"));
        assertEquals("d1|of2", offer.get("destacct"));
        assertEquals("7", offer.get("amount"));
        // *543# turns any request into a glo airtime purchase whatever MAINOPTIONS and VASTYPE
        // say.
        Map<String, String> glo = postedBy(json("SHORTCODE", "*543#", "MMNOCODE", "686", "MAINOPTIONS", "X", "VASTYPE", "E", "AMOUNT", "1"));
        assertEquals("airtime", glo.get("mainoptions"));
        assertEquals("glo", glo.get("vastype"));
    }

    @org.junit.Test
    public void postJsonFillsAnEmptyBillAmountFromProjectedInput() {
        // An empty bill AMOUNT takes PROJECTEDINPUT; when that is blank or absent the amount
        // becomes 1.
        assertEquals("25", postedBy(json("SHORTCODE", "*389*2#", "MMNOCODE", "686", "MAINOPTIONS", "BILL", "VASTYPE", "E", "AMOUNT", "",
                "PROJECTEDINPUT", "25")).get("amount"));
        assertEquals("1", postedBy(json("SHORTCODE", "*389*2#", "MMNOCODE", "686", "MAINOPTIONS", "BILL", "VASTYPE", "E", "AMOUNT", "",
                "PROJECTEDINPUT", " ")).get("amount"));
        assertEquals("1", postedBy(json("SHORTCODE", "*389*2#", "MMNOCODE", "686", "MAINOPTIONS", "BILL", "VASTYPE", "E", "AMOUNT", "")).get("amount"));
    }

    @org.junit.Test
    public void postJsonWithAMissingFieldReturnsTheErrorAndPostsNothing() {
        // MMNOCODE is left out here; the call is expected to return the exception's text instead
        // of throwing, and nothing is posted.
        String resp = plugin.postJson(json("SHORTCODE", "*389*2#", "MAINOPTIONS", "BILL", "VASTYPE", "E", "AMOUNT", "1"),
                Test.props.getProperty("JUSTPAYURL"));
        assertTrue(resp, resp.startsWith("java.lang.NullPointerException"));
        assertTrue(posts.isEmpty());
    }

    @org.junit.Test
    public void scramblePinAddsMobileDigitsFromTheEndModuloTen() {
        // With "11" only the last two PIN places have mobile digits: 9 + 1 = 10, giving 0 twice,
        // while the first two places add nothing and stay 9.
        assertEquals("9900", CardRequest.scramblePin("9999", "11"));
    }

    @org.junit.Test
    public void credentialReadsTheNamedEntry() throws Exception {
        // The temporary file is removed when the JVM exits, so reruns leave no files behind.
        File f = File.createTempFile("cred", ".xml");
        f.deleteOnExit();
        // Two entries are written so the lookup must match on the name attribute, not take the
        // first credential; "pa#ss" checks the password text is returned unaltered.
        Files.writeString(f.toPath(), "<credentials><credential name=\"other\"><username>o</username><password>p</password></credential>"
                + "<credential name=\"ussd merchant\"><username>u1</username><password>pa#ss</password></credential></credentials>");
        Credential c = new Credential().getCredential("ussd merchant", f.getPath());
        assertEquals("u1", c.getUsername());
        assertEquals("pa#ss", c.getPassword());
    }
}
