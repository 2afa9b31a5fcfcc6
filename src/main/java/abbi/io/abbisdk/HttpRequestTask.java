/*
 * Runs one HTTP request as a Runnable and reports the reply through a ResponseCallback. run picks
 * one of two paths by the useFallback flag: sendRequest, which turns a JSONObject body into a
 * query string for GET, asks for gzip and treats only 200 as success, and sendRequestWithFallback,
 * which sends the URL as given, accepts 200 or 201 and reads error bodies from the error stream.
 * Both paths may point the connection at overrideUrl while the built address travels in a
 * WM-Origin-Url header. Both send an API key held in a static field shared by all tasks, wrap POST
 * and PUT bodies as {"data": body}, and retry Base64 decoding when a body is not JSON.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestTask implements Runnable {

    @Override
    public void run() {
        // Both paths catch their own exceptions, so only a throw from a callback called inside
        // their handlers reaches this catch, and it is only logged.
        try {
            if (useFallback) {
                sendRequestWithFallback();
            } else {
                sendRequest();
            }
        } catch (Exception e) {
            Logger.error("error when trying to inspect dt/rt apis: : %s", e.getMessage());
        }
    }

    /**
     * When overrideUrl is non-null, the connection goes to that address
     * and the URL built here travels only in the WM-Origin-Url header.
     */
    protected HttpRequestTask(URL url, String overrideUrl, Object body,
                              HttpMethod method, boolean useFallback,
                              ResponseCallback callback) {

        this.body = body;
        this.method = method;
        this.callback = callback;
        this.useFallback = useFallback;
        this.url = url;
        this.overrideUrl = overrideUrl;
    }

    private void sendRequest() {
        HttpURLConnection urlConnection = null;
        try {
            // sb holds the query string for GET only. For POST and PUT it stays empty and the body
            // goes in the request stream instead.
            StringBuilder sb = new StringBuilder();

            if (method == HttpMethod.GET) {
                // Without a JSONObject body the query stays empty and the URL is used as given.
                if (body != null && body instanceof JSONObject) {
                    JSONObject json = (JSONObject) body;
                    Iterator<String> iter = json.keys();
                    while (iter.hasNext()) {
                        // The "?" goes only before the first pair, and only when the URL has no
                        // query yet. For example, ".../x" with keys k1 and k2 gives
                        // "?k1=..&k2=..", while ".../x?a=1" gives "&k1=..&k2=..".
                        sb.append(sb.length() == 0 && !url.toString().contains("?") ? "?" : "&");
                        String key = iter.next();
                        try {
                            // Concatenation turns any value, including numbers, booleans and
                            // nested objects, into its string form.
                            String value = "" + json.get(key);
                            // Any "+" that the encoder emits becomes "%20", so a plus sign in the
                            // encoded value stands for a space.
                            sb.append(key).append("=").append(TextEncoder.encode(value).replace("+", "%20"));
                            // A session_id parameter is followed by a crc over "value;timestamp"
                            // and by that timestamp.
                            if (key != null && key.equals("session_id")) {
                                long timestamp = System.currentTimeMillis();
                                // One timestamp feeds both the crc input and the timestamp
                                // parameter. For example, value "s1" at 1000 ms hashes "s1;1000"
                                // and appends "&timestamp=1000".
                                String crc = Checksum.calculate(value +";"+ timestamp);
                                sb.append("&").append("crc").append("=").append(crc);
                                sb.append("&").append("timestamp").append("=").append(timestamp);
                            }
                        } catch (Exception e) {
                            // A key whose value can't be read or encoded is logged, and the loop
                            // goes on with the next key.
                            Logger.error("error when trying to decode: %s\nkey: %s", e.getMessage(), key);
                        }
                    }
                }
                String fullUrl = this.url.toString() + sb.toString();

                Logger.debug("HTTP " + method.getValue() + " : " + fullUrl);
                // Values were escaped as they were added, "a b+c" as "a%20b%2Bc"; here spaces and
                // plus signs left in the URL itself are escaped the same way.
                String formatted = fullUrl.replaceAll(" ", "%20").replaceAll("\\+", "%2B");
                // The full query URL is kept only for the WM-Origin-Url header, and the connection
                // goes to overrideUrl exactly as given.
                if (overrideUrl != null) {
                    originUrl = formatted;
                    formatted = overrideUrl;
                }
                urlConnection = (HttpURLConnection) new URL(formatted).openConnection();

            } else {
                // Here originUrl has no query string. Replacing this.url means the later log lines
                // show the override address.
                if (overrideUrl != null) {
                    originUrl = url.toString();
                    this.url = new URL(overrideUrl);
                }
                urlConnection = (HttpURLConnection) this.url.openConnection();
                // Output must be enabled before getOutputStream is called to write the body.
                urlConnection.setDoOutput(true);
            }

            // Disallow Redirects
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setDoInput(true);
            // The key is fetched once and then reused by every later task in the process. If the
            // lookup returns null, the next task asks again.
            if (apiKey == null) {
                apiKey = DialogFactory.getApiKey();
            }
            // isEmpty also covers null, so the header is sent only when an override set originUrl.
            if (!TextUtils.isEmpty(originUrl)) {
                urlConnection.setRequestProperty("WM-Origin-Url", originUrl);
            }
            urlConnection.setRequestProperty("X-ABBI-KEY", apiKey);
            // Only this path asks for gzip, and the reply is unwrapped below when the server says
            // it used gzip.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestMethod(method.getValue());
            // Both timeouts are 30000 ms, that is 30 seconds.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.connect();

            if (method == HttpMethod.POST || method == HttpMethod.PUT) {

                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                JSONObject json = new JSONObject();
                // The body is always wrapped. For example, {"a":1} is sent as {"data":{"a":1}}.
                json.put("data", body);
                out.write(json.toString());
                out.flush();
                out.close();
                Logger.debug("HTTP " + method.getValue() + " URL: " + url + " JSON: " + body);
            }

            String encoding = urlConnection.getContentEncoding();
            // getInputStream throws for 4xx and 5xx statuses, so those replies end in the outer
            // catch and onComplete(null).
            InputStream in = urlConnection.getInputStream();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }

            if (in == null) {
                Logger.error("run() input stream became null. request stopped.");
                callback.onComplete(null);
                return;
            }

            // A 204 reply goes to onComplete(null), not to onSuccess.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                Logger.debug("run() http result returned without content.");
                callback.onComplete(null);
                in.close();
                return;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder response = new StringBuilder();

            String inputLine;
            // readLine drops line breaks, so the lines are joined with no separator. JSON and
            // Base64 text still parse this way.
            while ((inputLine = reader.readLine()) != null) {
                response.append(inputLine);

            }
            String str = response.toString();
            in.close();

            // A status other than 200 that still gave a stream, such as an unfollowed redirect,
            // must have a JSON body, or the outer catch sends null. Only a 301 passes the parsed
            // body on.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                JSONObject json = new JSONObject(str);
                Logger.error("run() http result didn't went well. result: %s. request stopped.",
                        urlConnection.getResponseCode());
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                    callback.onComplete(json);
                } else {
                    callback.onComplete(null);
                }
                in.close();
                return;
            }

            try {
                // The body is read as JSON first. If that fails, it is read as Base64 of UTF-8
                // JSON, and if that fails too, the outer catch reports the error.
                JSONObject json = new JSONObject(str);
                Logger.debug("Finished Request(" + method.getValue() + ") to " + url + " with JSON: " + json.toString());
                callback.onSuccess(json, urlConnection.getHeaderFields());
            } catch (JSONException e) {
                byte[] decoded = Base64.decode(str.getBytes(), Base64.DEFAULT);
                String decodedString = new String(decoded, "UTF-8");

                JSONObject json = new JSONObject(decodedString);
                Logger.debug("Finished Request(" + method.getValue() + ") to " + url + " with JSON: " + json.toString());
                callback.onSuccess(json, urlConnection.getHeaderFields());
            }
        } catch (Exception e) {
            Logger.exception(e);
            Logger.error("Failed to fetch request url '%s'.\njson: %s.\nerror: %s.", url, body, e.getMessage());
            // This also runs when onSuccess itself throws, so in that case the callback gets both
            // onSuccess and onComplete(null).
            callback.onComplete(null);
        } finally {
            // The connection is closed on every exit, including the early returns.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private void sendRequestWithFallback() {
        HttpURLConnection urlConnection = null;

        // json first holds the wrapped request body and later the parsed response.
        JSONObject json = null;
        try {
            // Here the override applies to GET as well. A GET body is never sent or turned into a
            // query.
            if (overrideUrl != null) {
                originUrl = url.toString();
                this.url = new URL(overrideUrl);
            }
            // Both branches open the same connection, and only non-GET requests enable output.
            if (method == HttpMethod.GET) {
                urlConnection = (HttpURLConnection) this.url.openConnection();
            } else {
                urlConnection = (HttpURLConnection) this.url.openConnection();
                urlConnection.setDoOutput(true);
            }

            if (apiKey == null) {
                apiKey = DialogFactory.getApiKey();
            }
            if (!TextUtils.isEmpty(originUrl)) {
                urlConnection.setRequestProperty("WM-Origin-Url", originUrl);
            }
            urlConnection.setRequestProperty("X-ABBI-KEY", apiKey);
            // No Accept-Encoding is set here, so the reply is read without gzip handling.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestMethod(method.getValue());
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.connect();

            if (method == HttpMethod.POST || method == HttpMethod.PUT) {

                OutputStreamWriter out =
                        new OutputStreamWriter(urlConnection.getOutputStream());
                json = new JSONObject();
                json.put("data", body);
                out.write(json.toString());
                out.flush();
                out.close();

                if (body instanceof JSONObject && ((JSONObject) body).optString("password") != null) {

                    Logger.debug("HTTP " + method.getValue() + " URL: " + url);
                } else {
                    Logger.debug("HTTP " + method.getValue() + " URL: " + url + " JSON: " + json);
                }
            }
            // Reading the status first lets error replies be read through getErrorStream instead
            // of making getInputStream throw.
            int code = urlConnection.getResponseCode();
            InputStream in = null;
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED) {
                in = urlConnection.getErrorStream();
            } else {
                in = urlConnection.getInputStream();
            }

            // getErrorStream returns null when the server sent no error body. That case reports
            // null.
            if (in == null) {
                Logger.error("run() input stream became null. request stopped.");
                callback.onComplete(null);
                return;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder response = new StringBuilder();

            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                response.append(inputLine);

            }
            String str = response.toString();
            in.close();
            // Any status other than 200 or 201 passes its JSON body to onComplete, or {} when the
            // body is not JSON, so callers get a non-null object here.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK && urlConnection.getResponseCode() != HttpURLConnection.HTTP_CREATED) {

                Logger.error("run() http result didn't went well. result: %s. request stopped.",
                        urlConnection.getResponseCode());
                JSONObject errorJson;
                try {
                    errorJson = new JSONObject(str);
                } catch (Exception e) {
                    errorJson = new JSONObject("{}");
                }
                callback.onComplete(errorJson);
                in.close();
                return;
            } else {
                // A body that getJson can't parse ends in the general handler, which sends {}.
                json = getJson(str);
                callback.onSuccess(json, urlConnection.getHeaderFields());

            }

        } catch (FileNotFoundException fnfe) {
            // A FileNotFoundException reports null, while the general handler below sends an empty
            // object.
            callback.onComplete(null);
        } catch (Exception e) {
            Logger.error("Failed to fetch request url '%s'.\njson: %s.\nerror: %s.", url, body, e.getMessage());
            JSONObject errorJson;
            try {
                // JSONException is checked, so this catch is needed even for a literal empty
                // object.
                errorJson = new JSONObject("{}");
            } catch (JSONException ex) {
                Logger.exception(ex);
                errorJson = null;
            }
            callback.onComplete(errorJson);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

    }

    /**
     * Parses a success body. A body starting with "MFA" is not read as JSON but split on "=". For
     * example, "MFA=ab==" gives {"mfa":"MFA","b64":"ab"}, because split drops trailing empty
     * pieces. A body with no "=" keeps only "mfa" and logs the index error.
     */
    private JSONObject getJson(String str) throws JSONException, UnsupportedEncodingException {
        JSONObject json = null;

        try {
            if (!str.startsWith("MFA")) {
                json = new JSONObject(str);
            } else {
                json = new JSONObject();
                String[] split = str.split("=");
                try {
                    json.put("mfa", split[0]);
                    json.put("b64", split[1]);
                } catch (Exception e) {
                    Logger.debug("parsing error. message: %s", e.getMessage());
                }
            }

        } catch (JSONException e) {
            // Only non-MFA bodies reach this retry, because errors in the MFA branch are caught
            // inside it.
            Logger.debug("Failed to parse json. Trying again while treating json as Base64 decoded.\nerror: %s.\noriginal result: %s", e.getMessage(), str);
            byte[] decoded = Base64.decode(str.getBytes(), Base64.DEFAULT);
            String decodedString = new String(decoded, "UTF-8");
            // If the decoded text is not JSON either, the JSONException goes to the caller.
            json = new JSONObject(decodedString);
        }
        return json;
    }


    /**
     * Set only when overrideUrl is non-null, and sent as the WM-Origin-Url header.
     */
    private String originUrl;
    /**
     * Static, so it is loaded lazily by the first request and shared by every instance.
     */
    private static String apiKey;
    /**
     * Chooses which of the two request paths run takes.
     */
    private boolean useFallback;
    private HttpMethod method;
    /**
     * For a GET in sendRequest, a JSONObject body becomes the query string. For POST and PUT, any
     * value is sent wrapped under "data".
     */
    private Object body;
    private ResponseCallback callback;
    /**
     * Replaced by overrideUrl in the non-GET branch of sendRequest and in the fallback path.
     */
    private URL url;
    private String overrideUrl;

    /**
     * Each constant's value is the verb string passed to setRequestMethod and used in the logs.
     */
    public enum HttpMethod {
        GET("GET"),
        POST("POST"),
        PUT("PUT");

        private String value;

        HttpMethod(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

}
