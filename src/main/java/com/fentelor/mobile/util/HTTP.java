/*
 * Provides static helpers that derive a URL's host and base, read servlet cookies, and parse or
 * encode query strings, plus per-instance GET and POST calls built on HttpURLConnection. Both
 * request paths share a static per-host cookie jar: a stored Set-Cookie value is sent back as the
 * Cookie header on later requests to the same host from any instance. Codes from 300 through 310
 * are handled as redirects by recursing into getBytes, and redirDepth caps the chain. Only the
 * POST path records the response code, message and headers, so the response getters work only
 * after a postBytes call.
 */
package com.fentelor.mobile.util;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

public class HTTP {
    public static final Logger logger = Logger.getInstance(HTTP.class);
    /**
     * Captures each key=value pair between ampersands; the value may contain '=' but cannot be
     * empty, so "a=b=c&d=" yields only a -> "b=c".
     */
    public static final Pattern queryPattern = Pattern.compile("([^&=]+)=([^&]+)");

    /**
     * Static, so every instance reads and writes the same host-to-cookie map; keys come from
     * getHost, as "h:8080" or "h".
     */
    public static final Map<String, String> cookies = new HashMap<String, String>();
    public String userAgent = null;


    public static String getBaseURL(String url) {
        try {
            return getBaseURL(new URL(url));
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String getBaseURL(URL url) {
        return url.getProtocol()+"://"+getHost(url);
    }

    public static String getHost(URL url) {
        int port = url.getPort();
        String s_port = ":"+port;
        if (port == url.getDefaultPort() || port < 1) s_port = "";
        return url.getHost()+s_port;
    }

    public static String getHost(String url) {
        try {
            return getHost(new URL(url));
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Map<String, String> getCookies(HttpServletRequest request) {
        return getCookies(request.getCookies());
    }

    /**
     * A null array, which servlet requests return when no cookies were sent, gives an empty map; a
     * repeated name keeps its last value.
     */
    public static Map<String, String> getCookies(Cookie[] jcookies) {
        Map<String, String> result = new HashMap<String, String>();
        if (jcookies == null) return result;
        for(Cookie cookie : jcookies)
            result.put(cookie.getName(), cookie.getValue());
        return result;
    }

    /**
     * Returns a FlexiMap whose keys and values are decoded strings; a leading '?' is dropped, a
     * null input gives an empty map, and a repeated key keeps its last value.
     */
    public static Map<String, Object> parseQueryString(String queryString) {
        FlexiMap result = new FlexiMap();
        if (queryString == null) return result;
        if (queryString.startsWith("?")) queryString = queryString.substring(1);

        Matcher match = queryPattern.matcher(queryString);
        while(match.find()) {
            String key = match.group(1);
            String value = match.group(2);

            result.put(decodeURIComponent(key), decodeURIComponent(value));
        }

        return result;
    }

    /**
     * Uses form encoding, so a space becomes '+'; UTF-8 is required on every Java platform, so the
     * catch branch is not expected to run.
     */
    public static String encodeURIComponent(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error(e, "Fatal error -- can't encodeURIComponent");
            throw new Error(e);
        }
    }

    /**
     * The one-argument decoder applies the platform default charset and turns '+' into a space.
     */
    public static String decodeURIComponent(String s) {
        return URLDecoder.decode(s);
    }

    /**
     * Both request methods raise redirDepth before recursing and lower it in finally; the check
     * passes at depths 0 to 4, so five redirects are followed and a sixth throws an Error, which
     * callers catching Exception do not catch.
     */
    private int maxRedirDepth = 5;
    private int redirDepth = 0;
    public String get(String url) throws Exception {
        // Decodes the body with the platform default charset.
        return new String(getBytes(url));
    }

    public byte[] getBytes(String url) throws Exception {
        return getBytes(url, null);
    }

    public byte[] getBytes(String url, Map<String, String> headers) throws Exception {
        logger.trace("http.get(url=%s, headers={{%s}})", url, ""+headers);

        URL oUrl = new URL(url);
        String host = getHost(oUrl);
        HttpURLConnection connection = null;

        // HttpURLConnection copies the static follow-redirects default when a connection is
        // created, so this instance's setting is swapped in only around openConnection and the old
        // global value is restored in finally.
        boolean oldFollowRedirects = HttpURLConnection.getFollowRedirects();
        HttpURLConnection.setFollowRedirects(getFollowRedirects());
        try {
            connection = (HttpURLConnection)oUrl.openConnection();
        } finally {
            HttpURLConnection.setFollowRedirects(oldFollowRedirects);
        }
        connection.setDoInput(true);

        //////// COOKIE ////////
        String cookie = cookies.get(host);
        if (cookie != null) {
            logger.trace("Sending cookie for host=%s", host);
            connection.setRequestProperty("Cookie", cookie);
        }
        ////////////////////////

        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);

        // Set after the cookie and user agent, so a caller header with the same name replaces
        // them.
        if (headers != null)
            for (String key : headers.keySet())
                connection.setRequestProperty(key, headers.get(key));

        // Asking for the response code sends the request, so every request property must be set
        // before this point.
        int responseCode = connection.getResponseCode();
        String responseMessage = connection.getResponseMessage();

        logger.trace("HTTP GET returned responseCode %d / responseMessage %s", responseCode, responseMessage);

        // The stored cookie for this host is replaced whole and sent back verbatim on the next
        // request, the redirected one included.
        String c = connection.getHeaderField("Set-Cookie");
        if (c != null) {
            logger.trace("Storing cookie for host=%s", host);
            cookies.put(host, c);
        }

        // The follow-up request is made through getBytes(String), so the caller's headers are not
        // resent; only the stored cookie and the user agent carry over.
        if (responseCode >= 300 && responseCode <= 310) {
            String location = connection.getHeaderField("Location");
            logger.trace("Doing redirect to %s...", location);
            try {
                if (redirDepth++ >= maxRedirDepth) {
                    logger.error("Too many redirects! max depth=%d", maxRedirDepth);
                    throw new Error("Too many redirects ("+maxRedirDepth+")!");
                }
                // A relative location is resolved against this request's URL.
                return getBytes(new URL(oUrl, location).toString());
            } finally {
                redirDepth--;
            }
        }

        // For 400 and above the error stream is read as text into the thrown Exception, so a 404
        // gives "HTTP Error 404:Not Found -- " followed by the body.
        if (responseCode >= 400) {
            String body = IOUtils.toString(connection.getErrorStream());
            logger.error("HTTP Error %d/%s: %s", responseCode, responseMessage, body);
            throw new Exception(String.format("HTTP Error %d:%s -- %s", responseCode, responseMessage, body));
        }

        // The whole body is read into memory; the trace line decodes it with the default charset
        // only for logging.
        byte[] responseBody = IOUtils.toByteArray(connection.getInputStream());
        logger.trace("HTTP response: {{%s}}", new String(responseBody));

        return responseBody;
    }

    public String post(String url, String body) throws Exception {
        return new String(postBytes(url, body.getBytes()));
    }

    public String post(String url, String bodyContentType, String body) throws Exception {
        return new String(postBytes(url, bodyContentType, body.getBytes()));
    }

    public byte[] postBytes(String url, Map<String,String> params) throws Exception {
        // Sends params as a form-encoded body built by Util.getQueryString.
        return postBytes(url, "application/x-www-form-urlencoded", Util.getQueryString(params).getBytes());
    }

    public String post(String url, Map<String, String> headers, String body) throws Exception {
        return new String(postBytes(url, headers, body.getBytes()));
    }

    /**
     * Wraps the content type in a header map; any other headers come only from the cookie jar and
     * the user agent.
     */
    public byte[] postBytes(String url, String bodyContentType, byte[] body) throws Exception {
        Map<String,String> headers = new HashMap<String,String>();
        headers.put("Content-Type", bodyContentType);
        return postBytes(url, headers, body);
    }

    private boolean followRedirects = true;
    public boolean getFollowRedirects() { return followRedirects; }
    public void setFollowRedirects(boolean follow) { this.followRedirects = follow; }

    /**
     * Filled only by the full postBytes overload and reset at its start; a GET, including a
     * followed redirect, leaves them as the POST set them.
     */
    protected Map<String,List<String>> responseHeaders = null;
    protected int responseCode = -1;
    protected String responseMessage = null;
    public void clearResponse() {
        responseHeaders = null;
        responseCode = -1;
        responseMessage = null;
    }

    /**
     * A value of -1 means no POST has recorded a response since the last clearResponse, so this
     * throws instead of returning it.
     */
    public int getResponseCode() {
        if (responseCode == -1)
            throw new RuntimeException("No response code!");
        return responseCode;
    }

    public String getResponseMessage() {
        if (responseMessage == null)
            throw new RuntimeException("No response message!");
        return responseMessage;
    }

    public String getResponseHeader(String headerName) {
        // Null when the header is absent.
        List<String> values = getResponseHeaders(headerName);
        // When a header has several values, only the first is returned.
        return values == null ? null : values.iterator().next();
    }

    /**
     * Scans every entry because the map keeps the server's capitalisation; the null key
     * HttpURLConnection uses for the status line never matches, since equalsIgnoreCase(null) is
     * false.
     */
    public List<String> getResponseHeaders(String headerName) {
        if (responseHeaders == null)
            throw new RuntimeException("No response headers!");
        // Header names are case-insensitive.
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet())
            if (headerName.equalsIgnoreCase(header.getKey())) return header.getValue();
        return null;
    }

    /**
     * Matches one whole header value exactly and case-sensitively, not a substring; an absent
     * header gives false.
     */
    public boolean responseHeaderContains(String headerName, String containsValue) {
        List<String> hdrs = getResponseHeaders(headerName);
        if (hdrs == null) return false;
        return hdrs.contains(containsValue);
    }

    /**
     * Joins values with "; ", turning ["a", "b"] into "a; b"; expects at least one value, since sb
     * is only created by the first one.
     */
    private static final String getHeaderList(List<String> headers) {
        StringBuilder sb = null;
        for(String header : headers ) {
            if (sb == null) {
                sb = new StringBuilder();
                sb.append(header);
                continue;
            }
            sb.append("; "+header);
        }
        return sb.toString();
    }

    public byte[] postBytes(String url, Map<String,String> headers, byte[] body) throws Exception {
        // Clearing first means that if this call throws before a response arrives, the getters
        // throw instead of reporting an earlier call's results.
        clearResponse();
        URL oUrl = new URL(url);
        HttpURLConnection connection = null;

        boolean oldFollowRedirects = HttpURLConnection.getFollowRedirects();
        HttpURLConnection.setFollowRedirects(getFollowRedirects());
        try {
            connection = (HttpURLConnection)oUrl.openConnection();
        } finally {
            HttpURLConnection.setFollowRedirects(oldFollowRedirects);
        }
        String host = getHost(oUrl);
        //////// COOKIE ////////
        String cookie = cookies.get(host);
        if (cookie != null) {
            logger.trace("Sending cookie for host=%s", host);
            connection.setRequestProperty("Cookie", cookie);
        }
        ////////////////////////
        connection.setRequestProperty("Content-Length", ""+body.length);
        // Enabling output makes HttpURLConnection send the request as a POST.
        connection.setDoOutput(true);
        connection.setDoInput(true);

        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);

        // Set after the defaults above, so the caller can replace Content-Length, the cookie or
        // the user agent.
        if (headers != null)
            for (String key : headers.keySet())
                connection.setRequestProperty(key, headers.get(key));

        // Writing the body sends the request and getHeaderFields then reads the response, so all
        // request properties must be set before this line.
        connection.getOutputStream().write(body);

        responseHeaders = connection.getHeaderFields();
        responseCode = connection.getResponseCode();
        responseMessage = connection.getResponseMessage();
        logger.trace("HTTP POST returned responseCode=%d / responseMessage=%s", responseCode, responseMessage);
        logger.trace("Response Headers: {");
        for (String key : responseHeaders.keySet()) {
            logger.trace("   %s -> %s", key, getHeaderList(responseHeaders.get(key)));
        }
        logger.trace("} End Response Headers");

        String c = connection.getHeaderField("Set-Cookie");
        if (c != null) {
            logger.info("Storing cookie for host=%s", host);
            cookies.put(host, c);
        }

        if (responseCode >= 300 && responseCode <= 310) {
            String location = connection.getHeaderField("Location");
            logger.trace("Doing redirect to %s...", location);
            try {
                if (redirDepth++ >= maxRedirDepth) {
                    logger.error("Too many redirects! max depth=%d", maxRedirDepth);
                    throw new Error("Too many redirects (" + maxRedirDepth + ")!");
                }
                // A redirected POST is re-issued as a GET without the body, to the location resolved
                // against this request's URL.
                return getBytes(new URL(oUrl, location).toString());
            } finally {
                redirDepth--;
            }
        }

        if (responseCode >= 400) {
            String responseBody = IOUtils.toString(connection.getErrorStream());
            logger.error("HTTP Error %d/%s: %s", responseCode, responseMessage, responseBody);
            throw new Exception(String.format("HTTP Error %d:%s -- %s", responseCode, responseMessage, responseBody));
        }

        // Reads the whole success body into memory.
        return IOUtils.toByteArray(connection.getInputStream());
    }

    public byte[] postBytes(String url, byte[] body) throws Exception {
        // Defaults the content type to form encoding; the body bytes are sent as given.
        return postBytes(url, "application/x-www-form-urlencoded", body);
    }

    /**
     * Keyed by host and port only, so the path in url is ignored and the cookie goes with every
     * request to that host.
     */
    public void setCookie(String url, String value) {
        cookies.put(getHost(url), value);
    }

    public String getCookie(String url) {
        return cookies.get(getHost(url));
    }

    /**
     * Returns the live static map, so changes reach every instance.
     */
    public Map<String,String> getCookies() {
        return cookies;
    }

    public void setUserAgent(String ua) { this.userAgent = ua; }
    public String getUserAgent() { return userAgent; }
}
