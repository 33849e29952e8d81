/*
 * Retrieves a password from a remote password server over HTTP and maps it into the SDK Credential
 * type. getCredential reads an API key held by the bridge, builds a nested JSON body from the
 * caller's search parameters, reads the server base URL from a classpath properties file, and
 * posts the body through fetchResponse. fetchResponse builds a one-shot client, applies headers,
 * query parameters and an INPUT_DATA form body, then reads the reply as text with
 * getStringFromStream; failures come back as a small JSON error object rather than an exception.
 * The reply's PASSWORD, plus DOMAINNAME for some types, fills the credential for the requested
 * type.
 */
package com.selmevel.bridge.module.credential;

import com.zoho.selmevel.bridge.sdk.exceptions.ValidationException;
import com.zoho.selmevel.bridge.sdk.module.credential.Credential;
import com.zoho.selmevel.bridge.sdk.module.credential.CredentialModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Credential module that fetches passwords from a PAM server.
 */
public class PAMVault implements CredentialModule {

    /**
     * Logged at INFO on every getCredential call so the running module build can be identified in
     * the logs.
     */
    private static final String VERSION = "V1.0.2";

    private static final Logger LOGGER = Logger.getLogger(PAMVault.class.getName());

    /**
     *
     * @param credentialId - id of the requested credential
     * @param credentialType - type of credential (say BASIC(username/password),
     * SSH, POWERSHELL, ACTIVE_DIRECTORY)
     * @param searchParams - holds resource_type, resource_name, account_name
     * and circuit_id used to look up the password
     *
     * @return the credential built from the server's response; left empty if
     * the lookup fails
     * @throws com.zoho.selmevel.bridge.sdk.exceptions.ValidationException
     */
    @Override
    public Credential getCredential(String credentialId, Credential.CredentialType credentialType, JSONObject searchParams) throws ValidationException {

        LOGGER.log(Level.INFO, "Credential Id: {0}, CredententialType: {1}", new Object[]{credentialId, credentialType});
        // Created before the try so the method can return it even when a step fails; in that case
        // it stays unfilled.
        Credential credential = new Credential();

        try {
            LOGGER.log(Level.INFO, "Version Number: {0}", VERSION);
            // The endpoint takes the lookup as a POST; fetchResponse attaches a body only for POST
            // and PUT.
            String methodType = "POST";
            Map<String, Object> headers = new HashMap<>();

            // The API key comes from the bridge's own credential store under a fixed name and
            // travels as the APP_AUTHTOKEN header.
            Credential apiKeyCredential = Credential.getCredentialFromBridge("pam_api_key");
            String apiKey = apiKeyCredential.getApiKey();
            headers.put("APP_AUTHTOKEN", apiKey);

            // Left empty, so setParametersInRequest runs but adds nothing to the URL.
            Map<String, Object> params = new HashMap<>();
            JSONObject detailsObj = new JSONObject();

            // optString yields an empty string for a missing key, so absent search fields are sent
            // as empty values rather than failing the lookup.
            String resourceType = searchParams.optString("resource_type");
            detailsObj.put("RESOURCETYPE", resourceType);

            String resourceName = searchParams.optString("resource_name");
            LOGGER.log(Level.INFO, "RESOURCENAME: {0}", resourceName);
            detailsObj.put("RESOURCENAME", resourceName);

            String accountName = searchParams.optString("account_name");
            LOGGER.log(Level.INFO, "ACCOUNTNAME: {0}", accountName);
            detailsObj.put("ACCOUNTNAME", accountName);

            String circuitId = searchParams.optString("circuit_id");
            LOGGER.log(Level.INFO, "CIRCUITID: {0}", circuitId);
            detailsObj.put("CIRCUITID", circuitId);

            // The body nests as {"operation":{"Details":{RESOURCETYPE, RESOURCENAME, ACCOUNTNAME,
            // CIRCUITID}}} and is later sent form-encoded as INPUT_DATA.
            JSONObject operationObj = new JSONObject();
            operationObj.put("Details", detailsObj);

            JSONObject inputObj = new JSONObject();
            inputObj.put("operation", operationObj);

            String serverURL = getServerURL();
            // A base URL B becomes B followed by /restapi/json/v1/integrations/pta/password.
            String url = serverURL + "/restapi/json/v1/integrations/pta/password";

            Object responseFromHttpClient = fetchResponse(methodType, url, headers, params, inputObj);
            // fetchResponse returns either the body text or an error JSONObject; toString makes
            // both parseable here, and an error object has no operation key, so the credential
            // then stays empty.
            String jsonData = responseFromHttpClient.toString();

            JSONObject responseJson = new JSONObject(jsonData);

            if (responseJson.has("operation")) {

                // Replaces responseJson with the inner Details object; if operation has no Details
                // this is null, the next call throws, and the catch below logs it.
                responseJson = responseJson.optJSONObject("operation").optJSONObject("Details");

                String password = responseJson.optString("PASSWORD");
                String domainName = null;

                // In each handled case the username comes from the caller's account_name; only the
                // password and domain come from the server.
                switch (credentialType) {
                    case BASIC:
                        credential.setBasic(searchParams.optString("account_name"), password);
                        break;

                    case SSH:
                        credential.setSSH(searchParams.optString("account_name"), password);
                        break;

                    case POWERSHELL:
                        domainName = responseJson.optString("DOMAINNAME");
                        // An empty DOMAINNAME falls back to the bare account name; with DOMAINNAME
                        // CORP and account admin the user becomes CORP\admin.
                        if (domainName != null && !domainName.isEmpty()) {
                            LOGGER.log(Level.FINEST, "DOMAINNAME: {0}", domainName);
                            credential.setPowershell(domainName + "\\" + searchParams.optString("account_name"), password);
                        } else {
                            credential.setPowershell(searchParams.optString("account_name"), password);
                        }
                        break;

                    case ACTIVE_DIRECTORY:
                        domainName = responseJson.optString("DOMAINNAME");
                        LOGGER.log(Level.FINEST, "DOMAINNAME : {0}", domainName);
                        // Builds a distinguished name: account jdoe with DOMAINNAME corp gives
                        // CN=jdoe,CN=Users,DC=corp,DC=com.
                        String activeDirectoryID = "CN=" + searchParams.optString("account_name") + ",CN=Users,DC=" + domainName + ",DC=com";
                        LOGGER.log(Level.FINEST, "Active Directory ID : {0}", activeDirectoryID);
                        credential.setActiveDirectory(activeDirectoryID, password);
                        break;

                    // Any other type leaves the credential unfilled.
                    default:
                        break;
                }
            }

        } catch (Exception ex) {
            // Failures such as a missing server URL or an unparsable reply are logged and
            // swallowed here, so callers receive the empty credential instead of an exception.
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching the credential", ex);
        }
        LOGGER.log(Level.INFO, "Credential Retrieval successful");

        return credential;
    }

