/*
 * Proxies an inbound REST call to the outbound HTTP destination named by the `_url` parameter,
 * using the verb in `_method`. Both entry points drop any query string from `_url` and pass it to
 * the static fetchResponse. That method checks the destination against the allowlist, builds the
 * outbound request from the inbound body, headers and non-underscore parameters, and runs it on
 * one shared pooled client. The upstream status and a fixed set of headers are copied back. The
 * body is decoded with its charset and capped at MAX_RESPONSE_LENGTH characters, except on the GET
 * path, where attachments and zip or binary types are streamed byte for byte. A refused
 * destination yields a 403 JSON error and other failures a 500 JSON error.
 */
package com.selmevel.bridge.module.rest.controller;

import com.selmevel.bridge.module.rest.util.SelmevelDestinationValidator;
import com.zoho.selmevel.bridge.sdk.module.rest.annotation.RequestDetails;
import com.zoho.selmevel.bridge.sdk.module.rest.annotation.RestController;
import com.zoho.selmevel.bridge.sdk.module.rest.constants.RequestMethod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The annotations mount this class under /circuits, sending POST to fetchCircuit and GET to
 * handleGet; both take the raw servlet request and response.
 */
@RestController(basePath="/circuits")
public class CircuitController {


    /**
     * Logged at the start of each inbound call.
     */
    private static final String VERSION = "V1.0.4";

    private static final Logger LOGGER = Logger.getLogger(CircuitController.class.getName());

    // Cap on how much of an upstream HTTP response the proxy will buffer.
    private static final int DEFAULT_MAX_RESPONSE_LENGTH = 1024 * 1024;

    // System property that overrides the response length cap.
    private static final String MAX_RESPONSE_LENGTH_PROPERTY = "selmevel.proxy.max.response.length";

    /**
     * Resolved once at class load. resolveMaxResponseLength logs through LOGGER, which is why
     * LOGGER is declared above this field: static initializers run in textual order, so a LOGGER
     * declared later would still be null here.
     */
    private static final int MAX_RESPONSE_LENGTH = resolveMaxResponseLength();

    // Built once and shared, so connections stay pooled and every request gets
    // the same outbound timeouts.
    private static final CloseableHttpClient HTTP_CLIENT = buildHttpClient();

    /**
     * Returns the property value only if it parses as an int in 65536..67108864 inclusive, and
     * 1048576 otherwise. For example, " 2097152 " is trimmed and accepted, "32768" is too small,
     * and "abc" fails to parse; the last two both fall back to the default.
     */
    private static int resolveMaxResponseLength() {
        String configured = null;
        try {
            // Under a security manager the read can be refused; configured then stays null and the
            // default applies.
            configured = System.getProperty(MAX_RESPONSE_LENGTH_PROPERTY);
        } catch (SecurityException e) {
            LOGGER.log(Level.WARNING, "Could not read {0}: {1}", new Object[] { MAX_RESPONSE_LENGTH_PROPERTY, e.getMessage() });
        }
        if (configured == null || configured.trim().isEmpty()) {
            return DEFAULT_MAX_RESPONSE_LENGTH;
        }
        try {
            int parsed = Integer.parseInt(configured.trim());
            if (parsed < 64 * 1024 || parsed > 64 * 1024 * 1024) {
                // Out-of-range values fall back to the default.
                LOGGER.log(Level.WARNING, "{0}={1} is outside 65536..67108864 - using the default {2}",
                        new Object[] { MAX_RESPONSE_LENGTH_PROPERTY, String.valueOf(parsed), String.valueOf(DEFAULT_MAX_RESPONSE_LENGTH) });
                return DEFAULT_MAX_RESPONSE_LENGTH;
            }
            LOGGER.log(Level.INFO, "Response length cap set to {0} characters via {1}",
                    new Object[] { String.valueOf(parsed), MAX_RESPONSE_LENGTH_PROPERTY });
            return parsed;
        } catch (NumberFormatException e) {
            LOGGER.log(Level.WARNING, "{0}=[{1}] is not a number - using the default {2}",
                    new Object[] { MAX_RESPONSE_LENGTH_PROPERTY, configured, String.valueOf(DEFAULT_MAX_RESPONSE_LENGTH) });
            return DEFAULT_MAX_RESPONSE_LENGTH;
        }
    }

