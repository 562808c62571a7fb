/*
 * Provides a lazily created singleton with request helpers: reading a request body as UTF-8 text,
 * parsing that text into a Jackson tree, resolving the client IP, and per-IP request rate
 * limiting. The client IP comes from the first configured header that has a value, with a chosen
 * entry from a comma-separated list, and falls back to the remote address when no header is set or
 * the value is not a valid IPv4 or IPv6 address. The limiter uses that IP, keeps one counting bean
 * per IP in a concurrent map, and also updates counters for blocked and throttled requests.
 */
package com.eg;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public class Utility {
    /**
     * Keyed by the resolved client IP; each bean holds the current one-second window and the
     * request count used by isClientCrossedReqLimit.
     */
    private ConcurrentHashMap<String, TimeAndReqCountPerSecBean> clientIpAndReqCount = new ConcurrentHashMap<>();
    private static volatile Utility utility = null;
    /**
     * Written only by init, so this and noOfRequestPerSec keep the values read when the singleton
     * was built.
     */
    private int noOfSamplesToBeConsidered = 0;
    private int noOfRequestPerSec = 0;
    private LongAdder blockedIPCount = new LongAdder();
    private LongAdder highContinousReqs = new LongAdder();
    private ConcurrentHashMap<String, Long> blockedIPcountMap = new ConcurrentHashMap<>();
    
    private void init() {
        try {
            String samplesToBeConsidered = RumPropsManager.getSamplestobeconsidered();
            if (samplesToBeConsidered != null && samplesToBeConsidered.length() > 0) {
                // A non-numeric value throws NumberFormatException, which the catch turns into 0.
                noOfSamplesToBeConsidered = Integer.parseInt(samplesToBeConsidered);
            } else {
                noOfSamplesToBeConsidered = 0;
            }
        } catch (Exception e) {
            noOfSamplesToBeConsidered = 0;
            RumDataReceiver.logger.error(new StringBuilder("Exception in noOfSamplesToBeConsidered.. ").append(e.getMessage()).toString());
        }
        
        try {
            String requestPerSec = RumPropsManager.getNoOfRequestPerSec();
            if (requestPerSec != null && requestPerSec.length() > 0) {
                noOfRequestPerSec = Integer.parseInt(requestPerSec);
            } else {
                noOfRequestPerSec = 0;
            }
        } catch (Exception e) {
            noOfRequestPerSec = 0;
            RumDataReceiver.logger.error(new StringBuilder("Exception in noOfRequestPerSec.. ").append(e.getMessage()).toString());
        }
    }
    
    private Utility() {
        init();
    }

    public JsonNode getInputJson(String body) {
        JsonParser jsonParser = null;
        JsonNode jNode = null;

        ObjectMapper objMapper = new ObjectMapper();
        JsonFactory jsonFactory = new JsonFactory();
        try {
            // Null or empty input returns null without creating a parser.
            if (body == null || body.length() <= 0) {
                return null;
            }
            jsonParser = jsonFactory.createParser(body);
            jsonParser.setCodec(objMapper);
        } catch (Exception e) {
            System.out.println(new StringBuilder("Error while parsing the beacon params : ").append(body).append("\n").append(e).toString());
        }

        try {
            if (jsonParser == null) {
                return null;
            }
            // Any parse error is printed with the body and leaves jNode null, so callers see null
            // both for no body and for bad JSON.
            jNode = jsonParser.readValueAsTree();
        } catch (Exception e) {
            System.out.println(new StringBuilder("Error while creating the jsonNode : ").append(body).append("\n").append(e).toString());
        }
        return jNode;
    }

    public String getBody(HttpServletRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            InputStream inputStream = request.getInputStream();
            if (inputStream != null) {
                // The body is decoded as UTF-8 in chunks of 8192 chars; on an IOException the text
                // read so far is returned.
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                char[] charBuffer = new char[8192];
                int charsRead = -1;
                while ((charsRead = bufferedReader.read(charBuffer)) > 0) {
                    stringBuilder.append(charBuffer, 0, charsRead);
                }
            } else {
                stringBuilder.append("");
            }
        } catch (IOException ex) {
            BeaconProcessorExecutorPool.logger.error("Error occured while getting the beacons using getBody method : ", ex);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                    BeaconProcessorExecutorPool.logger.error("Error occured while closing the bufferedReader : ", ex);
                }
            }
        }
        return stringBuilder.toString();
    }

    private int getIndexPositionOfIPToBeConsidered() {
        int index = 0;
        try {
            String indexValue = RumPropsManager.getIndexPositionOfIPToBeConsidered();
            // The property is read again on every call; a missing value or one that fails to parse
            // gives index 0.
            if(indexValue != null) {
                index = Integer.parseInt(indexValue);
            }
        } catch (Exception ex) {
            index = 0;
            RumDataReceiver.logger.error(new StringBuilder("Exception in getIndexPositionOfIPToBeConsidered.. ").append(ex.getMessage()).toString());
            RumDataReceiver.logger.trace("Exception in getIndexPositionOfIPToBeConsidered.. ", ex);
        }
        RumDataReceiver.logger.debug(new StringBuilder("IndexPositionOfIPToBeConsidered is ").append(index).toString());
        return index; 
    }
    
    private ArrayList<String> getClientIPRequestHeaderName() {
        ArrayList<String> headerNamesList = null;
        try {
            // Returns null if the lookup throws, which getIpFromRequest treats as no configured
            // headers.
            headerNamesList = RumPropsManager.getPropertyList("Client_IP_Header_To_Read");
        } catch (Exception ex) {
            RumDataReceiver.logger.error(new StringBuilder("Exception in getClientIPRequestHeaderName.. ").append(ex.getMessage()).toString());
            RumDataReceiver.logger.trace("Exception in getClientIPRequestHeaderName.. ", ex);
        }
        RumDataReceiver.logger.debug("ClientIPRequestHeaderNames are :{}", headerNamesList);
        return headerNamesList; 
    }
    
    // Support multiple types of proxy servers
    public String getIpFromRequest(HttpServletRequest request) {
        String ipaddr = null;
        String headerName = null;
        String finalIP = null;
        ArrayList<String> headerNamesProp = getClientIPRequestHeaderName();
        if (headerNamesProp != null) {
            // Headers are tried in configured order and the loop stops at the first one with a
            // non-empty value.
            for (int i = 0; i < headerNamesProp.size(); i++) {
                headerName = headerNamesProp.get(i);
                if (headerName == null || headerName.length() <= 0) {
                    continue;
                }
                headerName = headerName.toLowerCase();
                ipaddr = request.getHeader(headerName);
                if (ipaddr != null && ipaddr.length() > 0) {
                    RumDataReceiver.logger.debug(new StringBuilder("IP Address from header [").append(headerName).append("] is :{} ").toString(), ipaddr);
                    int ipIndex = getIndexPositionOfIPToBeConsidered();
                    StringTokenizer tokenizer = new StringTokenizer(ipaddr, ",");
                    int ipCounter = 0;
                    // With several tokens the one at the zero-based index is taken, trimmed: for
                    // "a, b, c" index 1 gives "b"; an index past the end or below zero leaves the
                    // last token "c". A single value is used untrimmed.
                    if (tokenizer.countTokens() > 1) {
                        while (tokenizer.hasMoreTokens()) {
                            finalIP = tokenizer.nextToken().trim();
                            if (ipCounter == ipIndex) {
                                break;
                            }
                            ipCounter++;
                        }
                    } else {
                        finalIP = ipaddr;
                    }
                    break;
                }
            }
        }
        if (finalIP != null) {
            boolean isValidIPV4 = IPAddressRangeSet.isValidIpv4Address(finalIP);
            boolean isValidIPV6 = IPAddressRangeSet.isValidIpv6Address(finalIP);
            // An address that is neither valid IPv4 nor valid IPv6 is replaced by the connection's
            // remote address.
            if (!isValidIPV4 && !isValidIPV6) {
                RumDataReceiver.logger.debug("IP from request header not valid. isValidIPV4 - {}; isValidIPV6 - {}; IP - {}; getting IP from request.getRemoteAddr()", isValidIPV4, isValidIPV6, finalIP);
                finalIP = request.getRemoteAddr();
            }
        } else {
            RumDataReceiver.logger.debug("No client IP header is set, getting IP from request.getRemoteAddr()");
            finalIP = request.getRemoteAddr();
        }
        RumDataReceiver.logger.debug(new StringBuilder("Returning IP from getIpFromRequest : ").append(finalIP).toString());
        return finalIP;
    }

    public static Utility getUtilityInstance() {
        // The volatile field with a second null check inside the lock makes concurrent first
        // callers share one fully built instance.
        if (utility == null) {
            synchronized (Utility.class) {
                if (utility == null) {
                    utility = new Utility();
                }
            }
        }
        return utility;
    }

    /**
     * Checks whether the client is blocked or has crossed the request rate limit
     *
     * @param request
     */
    protected boolean isClientCrossedReqLimit(HttpServletRequest request) {
        long currentTime = System.currentTimeMillis();
        try {
            String clientIp = getIpFromRequest(request);
            ArrayList<String> blockedClientList = RumPropsManager.getPropertyList("blocked_clients");
            // Clients on the blocked_clients list are refused on every request and counted both in
            // total and per IP.
            if (blockedClientList != null && blockedClientList.contains(clientIp)) {
                blockedIPCount.increment();
                blockedIPcountMap.merge(clientIp, 1L, Long::sum);
                return true;
            } else if (clientIpAndReqCount != null && clientIpAndReqCount.containsKey(clientIp)) {
                TimeAndReqCountPerSecBean timeAndReqCount = clientIpAndReqCount.get(clientIp);
                long startTime = timeAndReqCount.getStartTime();
                long endTime = timeAndReqCount.getEndTime();
                // Inside the current window the count simply grows; the count is not reset when a
                // new window starts.
                if (((startTime <= currentTime) && (currentTime <= endTime))) {
                    timeAndReqCount.increment();
                    RumDataReceiver.logger.debug("count = {}", timeAndReqCount);
                } else {
                    // With N samples and R requests per second, a client is flagged when its count
                    // reaches both N+1 and R by the time the window ends.
                    if (((noOfSamplesToBeConsidered + 1) <= timeAndReqCount.getCount()) && (timeAndReqCount.getCount() >= noOfRequestPerSec)) {
                        RumDataReceiver.logger.debug("count = {}", timeAndReqCount);
                        timeAndReqCount.setUpcomingSampleToBeIgnored(true);
                    }
                    timeAndReqCount.setStartTime(currentTime);
                    timeAndReqCount.setEndTime(currentTime + 1000L);
                }
                boolean isUpcomingSampleToBeIgnored = timeAndReqCount.isUpcomingSampleToBeIgnored();
                if (isUpcomingSampleToBeIgnored) {
                    // Example with N=5 and R=3: 7 requests in the first second, then a late
                    // request flags the client; 11 > 7 so it is refused. Later requests raise the
                    // count to 8, 9 and 10 and are refused, and at 11 the flag clears, the count
                    // restarts at 1 and the request is allowed.
                    if ((noOfSamplesToBeConsidered + noOfSamplesToBeConsidered + 1) > timeAndReqCount.getCount()) {
                        highContinousReqs.increment();
                        return isUpcomingSampleToBeIgnored;
                    } else if ((noOfSamplesToBeConsidered + noOfSamplesToBeConsidered + 1) == timeAndReqCount.getCount()) {
                        timeAndReqCount.setUpcomingSampleToBeIgnored(false);
                        timeAndReqCount.setCount(1);
                    }
                } else if ((noOfSamplesToBeConsidered + noOfSamplesToBeConsidered + 1) < timeAndReqCount.getCount()) {
                    timeAndReqCount.setUpcomingSampleToBeIgnored(false);
                    timeAndReqCount.setCount(1);
                }
            } else {
                // The first request from an IP opens a one-second window with count 1 and is
                // always allowed.
                TimeAndReqCountPerSecBean timeAndReqsCountPerSec = new TimeAndReqCountPerSecBean(clientIp);
                timeAndReqsCountPerSec.setStartTime(currentTime);
                timeAndReqsCountPerSec.setEndTime(currentTime + 1000L);
                timeAndReqsCountPerSec.setCount(1);
                timeAndReqsCountPerSec.setUpcomingSampleToBeIgnored(false);
                clientIpAndReqCount.put(clientIp, timeAndReqsCountPerSec);
            }
        } catch (Exception e) {
            // Any exception is logged and the request is allowed.
            RumDataReceiver.logger.error("[Utility][isClientCrossedReqLimit]Exception occurred while checking client request limition :{}", e);
        }
        return false;
    }
    
    public long getBlockedIPCount() {
        // A running total that is never reset here.
        return blockedIPCount.longValue();
    }
    
    public long getHighContinousRequestCount() {
        // sumThenReset returns the count since the last call and sets it back to zero, so each
        // read covers a new interval.
        return highContinousReqs.sumThenReset();
    }

    public ConcurrentHashMap<String, Long> getBlockedIPcountMap() {
        // The live map is returned, so callers see later updates and can change it.
        return blockedIPcountMap;
    }
}