    /**
     * This method is used to retrieve the PAM server URL
     *
     * @return the configured server URL
     */
    private String getServerURL() {
        LOGGER.info("Fetching server URL from properties file.");
        // The properties file is read from the classpath root on every lookup; nothing is cached
        // between calls.
        Properties prop = new Properties();
        String serverURL = "";

        try ( InputStream input = PAMVault.class.getResourceAsStream("/application.properties")) {

            if (input == null) {
                // Thrown inside the try so it takes the same wrap-and-rethrow path as a failed
                // load.
                throw new Exception("Sorry, unable to find application.properties");
            }
            // Load the properties from the file
            prop.load(input);
            // The value needs no trailing slash, since getCredential appends a path that starts
            // with a slash.
            serverURL = prop.getProperty("pam360.server.url");
            if (serverURL.isEmpty()) {
                throw new Exception("serverURL is Empty");
            }
        } catch (Exception ex) {
            // No request is made without a server URL; getCredential logs this and returns an
            // empty credential.
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        LOGGER.info("Fetching server URL from properties file.");

        return serverURL;
    }

    /**
     * This method is used to fetch response from HTTP Client Call
     *
     * @param methodType
     * @param url
     * @param headerParams
     * @param queryParams
     * @param inputObj
     * @return the response body, or an error object with "response" and "status" on failure
     */
    private static Object fetchResponse(String methodType, String url, Map<String, Object> headerParams, Map<String, Object> queryParams, JSONObject inputObj) {
        Object responseData = null;
        // finalRes stays empty on success; any exception fills it, and the finally block then
        // returns it in place of whatever body was read.
        JSONObject finalRes = new JSONObject();
        // Each call builds its own pool, limited to 200 connections in total and 10 per route, and
        // closes it when the call ends.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(200);
        connectionManager.setDefaultMaxPerRoute(10);
        CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(connectionManager).build();
        CloseableHttpResponse httpResponse = null;
        try {
            HttpUriRequest httpUriRequest = null;
            // Method names match case-insensitively.
            if ("GET".equalsIgnoreCase(methodType)) {
                httpUriRequest = new HttpGet(url);
            } else if ("POST".equalsIgnoreCase(methodType)) {
                httpUriRequest = new HttpPost(url);
            } else if ("PUT".equalsIgnoreCase(methodType)) {
                httpUriRequest = new HttpPut(url);
            } else if ("DELETE".equalsIgnoreCase(methodType)) {
                httpUriRequest = new HttpDelete(url);
            }
            // The casts hold because each of the four request classes extends HttpRequestBase;
            // query parameters are applied after the request is built because they rewrite its
            // URI.
            setHeadersInRequest((HttpRequestBase) httpUriRequest, headerParams);
            setParametersInRequest((HttpRequestBase) httpUriRequest, queryParams);
            // GET and DELETE get no body, because setFormDataInRequest attaches one only to POST
            // and PUT.
            setFormDataInRequest((HttpRequestBase) httpUriRequest, inputObj);
            httpResponse = httpClient.execute(httpUriRequest);
            HttpEntity entity = httpResponse.getEntity();
            // The body is read as text whatever the HTTP status, so an error reply's body is
            // returned just like a success.
            responseData = getStringFromStream(entity);
            // Makes sure the entity content is fully consumed and released, ignoring any error.
            EntityUtils.consumeQuietly(entity);
        } catch (Exception exp) {
            // Error shape is {"response": message or "Exception", "status": 500}; the status is
            // fixed here, not taken from the server.
            finalRes.put("response", (exp.getMessage() != null ? exp.getMessage() : "Exception")).put("status", 500);
            LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
        } finally {
            if (finalRes.length() > 0) {
                responseData = finalRes;
            }
            // Closing the client also shuts down the per-call pool built above.
            HttpClientUtils.closeQuietly(httpResponse);
            HttpClientUtils.closeQuietly(httpClient);
        }
        return responseData;
    }

    /**
     * This method is used to set the Form Data In Request
     *
     * @param httpRequestBase
     * @param inputParams
     * @throws UnsupportedEncodingException
     */
    private static void setFormDataInRequest(HttpRequestBase httpRequestBase, JSONObject inputParams) throws UnsupportedEncodingException {
        if (inputParams != null) {
            String requestBody = inputParams.toString();
            // Example: a body of {"a":1} becomes INPUT_DATA=%7B%22a%22%3A1%7D, a single form
            // field.
            requestBody = "INPUT_DATA=" + URLEncoder.encode(requestBody, StandardCharsets.UTF_8.name());
            StringEntity stringEntity = new StringEntity(requestBody, ContentType.APPLICATION_FORM_URLENCODED.withCharset(StandardCharsets.UTF_8));
                // Any other request type gets no body.
                if (httpRequestBase instanceof HttpPost) {
                    ((HttpPost) httpRequestBase).setEntity(stringEntity);
                } else if (httpRequestBase instanceof HttpPut) {
                    ((HttpPut) httpRequestBase).setEntity(stringEntity);
                }
        }
    }

    /**
     * This method is used to set the query parameters in Request
     *
     * @param httpRequestBase
     * @param parameters
     * @throws URISyntaxException
     */
    private static void setParametersInRequest(final HttpRequestBase httpRequestBase, Map<String, Object> parameters) throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(httpRequestBase.getURI());
        parameters.forEach((parameterName, value) -> {
            // Names starting with an underscore never reach the URL; values must be Strings or the
            // cast throws ClassCastException.
            if (!parameterName.startsWith("_")) {
                uriBuilder.addParameter(parameterName, (String) value);
            }
        });
        // build can throw URISyntaxException, which fetchResponse turns into its error object.
        httpRequestBase.setURI(uriBuilder.build());
    }

