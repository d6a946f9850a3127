/*
 * Turns a JSON request from the USSD engine into a payment request and posts it to a URL read from
 * cfg/mobileBanking.properties. processUssdRequest parses the JSON twice: into a plain Map for
 * reading fields, and into a Gson tree that it edits by VASTYPE, MAINOPTIONS and the trimmed
 * SHORTCODE. A balance request is answered at once through doBalance. Other requests not rejected
 * by a branch check or an exception are serialized and handed to a one-shot Timer, which calls
 * postJson four seconds later, while the caller gets a wait message straight away. postJson
 * applies further shortcode rewrites, fills empty amounts and sends the lowercased JSON by HTTP
 * POST. A static block loads the properties and the database login that selectCardAccount uses.
 */
package com.velsalin.pay;

import com.velsalin.cardtrans.CardRequest;
import com.velsalin.security.util.passmgr.Credential;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Overrides processUssdRequest and processUssdResponse from the terminator base class, and
 * inherits getLogger from it.
 */
public class Test extends UssdSessionTerminatorInterface {

    /**
     * getLogger is an instance method, so a throwaway instance is built to get the logger. Static
     * fields initialize in textual order, so the logger exists before the static block below runs.
     */
    static Logger l = new Test().payLogger();

    private Logger payLogger() {
        return getLogger("New Pay");
    }