    private static CloseableHttpClient buildHttpClient() {
        // Bound the connection pool.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // Total and per-route limits are equal, so calls to a single destination may use the whole
        // pool of 200 connections.
        connectionManager.setMaxTotal(200);
        connectionManager.setDefaultMaxPerRoute(200);

        // Bound how long the bridge will wait on a single outbound call.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(30_000)
                .setConnectionRequestTimeout(30_000)
                .setSocketTimeout(120_000)
                .build();

        // Timeouts are 30 s to connect, 30 s to obtain a pooled connection and 120 s of socket
        // inactivity.
        return HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig)
                // Re-check every redirect hop against the allowlist.
                .setRedirectStrategy(SelmevelDestinationValidator.AllowListRedirectStrategy.INSTANCE)
                .build();
    }
    @RequestDetails(method=RequestMethod.POST)
    public void fetchCircuit(HttpServletRequest request, HttpServletResponse response) {
        // Goes through the buffered-text path only, so on this route binary or attachment replies
        // are also decoded as text and capped.
        fetchResponse(request, response);
    }

    /**
     * Unlike the POST route, this route streams attachments and zip or binary types unchanged and
     * writes the body only on success.
     */
    @RequestDetails(method=RequestMethod.GET)
    public void handleGet(HttpServletRequest request, HttpServletResponse response) {
    	LOGGER.log(Level.INFO, "Version Number: {0}", VERSION);
        PrintWriter out = null;
        JSONObject customResponse = new JSONObject();
        CloseableHttpResponse closeableHttpResponse = null;
        try {
            String url = request.getParameter("_url");
            String method = request.getParameter("_method");
            if (url != null && url.contains("?")) {
                url = url.split("\\?")[0];
            }
            closeableHttpResponse = fetchResponse(method, url, request);
			HttpEntity entity = closeableHttpResponse.getEntity();
			// Header names match whatever their case, so an upstream "content-type" is copied too.
			Set<String> allowedHeaders = new HashSet<>(Arrays.asList(
			    "Content-Type",
			    "Content-Disposition",
			    "Content-Length",
			    "Cache-Control",
			    "Pragma",
			    "Expires"
			));
			// setHeader replaces any earlier value, so if upstream repeats one of these headers
			// only its last value reaches the caller.
			Arrays.stream(closeableHttpResponse.getAllHeaders())
		    .forEach((Header header) -> {
		        String headerName = header.getName();
		        if (allowedHeaders.stream().anyMatch(headerName::equalsIgnoreCase)) {
		            response.setHeader(headerName, header.getValue());
		        }
		    });
			// The status is set before any body is written, while the response can still change
			// it.
			response.setStatus(closeableHttpResponse.getStatusLine().getStatusCode());
			boolean isFile = isZipOrExeFile(closeableHttpResponse);
			if (isFile) {
				streamFileToResponse(entity, response);
			} 
			else {
            // The text is decoded, capped and re-encoded, so the upstream Content-Length no longer holds.
            response.setContentLength(-1);
            String responseObject = getStringFromStream(entity, url);
            // Must precede getWriter: the servlet API ignores setCharacterEncoding once the writer
            // has been obtained.
            setCharsetFromEntity(response, entity);
            out = response.getWriter();
            out.print(responseObject);
			}
            // Consumes whatever is left of the entity before the upstream response is closed in
            // finally.
            EntityUtils.consumeQuietly(entity);
        } catch (SelmevelDestinationValidator.DestinationNotAllowedException ex) {
        	// The error body has the form {"response": message, "status": 403}.
        	customResponse.put("response", ex.getMessage()).put("status", HttpServletResponse.SC_FORBIDDEN);
            sendJsonErrorResponse(response, customResponse, HttpServletResponse.SC_FORBIDDEN);
        } catch (IOException ioExp) {
        	// Exceptions can have a null message, so a fixed text is used in its place.
        	customResponse.put("response",((ioExp.getMessage()!=null)?ioExp.getMessage():"IO Exception")).put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            sendJsonErrorResponse(response, customResponse);
            LOGGER.log(Level.WARNING, "IOException While Get Call ", ioExp);
        } catch (Exception exception) {
        	customResponse.put("response", ((exception.getMessage()!=null)?exception.getMessage():"Exception")).put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            sendJsonErrorResponse(response, customResponse);
            LOGGER.log(Level.WARNING, "Exception While Get Call ", exception);
        } finally {
        	// out is set only on the text path; the file path writes through the output stream,
        	// which streamFileToResponse closes itself.
        	if (out != null) { 
        		out.close();
        	}
            // Closing the upstream response releases its connection; a failure here is only logged
            // because the caller's reply is already written.
            if (closeableHttpResponse != null) {
                try {
                    closeableHttpResponse.close();
                } catch (IOException exception) {
                    LOGGER.log(Level.WARNING, "Error closing CloseableHttpResponse", exception);
                }
            }
        }
    }

    private void sendJsonErrorResponse(HttpServletResponse response, JSONObject errorObj) {
        sendJsonErrorResponse(response, errorObj, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    /**
     * The writer is closed by try-with-resources, which ends the reply once the JSON has been
     * written.
     */
    private void sendJsonErrorResponse(HttpServletResponse response, JSONObject errorObj, int statusCode) {
        response.setStatus(statusCode);
        response.setContentType("application/json");
        try (PrintWriter writer = response.getWriter()) {
            writer.write(errorObj.toString());
        } catch (IOException exception) {
            LOGGER.log(Level.WARNING, "Error writing JSON error response", exception);
        }
    }
    
    /**
     * A Content-Disposition containing "attachment" (case-sensitive match) wins first; otherwise
     * the lower-cased Content-Type is checked. For example, "application/x-zip-compressed" gives
     * true, "application/json" gives false, and a reply with neither header gives false.
     */
    private boolean isZipOrExeFile(CloseableHttpResponse response) {
        Header contentTypeHeader = response.getFirstHeader("Content-Type");
        Header contentDispositionHeader = response.getFirstHeader("Content-Disposition");
        if (contentDispositionHeader != null && contentDispositionHeader.getValue().contains("attachment")) {
            return true;
        }
        if (contentTypeHeader != null) {
            String contentType = contentTypeHeader.getValue().toLowerCase();
            return contentType.contains("zip") || contentType.contains("octet-stream") || contentType.contains("msdownload");
        }
        return false;
    }

    /**
     * Copies in 8 KB chunks with no size cap. Status and headers are already set, so an
     * IOException partway through is only logged and the caller gets a truncated body.
     */
    private void streamFileToResponse(HttpEntity entity, HttpServletResponse response) {
        try (InputStream inputStream = entity.getContent();
             OutputStream outputStream = response.getOutputStream()) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Error while streaming file to response", e);
        }
    }


    /**
     * Unlike handleGet, the body is written in finally. The text is printed on success, and the
     * populated customResponse replaces it when a catch block has filled one in.
     */
    private void fetchResponse(HttpServletRequest request, HttpServletResponse response) {
    	LOGGER.log(Level.INFO, "Version Number: {0}", VERSION);
        Object responseObject = null;
        PrintWriter out = null;
        JSONObject customResponse = new JSONObject();
        CloseableHttpResponse closeableHttpResponse = null;
        try {
            String url = request.getParameter("_url");
            String method = request.getParameter("_method");
            if (url != null && url.contains("?")) {
            	url = url.split("\\?")[0];
            }
            closeableHttpResponse = fetchResponse(method, url, request);
            // Content-Type is copied here and again by the allowlist loop below; the second
            // setHeader replaces the first with the same value.
            Header responseContentType = closeableHttpResponse.getFirstHeader("Content-Type");
            if (responseContentType != null) {
                response.setHeader(responseContentType.getName(), responseContentType.getValue());
            }
			response.setStatus(closeableHttpResponse.getStatusLine().getStatusCode());
			Set<String> allowedHeaders = new HashSet<>(Arrays.asList(
			    "Content-Type",
			    "Content-Disposition",
			    "Content-Length",
			    "Cache-Control",
			    "Pragma",
			    "Expires"
			));
			Arrays.stream(closeableHttpResponse.getAllHeaders())
			.forEach((Header header) -> {
			    String headerName = header.getName();
			    if (allowedHeaders.stream().anyMatch(headerName::equalsIgnoreCase)) {
			        response.setHeader(headerName, header.getValue());
			    }
			});
            // The body is decoded, possibly truncated and re-encoded, so the upstream
            // Content-Length cannot be relied on.
            response.setContentLength(-1);
            HttpEntity entity = closeableHttpResponse.getEntity();
            responseObject = getStringFromStream(entity,url);
            // Runs before getWriter is called in finally, so the writer uses the upstream charset.
            setCharsetFromEntity(response, entity);
            EntityUtils.consumeQuietly(entity);
        } catch (SelmevelDestinationValidator.DestinationNotAllowedException ex) {
        	customResponse.put("response", ex.getMessage()).put("status", HttpServletResponse.SC_FORBIDDEN);
            sendJsonErrorResponse(response, customResponse, HttpServletResponse.SC_FORBIDDEN);
        } catch (IOException ioExp) {
        	customResponse.put("response",((ioExp.getMessage()!=null)?ioExp.getMessage():"IO Exception")).put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            LOGGER.log(Level.WARNING, "IOException While Get Call ", ioExp);
            sendJsonErrorResponse(response, customResponse);
        } catch (Exception exception) {
        	customResponse.put("response", ((exception.getMessage()!=null)?exception.getMessage():"Exception")).put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            LOGGER.log(Level.WARNING, "IOException While Get Call ", exception);
            sendJsonErrorResponse(response, customResponse);
        } finally {
        	// customResponse has keys only when a catch block filled it, so its length tells
        	// success from failure.
        	responseObject = (customResponse.length() > 0)?customResponse:responseObject;
        	try {
                out = response.getWriter();
                out.print(responseObject);
            }
        	catch (IOException ioException) {
            	customResponse.put("response", ((ioException.getMessage()!=null)?ioException.getMessage():"IO Exception")).put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                LOGGER.log(Level.WARNING, "IOException While Get Call ", ioException);
                sendJsonErrorResponse(response, customResponse);
            }
        	if (out != null) {
        		out.close();
        	}
            if (closeableHttpResponse != null) {
                try {
                    closeableHttpResponse.close();
                } catch (IOException exception) {
                    LOGGER.log(Level.WARNING, "Error closing CloseableHttpResponse", exception);
                }
            }
        }
    }

    /**
     * Validation runs first, so a refused destination throws before any request object is built or
     * sent. The caller owns the returned response and must close it. A body is copied only when
     * the inbound request declares a Content-Type.
     */
    private static CloseableHttpResponse fetchResponse(String method, String url, HttpServletRequest request) throws IOException, ServletException, URISyntaxException, SelmevelDestinationValidator.DestinationNotAllowedException {
        // Check the destination against the allowlist before sending the request.
        SelmevelDestinationValidator.validate(url, describeCaller(method, request));
        HttpRequestBase httpRequestBase = null;
        LOGGER.log(Level.INFO, "URL: {0}", url);
        LOGGER.log(Level.INFO, "Method Name: {0}", method);
        // A method outside GET, POST, PUT and DELETE, or none at all, is refused below.
        if ("GET".equalsIgnoreCase(method)) {
            httpRequestBase = new HttpGet(url);
        } else if ("POST".equalsIgnoreCase(method)) {
            httpRequestBase = new HttpPost(url);
        } else if ("PUT".equalsIgnoreCase(method)) {
            httpRequestBase = new HttpPut(url);
        } else if ("DELETE".equalsIgnoreCase(method)) {
            httpRequestBase = new HttpDelete(url);
        } else {
            // Any other verb, including a missing `_method`, throws here; the callers' catch-all
            // turns this into a 500 JSON error.
            throw new IllegalArgumentException("Unsupported _method: " + method);
        }
        LOGGER.log(Level.INFO, "HTTP Base Request {0}", httpRequestBase);
        if (request.getContentType() != null) {
        // Multipart requests are rebuilt part by part. Any other content type is read as text and
        // re-sent as form-urlencoded.
        if (request.getContentType().contains("multipart/form-data")) {
            setFormDataInRequest(httpRequestBase, request);
        }	
        else {
        	Object requestBody = getRequestBody(request);
        	setFormDataInRequest(httpRequestBase, requestBody);
        }
        }
        // Headers are applied before the parameters rewrite the URI; neither step touches the
        // entity.
        Map<String, String> headers = getHeaders(request);
        Map<String, Object> parameters = getParameters(request);
        setHeadersInRequest(httpRequestBase, headers);
        setParametersInRequest(httpRequestBase, parameters);
        return HTTP_CLIENT.execute(httpRequestBase);
    }
    /**
     * Wraps the text as a UTF-8 application/x-www-form-urlencoded entity. GET and DELETE carry no
     * entity, so the body is dropped for them, and a null body leaves the request bodiless.
     */
    private static void setFormDataInRequest(HttpRequestBase httpRequestBase, Object requestBody) {
    	if(requestBody!=null) {
            StringEntity entity = new StringEntity(requestBody.toString(), ContentType.APPLICATION_FORM_URLENCODED.withCharset(StandardCharsets.UTF_8));
            if (httpRequestBase instanceof HttpPost) {
                ((HttpPost) httpRequestBase).setEntity(entity);
            } else if (httpRequestBase instanceof HttpPut) {
                ((HttpPut) httpRequestBase).setEntity(entity);
            }
    	}
    }

    /**
     * Acts only when the outbound request can carry an entity and the inbound verb is POST. File
     * parts are sent as binary under their submitted file name. Text parts are read with the
     * platform default charset, joined with the system line separator and sent as text/plain.
     */
    private static void setFormDataInRequest(HttpRequestBase httpRequestBase, HttpServletRequest originalRequest) throws IOException, ServletException {
        if (httpRequestBase instanceof HttpEntityEnclosingRequest && "POST".equalsIgnoreCase(originalRequest.getMethod())) {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            for (Part part : originalRequest.getParts()) {
                String partName = part.getName();
                if (part.getSubmittedFileName() != null) {
                    builder.addBinaryBody(partName, part.getInputStream(), ContentType.DEFAULT_BINARY, part.getSubmittedFileName());
                } else {
                	try (BufferedReader reader = new BufferedReader(new InputStreamReader(part.getInputStream()))) {
                        String input = reader.lines().collect(Collectors.joining(System.lineSeparator()));
                        builder.addTextBody(partName, input, ContentType.TEXT_PLAIN);
                    }
                }
            }
            HttpEntity multipartEntity = builder.build();
            ((HttpEntityEnclosingRequest) httpRequestBase).setEntity(multipartEntity);
        }
    }


    private static void setParametersInRequest(HttpRequestBase httpRequestBase, Map<String, Object> parameters) throws URISyntaxException {
    	URIBuilder uri = new URIBuilder(httpRequestBase.getURI());
        parameters.forEach((parameterName, value) -> {
            if (!parameterName.startsWith("_")) {
                uri.addParameter(parameterName, (String) value);
            }
        });
        httpRequestBase.setURI(uri.build());
    }

    // Builds a caller-context string for the destination validator's log lines.
    private static String describeCaller(String method, HttpServletRequest request) {
        // With no inbound request, only the outbound verb is reported.
        if (request == null) {
            return "outboundMethod=" + method;
        }
        return "outboundMethod=" + method + " inboundMethod=" + request.getMethod()
                + " remoteAddr=" + request.getRemoteAddr();
    }


    /**
     * Names are compared case-insensitively through the TreeSet comparator. Content-Type,
     * Content-Length and Transfer-Encoding describe the inbound body, which is rebuilt, and Host
     * names the bridge, not the destination; Cookie is also not forwarded.
     */
    private static void setHeadersInRequest(HttpRequestBase httpRequestBase, Map<String, String> headers) {
    	 Set<String> ignoreHeaders = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
         ignoreHeaders.addAll(Arrays.asList(
                 "Content-Type",
                 "Content-Length",
                 "Transfer-Encoding",
                 "Host",
                 "Cookie"
         ));
         headers.forEach((key, value) -> {
             if (!ignoreHeaders.contains(key)) {
                 httpRequestBase.addHeader(key, value);
             }
         });
    }

    /**
     * Lines are appended without their line breaks, so "a=1\nb=2" becomes "a=1b=2". An empty body
     * returns null, so no entity is set.
     */
    private static final Object getRequestBody(HttpServletRequest request) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        BufferedReader bufferedReader = request.getReader();
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line);
        }
        return stringBuilder.length() == 0 ? null : stringBuilder.toString();
    }

    /**
     * getHeader returns only the first value, so a header sent more than once is forwarded with
     * one value.
     */
    private static Map<String, String> getHeaders(HttpServletRequest request) {
        Map<String, String> headers = new HashMap<>();
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            String headerValue = request.getHeader(headerName);
            headers.put(headerName, headerValue);
        }
        return headers;
    }

    /**
     * Parameters starting with "_" are the bridge's own controls (`_url`, `_method`) and are not
     * forwarded. The null check covers containers that return no enumeration.
     */
    private static Map<String, Object> getParameters(HttpServletRequest request) {
        Map<String, Object> parameterDetails = new HashMap<>();
        Enumeration<String> parameters = request.getParameterNames();
        if(parameters!=null) {
            while (parameters.hasMoreElements()) {
                String parameterName = parameters.nextElement();
                if (!parameterName.startsWith("_")) {
                    String parameterValue = request.getParameter(parameterName);
                    parameterDetails.put(parameterName, parameterValue);
                }
            }
        }
        return parameterDetails;
    }

    /**
     * Writes the text in the charset that getStringFromStream decoded it with, so no character
     * is lost and the bytes of a text answer pass through unchanged.
     */
    private static void setCharsetFromEntity(HttpServletResponse response, HttpEntity entity) {
        // Resolves the charset the same way getStringFromStream does: an explicit charset first,
        // then the library's default for the MIME type, then HTTP.DEF_CONTENT_CHARSET.
        ContentType contentType = ContentType.get(entity);
        Charset charset = contentType != null ? contentType.getCharset() : null;
        if (contentType != null && charset == null) {
            ContentType defaultContentType = ContentType.getByMimeType(contentType.getMimeType());
            charset = defaultContentType != null ? defaultContentType.getCharset() : null;
        }
        response.setCharacterEncoding((charset == null ? HTTP.DEF_CONTENT_CHARSET : charset).name());
    }

    /**
     * Truncation warnings from this overload show "-" as the destination.
     */
    public static String getStringFromStream(HttpEntity entity) throws UnsupportedOperationException, IOException {
    	return getStringFromStream(entity, null);
    }

    /**
     * Decodes the entity as text, stopping once more than MAX_RESPONSE_LENGTH characters have been
     * buffered. The stream is closed by try-with-resources on every exit.
     */
    public static String getStringFromStream(HttpEntity entity, String destinationUrl) throws UnsupportedOperationException, IOException {
        try (InputStream inputStream = entity.getContent()) {
            ContentType contentType = ContentType.get(entity);
            Charset charset = null;
            if (contentType != null) {
                charset = contentType.getCharset();
                if (charset == null) {
                    ContentType defaultContentType = ContentType.getByMimeType(contentType.getMimeType());
                    charset = defaultContentType != null ? defaultContentType.getCharset() : null;
                }
            }
            long contentLength = entity.getContentLength();
            int capacity = 4096;
            // Content-Length counts bytes and is used only to size the buffer, which still grows
            // as needed. For example, a length of 5000 gives a capacity of 5000, 10,000,000 is cut
            // to the cap, and an unknown length (-1) or 0 keeps 4096.
            if (contentLength > 0) {
            	capacity = contentLength < MAX_RESPONSE_LENGTH ? (int) contentLength : MAX_RESPONSE_LENGTH;
            }
            charset = charset == null ? HTTP.DEF_CONTENT_CHARSET : charset;
            Reader reader = new InputStreamReader(inputStream, charset);
            CharArrayBuffer buffer = new CharArrayBuffer(capacity);
            char[] tmp = new char[1024];
            int length;
            while ((length = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, length);
                // The limit is checked after each append of up to 1024 characters. A buffer
                // holding exactly the cap is not truncated, but the result can exceed the cap by
                // up to 1024 characters; for example, 1048000 plus 1024 gives 1049024 and stops
                // the loop.
                if (buffer.length() > MAX_RESPONSE_LENGTH) {
                    LOGGER.log(Level.WARNING,
                            "Response from [{0}] exceeded the {1} character limit and has been TRUNCATED - the caller will receive incomplete, likely unparseable data (declared Content-Length: {2}). If this destination legitimately returns more, raise {3} on the bridge host.",
                            new Object[] {
                                    destinationUrl == null ? "-" : destinationUrl,
                                    MAX_RESPONSE_LENGTH,
                                    contentLength,
                                    MAX_RESPONSE_LENGTH_PROPERTY });
                    break;
                }
            }
            return buffer.toString();
        } catch (UnsupportedOperationException | IOException exception) {
        	LOGGER.log(Level.SEVERE, "Exception Occurred {0}",exception.getMessage());
        	throw exception;
		}
    }
}