    /**
     * This method is used to set the headers in Request
     *
     * @param httpRequestBase
     * @param headers
     */
    private static void setHeadersInRequest(final HttpRequestBase httpRequestBase, Map<String, Object> headers) {
        // Each value is cast to String, so a non-String value throws ClassCastException and
        // fetchResponse returns its error object.
        headers.forEach((key, value) -> httpRequestBase.addHeader(key, (String) value));
    }

    /**
     * This method is used to get the response in the form of String
     *
     * @param entity
     * @return the entity content as text, read up to about 1 MB
     * @throws UnsupportedOperationException
     * @throws IOException
     */
    public static String getStringFromStream(HttpEntity entity) throws UnsupportedOperationException, IOException {
        // try-with-resources closes the content stream; the catch only rethrows, so callers see
        // the same IOException or UnsupportedOperationException.
        try ( InputStream inputStream = entity.getContent()) {
            ContentType contentType = ContentType.get(entity);
            Charset charset = null;
            if (contentType != null) {
                charset = contentType.getCharset();
                if (charset == null) {
                    // When the reply names a MIME type without a charset, the library's predefined
                    // content type for that MIME type supplies one, if it has one.
                    ContentType defaultContentType = ContentType.getByMimeType(contentType.getMimeType());
                    charset = defaultContentType != null ? defaultContentType.getCharset() : null;
                }
            }
            // getContentLength is -1 when unknown and a length beyond Integer.MAX_VALUE can turn
            // negative in the cast; any non-positive value falls back to a 4096-char initial
            // buffer.
            int capacity = (int) entity.getContentLength();
            // With no charset from the response, HTTP.DEF_CONTENT_CHARSET, ISO-8859-1, is used.
            charset = charset == null ? HTTP.DEF_CONTENT_CHARSET : charset;
            Reader reader = new InputStreamReader(inputStream, charset);
            CharArrayBuffer buffer = new CharArrayBuffer(capacity > 0 ? capacity : 4096);
            char[] tmp = new char[1024];
            int numChars = 0;
            while ((numChars = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, numChars);
                // Reading stops once more than 1,048,576 chars are buffered; since the check
                // follows the append, up to 1024 chars past that limit are kept and the rest of
                // the body is dropped.
                if (buffer.length() > 1024 * 1024) {
                    break;
                }
            }
            return buffer.toString();
        } catch (UnsupportedOperationException | IOException ex) {
            throw ex;
        }
    }
}
