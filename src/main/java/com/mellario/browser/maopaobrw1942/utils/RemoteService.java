/*
 * Sends one JSON POST per invoke call to the address fixed at creation. The reply body is returned
 * as text or parsed with Gson. On a mobile connection with a system proxy host, the connection
 * goes through that proxy. Failures reach the caller as RemoteServiceException, whether from an
 * empty address, a thrown exception or HTTP status 400 or higher. The connection is disconnected
 * once it has been opened.
 */
package com.mellario.browser.maopaobrw1942.utils;

import android.content.Context;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

/** Posts a request object as JSON to one server address and returns its reply. */
public class RemoteService {

    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 30000;

    private final String mUrl;

    /**
     * Each call makes a new instance bound to one address.
     */
    public static RemoteService getInstant(String url) {
        return new RemoteService(url);
    }

    private RemoteService(String url) {
        mUrl = url;
    }

    /**
     * Sends the request's fields as JSON, through the WAP proxy when APNManager says so. The
     * reply is returned as it is for String.class, else read as JSON into the given type.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    public <T> T invoke(Object request, Class<T> type, Context context) throws RemoteServiceException {
        if (mUrl == null || mUrl.length() == 0) {
            throw new RemoteServiceException("No server address");
        }
        HttpURLConnection connection = null;
        try {
            Gson gson = new Gson();
            URL url = new URL(mUrl);
            // APNManager returns 1 only when the default proxy host is non-empty, so the host read
            // next is set.
            if (APNManager.checkApnType(context) == 1) {
                java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
                        new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
                connection = (HttpURLConnection) url.openConnection(proxy);
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream os = connection.getOutputStream();
            // The body is the whole request object as Gson writes it, encoded as UTF-8 to match
            // the Content-Type.
            os.write(gson.toJson(request).getBytes("UTF-8"));
            os.close();

            int code = connection.getResponseCode();
            // Only codes below 400 go on to have their body read as the reply.
            if (code >= 400) {
                throw new RemoteServiceException("HTTP " + code + " from " + mUrl);
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) > 0) {
                body.write(buffer, 0, read);
            }
            is.close();
            // The reply is decoded as UTF-8 whatever charset the server names.
            String reply = body.toString("UTF-8");
            if (type == String.class) {
                // For String.class the text is returned unparsed, and the cast matches the
                // requested type.
                return (T) reply;
            }
            // Gson returns null for an empty reply body.
            return gson.fromJson(reply, type);
        } catch (RemoteServiceException e) {
            // Rethrown as it is, so the HTTP error is not wrapped a second time by the catch
            // below.
            throw e;
        } catch (Exception e) {
            throw new RemoteServiceException("Request to " + mUrl + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