    /**
     * Shared by every call. It is filled once by the static block, and the timer task reads the
     * post URL from it when the task runs, not when it is scheduled.
     */
    public static final Properties props = new Properties();
    static String DB_DRIVER = "com.mysql.jdbc.Driver";
    /**
     * These stay empty strings until the static block fills them. If loading fails partway, each
     * keeps whatever it held when the failure happened.
     */
    static String DB_URL = "", DB_USER = "", DB_PASS = "";
    static{
        // The path is relative to the working directory. Any failure is printed and swallowed, so
        // the class still loads. getCredentials runs twice and returns "user#pass". Splitting on
        // '#' keeps index 0 as the user and index 1 as the password, so a password containing '#'
        // keeps only the text before that '#'.
        try (FileInputStream in = new FileInputStream(new File("cfg/mobileBanking.properties"))) {
            props.load(in);
            DB_URL=props.getProperty("CARDDBURL");
            DB_USER = new Test().getCredentials().split("#")[0];
            DB_PASS = new Test().getCredentials().split("#")[1];
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

    }
    /**
     * Processes the second sample request and prints the reply. Timer threads are non-daemon, so
     * the JVM stays alive until the scheduled post runs and cancels its timer.
     */
    public static void main(String[] args) {
        Test t = new Test();
        String dstvRequest = "{\"\": \"amountdue\",\"AMOUNT\": \"12\",\"DESTACCT\": \"1025610754\",\"MAINOPTIONS\": \"BILL\",\"MMNOCODE\": \"686\",\"MSISDN\": \"233200000001***105825672\",\"PROVIDER\": \"MTNSDP389\",\"REFERENCE\": \"ussdx-VN-1353223-G53C-465\",\"SHORTCODE\": \"*389\",\"VASTYPE\": \"DSTV\"}";
        String startimesRequest = "{\"CONFIRM\":\"1\",\"DESTACCT\":\"02139624484\",\"MMNO\":\"0200000001\",\"MMNOCODE\":\"686\",\"MSISDN\":\"233200000001***105220548\",\"OTHERINFO\":\"\",\"OTHERINFO1\":\"QSRI\",\"OTHERINFO2\":\"60.0\",\"PROVIDER\":\"MTNSDP389\",\"REFERENCE\":\"ussdx-WS-LK9IOP1-E88J-148\",\"SHORTCODE\":\"*389*9\",\"VASTYPE\":\"STARTIMES\"}";
        System.out.println(t.processUssdRequest(startimesRequest));
    }

    /**
     * Returns the JSON reply string for the USSD engine, or an empty string when any exception
     * escapes the branches, because the outer catch only logs.
     */
    @Override
    public String processUssdRequest(String jsonReq) {
        
        String respMsg = "";

        try {
            // The PIN's value is masked in the logged request.
            String loggedReq = jsonReq.replaceAll("(\"PIN\"\\s*:\\s*\")[^\"]*", "$1****");
            System.out.println(new StringBuilder("Json Received from USSDEngine to JustPay: ").append(loggedReq).toString());
            l.info(new StringBuilder("Json Received from USSDEngine to JustPay: ").append(loggedReq).toString());
            Gson j = new Gson();
            // The values keep Gson's own types; for example, a JSON number comes back as a Double.
            // Every field read below as a String must arrive as a JSON string. Otherwise the cast
            // fails at use and the outer catch yields an empty reply.
            Map<String, String> m = j.fromJson(jsonReq, Map.class);
            String transType = "";
            String network="";
            String mobile="";
            String mainOptions = "";
            String shortCode="";
            String confirm = "";
            String provider = ""; 

            try {
                transType = m.get("VASTYPE");
                // Keeps the text before the first literal "**". For example,
                // "233200000001***105220548" splits into "233200000001" and "*105220548", so
                // mobile is "233200000001".
                mobile = m.get("MSISDN").split(Pattern.quote("**"))[0];
                // Defaults to an empty string rather than null, because the null-VASTYPE branch
                // calls isEmpty on it.
                mainOptions = m.containsKey("MAINOPTIONS") ? m.get("MAINOPTIONS") : "";
                provider = m.get("PROVIDER");
                shortCode = m.get("SHORTCODE");
                // Drops one trailing '#', so "*389*9#" becomes "*389*9". Only this local copy
                // changes; the SHORTCODE inside the JSON keeps the '#', which postJson relies on.
                // An empty SHORTCODE throws an index error that is not caught here, so the reply
                // is empty.
                if(shortCode.charAt(shortCode.length()-1) == '#'){
                    shortCode = new StringBuilder(shortCode).deleteCharAt(shortCode.length() - 1).toString(); 
                    l.info(new StringBuilder("Shortcode formatted:: ").append(shortCode).toString());
                }
                // May be null. The branch that checks it calls equals on it, so a missing CONFIRM
                // ends in the outer catch there.
                confirm = m.get("CONFIRM");
                network = getNetworkCode(provider);
                
                System.out.println(new StringBuilder("MOBILE >>").append(mobile).toString());
                System.out.println(new StringBuilder("NETWORK >>").append(network).toString());
                
                
            } catch (NullPointerException ne) {
                // A missing MSISDN, SHORTCODE or PROVIDER lands here. Reading stops at the failing field,
                // and transType becomes "GLO", so the request takes the general branch below. A
                // missing VASTYPE alone does not throw; it leaves transType null.
                transType = "GLO";
            }
            
            

            System.out.println(new StringBuilder("Transtype >>> ").append(transType).toString());
            l.info(new StringBuilder("Transtype >>> ").append(transType).toString());
            l.info("About to pass Jelement");
            // Every addProperty below edits this tree, and the tree is what gets serialized and
            // posted. The Map m keeps the original values throughout.
            JsonElement jelement = new JsonParser().parse(jsonReq);
            l.info("Jelement successfully passed.");
            // A request with no VASTYPE is routed by MAINOPTIONS, or by SHORTCODE when MAINOPTIONS
            // is empty. The value set in the catch above is not null, so that case goes to the
            // general branch instead.
            if (transType == null) {
                if(!mainOptions.isEmpty()){
                   // VTU_TYPE must be present for this option, or the equalsIgnoreCase call
                   // throws. Only "SELF" rewrites the tree; any other type is forwarded as
                   // received.
                   if(mainOptions.equalsIgnoreCase("AIRTIME")){
                       String vtuType = m.get("VTU_TYPE");
                       if(vtuType.equalsIgnoreCase("SELF")){
                         JsonObject jobject = jelement.getAsJsonObject();
                         // getProvider maps the PROVIDER code to a VASTYPE name, and unknown codes
                         // get the default name.
                         jobject.addProperty("VASTYPE", getProvider(provider));
                         jobject.addProperty("DESTACCT", mobile);
                         jobject.addProperty("MMNO", mobile);   
                       }
                  }else if (mainOptions.equalsIgnoreCase("TRANSFER")) {
                       
                     // The transfer type becomes VASTYPE. DESTACCT must be present, since toString
                     // is called on it.
                     String trsftype = m.get("TRSFTYPE");
                     String destAcct = m.get("DESTACCT").toString();
                     JsonObject jobject = jelement.getAsJsonObject();
                     jobject.addProperty("VASTYPE", trsftype);
                     jobject.addProperty("MMNO", mobile);
                     // A destination starting with "507" is looked up as a card account and
                     // replaced by the card number. selectCardAccount returns null when no row
                     // matches or the query fails.
                     if(destAcct.startsWith("507")) {
                        String cardNum = selectCardAccount(destAcct);
                        jobject.addProperty("DESTACCT", cardNum);
                     }
                   
                    
                  }else {
                  JsonObject jobjectGov = jelement.getAsJsonObject();
                  // Only these two shortcodes are rewritten. Any other MAINOPTIONS value passes
                  // through unchanged.
                  if (shortCode.equals("*389*389*300") || shortCode.equals("*389*300")) {
                  
                   String invoiceNumber = m.containsKey("INV_NUMBER")? m.get("INV_NUMBER") : "";
                   // AMOUNT is read as "amount|invoice". For example, "50|INV9" gives amount "50",
                   // and "INV9" becomes the invoice when INV_NUMBER is absent. Without a '|' and
                   // without INV_NUMBER, index 1 does not exist, and the outer catch returns an
                   // empty reply.
                   String[] amountArr = m.get("AMOUNT").split("\\|");
                   String amount = amountArr[0];
                   if (invoiceNumber.isEmpty()) {
                     invoiceNumber = amountArr[1];
                   }
                  
                   jobjectGov.addProperty("VASTYPE", "GOV");
                   jobjectGov.addProperty("DESTACCT", invoiceNumber);
                   jobjectGov.addProperty("MAINOPTIONS", "BILL");
                   jobjectGov.addProperty("MMNO", mobile);
                   jobjectGov.addProperty("AMOUNT", amount);
                   l.info(new StringBuilder("Jobject for GOV:: ").append(jobjectGov.toString()).toString());
                    }
                  }
                }else{
                  JsonObject jobject = jelement.getAsJsonObject();
                  if (shortCode.equals("*389*5")) {

                   // OTHERINFO is "vastype:balance". The first part becomes VASTYPE here, and the
                   // second part is the balance used by option 2.
                   String otherInfo = m.get("OTHERINFO").toString();
                   String payOpt = m.containsKey("PAYOPT") ? m.get("PAYOPT").toString() : "";

                   jobject.addProperty("MAINOPTIONS", "BILL");
                   jobject.addProperty("VASTYPE", otherInfo.split(":")[0]);
                   jobject.addProperty("MMNO", mobile);

                  // An empty PAYOPT, or "3", leaves AMOUNT as received. Option "1" sets AMOUNT to
                  // DUEAMT, or to an empty string when DUEAMT is missing, which postJson later
                  // fills.
                  if (payOpt.isEmpty()) {
                  } else if (payOpt.equals("1")) {
                    String dueAmt = m.containsKey("DUEAMT") ? m.get("DUEAMT").toString() : "";
                    jobject.addProperty("AMOUNT", dueAmt);
                  } else if (payOpt.equals("2")) {
                    String changeProduct = m.get("CHGPROD").toString();
                    String destAcct = m.get("DESTACCT").toString();
                    String productCode = changeProduct.split(":")[0];
                    String productPrice = changeProduct.split(":")[1];
                    String totalBalance = otherInfo.split(":")[1];
                    // The new amount is the outstanding balance plus the new product price. For
                    // example, OTHERINFO "X:20.5" and CHGPROD "P1:30" give 50.5, and DESTACCT
                    // becomes "P1|acct". String.valueOf on a double prints a whole total as
                    // "50.0".
                    double totalAmt = Double.parseDouble(totalBalance) + Double.parseDouble(productPrice);
                    jobject.addProperty("AMOUNT", String.valueOf(totalAmt));               
                    jobject.addProperty("DESTACCT", String.format("%s|%s", productCode, destAcct));
                  } else if (payOpt.equals("3")) {
                  }
  
                  } else if (shortCode.equals("*389*389*800") || shortCode.equals("*389*579")) {
                  
                   // For each of TELCO, PRODUCT and COUNTRY, the part after the first '|' is kept;
                   // for DESTACCT, the part before it. A field that is present but has no '|'
                   // throws an index error, and the reply is empty.
                   String amount = m.containsKey("AMOUNT") ? m.get("AMOUNT") : "";
                   String operatorID = m.containsKey("TELCO") ? m.get("TELCO").split("\\|")[1] : "";
                   String productID = m.containsKey("PRODUCT") ? m.get("PRODUCT").split("\\|")[1] : "";
                   String destNumber = m.containsKey("DESTACCT") ? m.get("DESTACCT").split("\\|")[0] : "";
                   String countryID =  m.containsKey("COUNTRY") ? m.get("COUNTRY").split("\\|")[1] : "";
                   provider = m.get("PROVIDER");

                   // DESTACCT is sent as number#operator#product#country
                   jobject.addProperty("VASTYPE", "INTVTU");
                   // For example, "0244|12|7|3" would be built from destNumber "0244", operator
                   // "12", product "7" and country "3".
                   jobject.addProperty("DESTACCT", String.format("%s#%s#%s#%s", destNumber, operatorID, productID, countryID));
                  
                   // With no AMOUNT, the third '|' part of PRODUCT is used. For example,
                   // "name|7|5.00" gives "5.00". If that part contains '#', PROJECTEDINPUT is
                   // used, or an empty string. PRODUCT must then be present, since it is read
                   // without a containsKey check.
                   if (amount.isEmpty()) {
                     amount = m.get("PRODUCT").split("\\|")[2];
                     if (amount.contains("#")) {
                       amount = m.containsKey("PROJECTEDINPUT") ? m.get("PROJECTEDINPUT") : "";
                     }                     
                   }

                   jobject.addProperty("AMOUNT", amount);
                   jobject.addProperty("MAINOPTIONS", "BILL");
                   jobject.addProperty("MMNO", mobile);
                   l.info(new StringBuilder("Jobject for INTVTU:: ").append(jobject.toString()).toString());
                   
                  }                  
                }
            } else if (transType.equalsIgnoreCase("BAL")) {
                  String pin = m.get("PIN");
                  l.info("Pin >>> ****");
                  System.out.println("Pin >>> ****");
                  System.out.println(new StringBuilder("Mobile >>> ").append(mobile).toString());
                  l.info(new StringBuilder("Mobile >>> ").append(mobile).toString());
                  String msg = doBalance(mobile, pin,"eTzMobile", "Default");
                  return new StringBuilder("{\"error\":\"00\",\"msg\": \"").append(msg).append("\"}").toString();
            
            } else {
                
            // Both variables get the same JsonObject from the tree, so edits through either one
            // land in the same posted request.
            JsonObject jobject = jelement.getAsJsonObject();
            jobject.addProperty("MMNO", mobile);
                
            JsonObject jobject2 = jelement.getAsJsonObject();
            jobject2.addProperty("MMNOCODE", network);   
            
            // AMTOPT must be present for these types. "due" copies DUEAMT into AMOUNT, and any
            // other choice keeps AMOUNT as sent. A negative due amount returns error 06 before the
            // timer is set up, so nothing is posted.
            if (transType.equalsIgnoreCase("DSTV") || transType.equalsIgnoreCase("GOTV") || transType.equalsIgnoreCase("BO")) {
            
                jobject2.addProperty("MAINOPTIONS", "BILL");
                String amtDecision = m.get("AMTOPT").toString();
                if (amtDecision.equalsIgnoreCase("due")) {
                    String dueAmount = m.get("DUEAMT").toString();
                    jobject2.addProperty("AMOUNT", dueAmount);
                    if(dueAmount.startsWith("-")){
                        return "{\"error\":\"06\",\"msg\":\"Kindly select Enter amount instead for payment\"}";
                   }
              }
            }else if(transType.equalsIgnoreCase("SURF")){
                
                // VERIFYDATA is colon-separated, with the amount at index 1 and the bundle code at
                // index 2. For example, "x:10:B7" gives AMOUNT "10" and DESTACCT "acct|B7".
                // MAINOPTIONS is not set in this branch.
                String verifyData = m.get("VERIFYDATA").toString();
                String destAcct = m.get("DESTACCT").toString();
                String amount = verifyData.split(":")[1];
                String bundleCode = verifyData.split(":")[2]; 
                
                jobject2.addProperty("AMOUNT", amount);
                jobject2.addProperty("DESTACCT", String.format("%s|%s", destAcct, bundleCode));
                
            }else if (transType.equalsIgnoreCase("BUSY")){
                
               // In this branch the order is reversed: the bundle code is at index 0 and the
               // amount at index 1.
               String verifyData = m.get("VERIFYDATA").toString();
               String bundleCode = verifyData.split(":")[0];
               String amount = verifyData.split(":")[1];
               String destAcct = m.get("DESTACCT").toString();
               
               jobject2.addProperty("MAINOPTIONS", "BILL");
               jobject2.addProperty("DESTACCT", String.format("%s|%s", destAcct, bundleCode));
               jobject2.addProperty("AMOUNT", amount);
               
            }else if (transType.equals("TELESOL")) {
               
            String verifyData = m.get("VERIFYDATA").toString();
            String destAcct = m.get("DESTACCT").toString();
            String offerId = verifyData.split(":")[0];

               jobject2.addProperty("DESTACCT", String.format("%s|%s", destAcct, offerId));
               
            String amount = verifyData.split(":")[1];
            jobject2.addProperty("AMOUNT", amount);
        } else if (transType.equals("STARTIMES")) {
            
               String destAcct = m.get("DESTACCT");
               String otherInfo1 = m.get("OTHERINFO1");
               String amount = m.get("OTHERINFO2");
               // Any CONFIRM other than "1" cancels with error 06 and posts nothing.
               if(!confirm.equals("1")){
                   return "{\"error\":\"06\",\"msg\":\"Transaction cancelled. Please try again\"}";
               }
               // A package code is appended only when OTHERINFO1 contains ':'. In the sample in
               // main, OTHERINFO1 has no ':', so DESTACCT stays "02139624484" and AMOUNT becomes
               // "60.0". String.valueOf turns a missing DESTACCT into the text "null".
               if (otherInfo1.contains(":")) {
                   String packageCode = otherInfo1.split(":")[0];
                   destAcct = new StringBuilder(String.valueOf(destAcct)).append("#").append(packageCode).toString();
                   jobject2.addProperty("DESTACCT", destAcct);
               }
               jobject2.addProperty("AMOUNT", amount);
               jobject2.addProperty("MAINOPTIONS", "BILL");
               
        }
            // This runs after whichever VASTYPE branch ran and overwrites VASTYPE, DESTACCT and
            // AMOUNT. It matches the trimmed shortcode and any longer code with this prefix.
            // AMOUNT must be "type#id#premium". For example, "A#77#15" gives DESTACCT "A#77" and
            // AMOUNT "15". Fewer than three parts throws, and the reply is empty.
            if (shortCode.startsWith("*389*79")) {

             String amount = m.get("AMOUNT");
             String[] amtParts = amount.split("#");
             String paymentType = amtParts[0];
             String id = amtParts[1];
             String premium = amtParts[2]; 

             jobject2.addProperty("VASTYPE", "PHOENIX");
             jobject2.addProperty("DESTACCT", String.format("%s#%s", paymentType, id));
             jobject2.addProperty("AMOUNT", premium);
             jobject2.addProperty("MAINOPTIONS", "BILL");
                
          }                  
        }

            Gson gson = new Gson();
            // Serialized from the edited tree, and captured as final so the timer task can post
            // it.
            final String jsonDataReq = gson.toJson(jelement);
            l.info(new StringBuilder("NEW [EDITED] JSON REQUEST >>").append(jsonDataReq).toString());
            System.out.println(new StringBuilder("NEW [EDITED] JSON REQUEST >>").append(jsonDataReq).toString());
            
            // Each request gets its own Timer thread. The task posts after 4000 ms, then cancels
            // its timer so the thread ends. The reply below is returned before the post runs, so
            // postJson's result and errors reach only the log, never the USSD caller.
            final Timer t = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    postJson(jsonDataReq, props.getProperty("JUSTPAYURL"));
                    t.cancel();
                }
            };
            t.schedule(tt, 4000);

            String mtnMsg = "Please Press Ok and Wait For Authorization Prompt~If prompt delays:~- Dial *170#~- Select My wallet~- Select Approvals~- Enter Pin~- Select the trnx";
            // The message depends on the network code from getNetworkCode. When the field reads
            // fell into the catch, network is still empty, so the generic message is used.
            if (network.equalsIgnoreCase("686")) {
                respMsg = new StringBuilder("{\"error\":\"00\",\"msg\":\"").append(mtnMsg).append("\"}").toString();
            } else {
                respMsg = "{\"error\":\"00\",\"msg\":\"Please Wait For Authorization Prompt\"}";
            }
        } catch (Exception ex) {
            l.error(ex, ex);
            ex.printStackTrace(System.out);
        }
        return respMsg;
    }
    /**
     * Unknown providers get the same code as the first case. Because this is a switch on a String,
     * a null provider throws NullPointerException.
     */
    public static String getNetworkCode(String provider){
        
        String networkCode = "";
        
       switch (provider) {
            case "MTNSDP389":
              networkCode = "686";
              break;
            case "TIGO":
              networkCode = "844";
              break;
            case "VODAFONEGH":
              networkCode = "863";
              break;
           default:
               networkCode = "686";
        }
        return networkCode;   
    }
    
    /**
     * Like getNetworkCode, but it has one more case, and unknown providers get the first case's
     * name.
     */
    private String getProvider(String provider) {
        String network="";
        switch (provider) {
            case "MTNSDP389":
              network = "MTN";
              break;
            case "TIGO":
              network = "TIGO";
              break;
            case "VODAFONEGH":
              network = "VODAFONE";
              break;
            case "GLO":
              network = "GLO";
              break;
           default:
               network = "MTN";
        }
        return network;
    }

    /**
     * Ignores formatter and returns the "msg" field of the reply JSON. It returns null when the
     * field is absent, and an empty string when the text is null or not valid JSON, because the
     * exception is caught and logged.
     */
    @Override
    public String processUssdResponse(String formatter, String msg2format) {
        String msg = "";
        try {
            Gson gson = new Gson();
            Map<String,String> m = gson.fromJson(msg2format,Map.class);
            msg = m.get("msg");


        } catch (Exception e) {
            l.error(e, e);
        }
        return msg;
    }

    /**
     * Returns the response body on HTTP 200 and an empty string on any other status. On an
     * exception it returns the status prefix, if one was read, followed by the exception text.
     */
    public String postJson(String json, String url) {
        HttpURLConnection conn = null;
        String resp = "";
        String js = "";
        String jsonData;
        try 
        {
            Gson jm = new Gson();
            Map mm = jm.fromJson(json, Map.class);
            // SHORTCODE and MMNOCODE must both be present. The MMNOCODE value is discarded, but
            // calling toString on a missing key throws, which ends the call through the catch
            // below.
            String shortCode = mm.get("SHORTCODE").toString();
            mm.get("MMNOCODE").toString();
            // These codes are compared with their trailing '#', because the JSON still carries the
            // untrimmed SHORTCODE from the engine.
            if (shortCode.equalsIgnoreCase("*389*5#") || shortCode.equalsIgnoreCase("*389*8#") || shortCode.equalsIgnoreCase("*389*40#")) {

                JsonElement jelement = new JsonParser().parse(json);
                JsonObject jobject = jelement.getAsJsonObject();
                jobject.addProperty("MAINOPTIONS", "BILL");

                Gson gson = new Gson();
                jsonData = gson.toJson(jelement);


            }else if(shortCode.equalsIgnoreCase("*389*7#")){
              
              String verifyData = mm.get("VERIFYDATA").toString();
              JsonElement jelement = new JsonParser().parse(json);
              JsonObject jobject = jelement.getAsJsonObject();
              jobject.addProperty("MAINOPTIONS", "BILL");
              jobject.addProperty("VASTYPE", "BOLT");
              // The amount is the part after the first ':' in VERIFYDATA.
              String amount = verifyData.split(":")[1];
              jobject.addProperty("AMOUNT", amount);

              Gson gson = new Gson();
              jsonData = gson.toJson(jelement);

            }else if(shortCode.equalsIgnoreCase("*389*24#")){
              
              String verifyData = mm.get("VERIFYDATA").toString();
              String destAcct = mm.get("DESTACCT").toString();
              JsonElement jelement = new JsonParser().parse(json);
              JsonObject jobject = jelement.getAsJsonObject();
              jobject.addProperty("MAINOPTIONS", "BILL");

              String offerId = verifyData.split(":")[0];
              jobject.addProperty("DESTACCT", String.format("%s|%s", destAcct, offerId));

              String amount = verifyData.split(":")[1];
              jobject.addProperty("AMOUNT", amount);

              Gson gson = new Gson();
              jsonData = gson.toJson(jelement);

            }else if(shortCode.equalsIgnoreCase("*543#")){
              l.info("doing glo topup");
              System.out.println("doing glo topup");
              JsonElement jelement = new JsonParser().parse(json);
              JsonObject jobject = jelement.getAsJsonObject();
              // This shortcode is turned into an airtime request with a fixed VASTYPE.
              jobject.addProperty("MAINOPTIONS", "AIRTIME");
              jobject.addProperty("VASTYPE", "GLO");

              Gson gson = new Gson();
              jsonData = gson.toJson(jelement);
              
            } else {
                jsonData = json;
            }

            Gson j = new Gson();
            Map m= j.fromJson(jsonData, Map.class);
            // MAINOPTIONS, VASTYPE and AMOUNT must all be present in the JSON, since toString is
            // called on each.
            String mainOptions = m.get("MAINOPTIONS").toString();
            String biller = m.get("VASTYPE").toString();
            String amount = m.get("AMOUNT").toString();
            // The branch applies to transfers whose VASTYPE is none of the three network codes and
            // is not empty.
            if(mainOptions.equalsIgnoreCase("TRANSFER") && !biller.equalsIgnoreCase("686") && !biller.equalsIgnoreCase("844") && !biller.equalsIgnoreCase("863") && !biller.equalsIgnoreCase("") && !biller.isEmpty()){
                if(amount==null){
                   String projectedAmount = m.get("PROJECTEDINPUT").toString();
                    if(projectedAmount==null || projectedAmount.trim().equals("")){
                      amount = "1";
                  }else{
                      amount = projectedAmount;
                  }
                }
                // replaceAll rewrites each literal "":"" pair, meaning an entry with an empty key
                // and an empty value, into an AMOUNT entry. It relies on Gson's compact output
                // having no spaces.
                js = jsonData.replaceAll("\"\":\"\"", new StringBuilder("\"AMOUNT\":\"").append(amount).append("\"").toString());
               
           }else if(mainOptions.equalsIgnoreCase("BILL")){
                // Only an empty-string AMOUNT is filled. A missing or blank PROJECTEDINPUT falls
                // back to "1".
                if((amount!=null) && amount.trim().equals("")){
                   String projectedAmount = Objects.toString(m.get("PROJECTEDINPUT"), null);
                    if(projectedAmount==null || projectedAmount.trim().equals("")){
                      amount = "1";
                  }else{
                      amount = projectedAmount;
                  }
                }
               // This matches the compact "AMOUNT":"" text that Gson writes. For example, with
               // AMOUNT "" and PROJECTEDINPUT "25", the body gets "AMOUNT":"25".
               js = jsonData.replaceAll("\"AMOUNT\":\"\"", new StringBuilder("\"AMOUNT\":\"").append(amount).append("\"").toString());
           }else{
               js = jsonData;
           }
            l.info(new StringBuilder("Json prep for request: ").append(js).toString());

            URL uri = new URL(url);
            conn = (HttpURLConnection) uri.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("Accept", "application/json");
            // The whole body, keys and values alike, is lowercased before sending. The length is
            // taken from the same lowercased text that is written below.
            conn.setRequestProperty("Content-Length", Integer.toString(js.toLowerCase().getBytes().length));
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(true);

            try (DataOutputStream output = new DataOutputStream(conn.getOutputStream())) {
                output.writeBytes(js.toLowerCase());
                output.flush();
            }
            StringBuilder sb = new StringBuilder();
            // resp begins as "code:" so that an exception after this point reports the status, for
            // example "500:" followed by the exception.
            int responseCode = conn.getResponseCode();
            resp = responseCode + ":";
            if (responseCode == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // The loop reuses resp as the line buffer. The method then returns the joined body
                // from sb.
                while ((resp = in.readLine()) != null) {
                    sb.append(resp);
                }

                in.close();
            }
            l.info(new StringBuilder("Response: ").append(sb.toString()).toString());

            return sb.toString();
        } catch (Exception ex) {
            resp = resp + ex;
        } finally {
            // The connection is released however the call ends, and errors from disconnect are
            // ignored.
            try {
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception ex) {
            }
        }
        // Reached only after an exception, since the success path returns from inside the try.
        l.info(new StringBuilder("Prepared response after call: ").append(resp).toString());
        return resp;
    }

    /**
     * Scrambles the PIN with the mobile number through CardRequest, then builds a payload from a
     * fixed prefix, the app name, the alias, " CA " and the scrambled PIN. It URL-encodes the
     * payload with the platform default charset and sends it by GET for that mobile. The raw
     * response is returned and becomes the msg of the balance reply.
     */
    public String doBalance(String mobile, String pin,String appName,String alias) 
    {
        String encryptedPin = CardRequest.scramblePin(pin, mobile);
        String payload = new StringBuilder("?=B*").append(appName).append(" ").append(alias).append(" CA ").append(encryptedPin).toString();
        l.info(new StringBuilder("payload >>> ").append(payload).toString());
        System.out.println(new StringBuilder("payload >>> ").append(payload).toString());
        String encodepayload = URLEncoder.encode(payload);
        String response = CardRequest.makeGetRequest(mobile, encodepayload);
        l.info(new StringBuilder("doBalance response >>>>  :: ").append(response).toString());
        System.out.println(new StringBuilder("doBalance response >>>>  :: ").append(response).toString());
        return response;       
    }

    /**
     * Looks up the card number stored for the given card account, with a new driver load and
     * connection on each call. If several rows match, the last one read wins. It returns null when
     * nothing matches or when any step fails, since errors are only logged.
     */
    public String selectCardAccount(String cardNumber) {
        String sql = "select card_num from e_cardholder where card_account = ?";
        System.out.println(sql);
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String cardNum = null;
        try {
            //dynamically loading the JDBC driver
            Class.forName(DB_DRIVER);
            //creating connection with the database
            conn = DriverManager.getConnection(DB_URL, DB_USER, DB_PASS);
            // Use the connection
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, cardNumber);

            rs = stmt.executeQuery();
            // Each row overwrites cardNum, so only the final row's value is kept.
            while (rs.next()) {
                cardNum = rs.getString("card_num");
            }

        } catch (Exception ex) {
            l.error("An error occurred", ex);
            l.error(ex.getMessage());
        } finally {
            // Closes in reverse order of opening. Each close is skipped when that step never
            // succeeded.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return cardNum;
    }
    /**
     * Reads the named entry from cfg/ussdmerchant.xml and returns "user#pass" for the static block
     * to split. Only the username is printed, with the password masked. A missing entry throws,
     * and the static block catches it.
     */
    private String getCredentials() {
        Credential credential = new Credential();
        credential = credential.getCredential("ussd merchant", "cfg/ussdmerchant.xml");

        String username = credential.getUsername();
        String password = credential.getPassword();

        System.out.println(new StringBuilder(String.valueOf(username)).append(" :: ****").toString());

        return String.format("%s#%s", username, password);

    }

}
