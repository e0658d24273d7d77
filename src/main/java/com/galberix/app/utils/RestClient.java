/*
 * Sends one HTTP GET or POST through the Apache client and keeps the reply body and status for the
 * caller to read afterwards, plus static helpers that build and percent-encode query URLs. A
 * caller constructs it with a URL, optionally adds form fields, calls execute, then reads
 * getResponseString and getStatusCode. Each request builds its own client that asks for gzip,
 * wraps gzip-encoded replies in InflatingEntity and is shut down when the request ends. Failures
 * surface as GalbeRixHttpException: the server status for non-200 replies, 1000 for I/O errors and
 * 1001 for protocol errors.
 */
package com.galberix.app.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

public class RestClient {
    private final static String TAG = "RestClient";

    public enum RequestMethod {
        GET,
        POST
    }

    private String url;

    /**
     * Form fields sent by doPost; doGet never reads them. doPost accepts null and then sends no
     * body, but addParam and extractParams need a list.
     */
    private List<NameValuePair> params;
    /**
     * Set only after a 200 reply; a failed request leaves the value from any earlier call.
     */
    private String responseString = null;
    /**
     * Written as soon as a status line arrives, so it still holds a non-200 code after execute
     * throws; it stays 0, or an earlier value, when the request fails before any reply.
     */
    private int statusCode;

    private static final String ENCODING_GZIP = "gzip";
    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    /**
     * Milliseconds allowed to open the connection; CONN_DATA_WAIT_TIME bounds each wait for data
     * on the open socket.
     */
    final int CONN_WAIT_TIME = 10000; // ms
    final int CONN_DATA_WAIT_TIME = 60000; // ms

    /**
     * Filled by doPost with the list text of the fields it sends, when there are any.
     */
    private String paramsString = "";

    public RestClient(String url) {
        this.url = url;
        params = new ArrayList<NameValuePair>();

    }

    /**
     * Keeps the caller's list itself, not a copy, so later addParam calls change that list too.
     */
    public RestClient(String url, ArrayList<NameValuePair> params) {

        this.url = url;
        this.params = params;

    }

    /**
     * Dispatches to the matching request; a null method sends nothing and leaves the state
     * unchanged.
     */
    public void execute(final RequestMethod method) throws GalbeRixHttpException {
        if (method == RequestMethod.GET)
            doGet();
        else if (method == RequestMethod.POST)
            doPost();

    }

    public String getResponseString() {
        return responseString;
    }

    public void setResponseString(String pResponseString) {
        responseString = pResponseString;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int pStatusCode) {
        statusCode = pStatusCode;
    }

    /**
     * Posts params as a UTF-8 form body and stores the reply text on a 200 status. The client
     * lives only for this call, so no connection is reused between requests.
     */
    private void doPost() throws GalbeRixHttpException {
        final BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_WAIT_TIME);
        HttpConnectionParams.setSoTimeout(httpParameters, CONN_DATA_WAIT_TIME);
        final DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        httpclient.getParams().setParameter("http.useragent", "Galberix android app user agent");

        // configure gzip
        httpclient.addRequestInterceptor(new HttpRequestInterceptor() {
            // Adds the gzip Accept-Encoding header unless the request already has one, so a value
            // the request already carries is kept.
            public void process(HttpRequest request, HttpContext context) {
                if (!request.containsHeader(HEADER_ACCEPT_ENCODING))
                    request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
            }
        });
        // Swaps in InflatingEntity when any element of Content-Encoding is gzip, compared without
        // case; other encodings pass through unwrapped.
        httpclient.addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(HttpResponse response, HttpContext context) {
                final HttpEntity entity = response.getEntity();
                final Header encoding = entity.getContentEncoding();
                if (encoding != null) {
                    final HeaderElement[] codecs = encoding.getElements();
                    for (HeaderElement codec : codecs) {
                        if (codec.getName().equalsIgnoreCase(ENCODING_GZIP)) {
                            response.setEntity(new InflatingEntity(response.getEntity()));
                            break;
                        }
                    }
                }
            }
        });
        HttpPost post = new HttpPost(url);
        try {
            // An empty or null list sends a POST with no body rather than an empty form.
            if (params != null && !params.isEmpty()) {
                post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                paramsString = params.toString();
            }
            long t0 = System.currentTimeMillis();
            HttpResponse response = httpclient.execute(post);
            long t1 = System.currentTimeMillis();
            Header[] headers = response.getAllHeaders();
            for (Header header : headers) {
                String name = header.getName();
                if (name.contains("Content-Length")) {
                    String value = header.getValue();
                }
            }

            StatusLine statusLine = response.getStatusLine();
            // Any status other than exactly 200, including other 2xx codes, is treated as an
            // error.
            statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The wrapper's writeTo passes through to the wrapped entity, so these are the
                // bytes as received; when the reply declares any Content-Encoding they go through
                // Utils.decompress, otherwise they become text in the platform default charset.
                response.getEntity().writeTo(out);
                out.close();
                if (response.getEntity().getContentEncoding() != null) {
                    responseString = Utils.decompress(out.toByteArray());
                } else {
                    responseString = out.toString();
                }

            } else {
                // Closes the connection.
                response.getEntity().getContent().close();
                // Reports the server status as the error code; the catch blocks below map I/O and
                // protocol failures to the fixed codes 1000 and 1001.
                throw new GalbeRixHttpException(statusLine.getStatusCode(), "Server error.Please Try Again");
            }
        } catch (ClientProtocolException e) {
            throw new GalbeRixHttpException(1001, "ClientProtocolException error");
        } catch (IOException e) {
            throw new GalbeRixHttpException(1000, "Network error.Please Try Again");
        } finally {
            // Runs on success and on every failure, releasing this call's client connections.
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Requests url exactly as given; params are not added, so any query fields must already be in
     * the URL, for example built with getUrl. Timeouts, gzip handling, status checks and error
     * codes follow doPost.
     */
    private void doGet() throws GalbeRixHttpException {
        final BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_WAIT_TIME);
        HttpConnectionParams.setSoTimeout(httpParameters, CONN_DATA_WAIT_TIME);
        final DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

        httpclient.getParams().setParameter("http.useragent", "99acres android app useragent");

        // configure gzip
        httpclient.addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(HttpRequest request, HttpContext context) {
                if (!request.containsHeader(HEADER_ACCEPT_ENCODING))
                    request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
            }
        });
        httpclient.addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(HttpResponse response, HttpContext context) {
                final HttpEntity entity = response.getEntity();
                final Header encoding = entity.getContentEncoding();
                if (encoding != null) {
                    final HeaderElement[] codecs = encoding.getElements();
                    for (HeaderElement codec : codecs) {
                        if (codec.getName().equalsIgnoreCase(ENCODING_GZIP)) {
                            response.setEntity(new InflatingEntity(response.getEntity()));
                            break;
                        }
                    }
                }
            }
        });
        HttpGet request = new HttpGet(url);
        try {

            long t0 = System.currentTimeMillis();
            HttpResponse response = httpclient.execute(request);
            long t1 = System.currentTimeMillis();
            Header[] headers = response.getAllHeaders();
            for (Header header : headers) {
                String name = header.getName();
                if (name.contains("Content-Length")) {
                    String value = header.getValue();
                }
            }

            StatusLine statusLine = response.getStatusLine();
            statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                if (response.getEntity().getContentEncoding() != null) {
                    responseString = Utils.decompress(out.toByteArray());
                } else {
                    responseString = out.toString();
                }

            } else {
                // Closes the connection.
                response.getEntity().getContent().close();
                throw new GalbeRixHttpException(statusCode, "Server error");
            }
        } catch (ClientProtocolException e) {
            throw new GalbeRixHttpException(1001, "ClientProtocolException error");
        } catch (IOException e) {
            throw new GalbeRixHttpException(1000, "Network error");
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Appends a field to the list; the url-only constructor starts it empty, while a list passed
     * as null makes this call fail.
     */
    public void addParam(String name, String value) {
        params.add(new BasicNameValuePair(name, value));

    }

    /**
     * Presents a gzip body as decompressed data through getContent, while other calls reach the
     * wrapped entity.
     */
    private class InflatingEntity extends HttpEntityWrapper {
        public InflatingEntity(HttpEntity wrapped) {
            super(wrapped);
        }

        @Override
        public InputStream getContent() throws IOException {
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        @Override
        public long getContentLength() {
            // The inflated length is unknown, so -1 keeps readers from relying on the compressed
            // Content-Length.
            return -1;
        }
    }

    /**
     * Returns the request params as a string.
     *
     * @return
     */

    public String extractParams() {

        // Each pair shows as name=value inside list brackets, for example [a=1, b=2].
        return params.toString();
    }

    /*
     * Constructs a new URL by appending the given query parameters to the
     * base URL, optionally encoding the result.
     *
     * @param baseUrl Base URL
     * @param parameters Query parameters
     * @param performEncoding Whether to encode the resulting URL
     * @return The new URL
     */
    public static String getUrl(CharSequence baseUrl, Map<?, ?> parameters, boolean performEncoding) {
        // Encoding runs after appending, so raw characters such as a space get escaped in the
        // final URL, while '&' or '=' inside a value still read as separators.
        String url = RestClient.append(baseUrl, parameters);
        if (performEncoding) {
            try {
                url = RestClient.encode(url);
            } catch (Exception ex) {
                // Fall back to the unencoded URL.
            }
        }
        return url;
    }

    /*
     * Appends the key/value pairs from the given parameters to the base URL.
     * The key/value pairs appended have no URL encoding performed on them.
     *
     * @param baseUrl Base URL to append to
     * @param parameters Query parameters
     * @return The new URL string
     */
    public static String append(CharSequence baseUrl, Map<?, ?> parameters) {
        String url = baseUrl.toString();
        if (parameters == null || parameters.isEmpty()) {
            // Nothing to do but return base URL string
            return url;
        }
        StringBuilder tempurl = new StringBuilder(url);
        addPathSeparator(url, tempurl);
        addParamPrefix(url, tempurl);
        Iterator<?> keys = parameters.entrySet().iterator();
        // The first pair is written without a leading '&'; the loop below prefixes each further
        // pair with one.
        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) keys.next();
        tempurl.append(entry.getKey().toString());
        tempurl.append('=');
        Object val = entry.getValue();
        if (val != null) {
            tempurl.append(val);
        }
        while (keys.hasNext()) {
            tempurl.append('&');
            entry = (Map.Entry<?, ?>) keys.next();
            String key = entry.getKey().toString();
            tempurl.append(key);
            tempurl.append('=');
            val = entry.getValue();
            if (val != null) {
                tempurl.append(val);
            }
        }
        return tempurl.toString();
    }

    private static StringBuilder addPathSeparator(String url, StringBuilder path) {
        // Add a slash when the URL has no path after the host
        if (url.indexOf(':') + 2 == url.lastIndexOf('/')) {
            path.append('/');
        }
        return path;
    }

    private static StringBuilder addParamPrefix(String url, StringBuilder paramPrefix) {
        // Add query param prefix
        int q = url.indexOf('?');
        int pathEnd = paramPrefix.length() - 1;

        if (q == -1) {
            paramPrefix.append('?');
        } else if (q < pathEnd && url.charAt(pathEnd) != '&') {
            paramPrefix.append('&');
        }
        return paramPrefix;
    }

    /*
     * Encodes the URL as per RFC 2396. As this does not handle the query
     * parameters, manual encoding needs to be performed on the key/value pairs.
     * This method additionally encodes '+' and spaces after the query string
     * prefix.
     *
     * @param url URL to encode
     * @return Encoded URL string
     * @throws MalformedURLException URL specified is malformed
     * @throws URISyntaxException Unable to create URI from URL
     */
    public static String encode(CharSequence url) throws MalformedURLException, URISyntaxException {
        URL asUrl = new URL(url.toString());
        String urlHost = asUrl.getHost();
        // getPort is -1 when the URL names no port, so only an explicit port is carried into the
        // authority.
        int port = asUrl.getPort();
        if (port != -1) {
            urlHost = urlHost + ":" + Integer.toString(port);
        }
        // The multi-argument URI constructor quotes characters not allowed in each part, and
        // toASCIIString also escapes non-ASCII ones. The fragment is passed as null, so any
        // #fragment is dropped.
        URI uri = new URI(asUrl.getProtocol(), urlHost, asUrl.getPath(), asUrl.getQuery(), null);

        String def = uri.toASCIIString();
        int q = def.indexOf('?');
        if (q > 0 && ++q < def.length()) {
            String queryString = def.substring(q);
            queryString = queryString.replace("+", "%2B").replace(" ", "%20");

            return def.substring(0, q) + queryString;
        } else {
            return def;
        }
    }
}
