/*
 * Answers only album.getInfo, auth.getMobileSession, track.updateNowPlaying and track.scrobble. It
 * serves album images from this same server, and awaitCall lets a test wait for the calls it has
 * recorded.
 */
package com.selnenix.cartunes.host;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Last.fm web service (API 2.0), which cannot be reached from here: a small HTTP
 * server on loopback answering the calls the app makes (album.getInfo, auth.getMobileSession,
 * track.updateNowPlaying, track.scrobble) in Last.fm's XML format, from the albums and users it is
 * given. It serves the albums' images itself and records every API call it gets.
 */
public class LastFmStandIn
{
    private final HttpServer mServer;
    private final Map<String, String> mAlbumImages = new HashMap<>();
    private final List<byte[]> mImages = new ArrayList<>();
    private final Map<String, String> mUserTokens = new HashMap<>();
    private final Map<String, String> mUserSessions = new HashMap<>();
    private final List<Map<String, String>> mCalls = new ArrayList<>();

    public LastFmStandIn() throws IOException
    {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/2.0/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                Map<String, String> params = parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8"));
                synchronized (mCalls)
                {
                    mCalls.add(params);
                    mCalls.notifyAll();
                }
                String body = answer(params);
                send(exchange, body.contains("status=\"ok\"") ? 200 : 400, "text/xml; charset=utf-8", body.getBytes("UTF-8"));
            }
        });
        mServer.createContext("/images/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                String name = exchange.getRequestURI().getPath().substring("/images/".length());
                int index = Integer.parseInt(name.replace(".png", ""));
                send(exchange, 200, "image/png", mImages.get(index));
            }
        });
        mServer.start();
    }

    /**
     * Points the app's Last.fm setting at this server's API root, e.g. http://127.0.0.1:40123/2.0/
     */
    public void install(Context context)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("lastfm_api_root", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/2.0/").commit();
    }

    public void stop()
    {
        mServer.stop(0);
    }

    /**
     * An album whose info carries the URL of the given image, served by this server.
     */
    public void addAlbum(String artist, String album, byte[] png)
    {
        addAlbum(artist, album, png, "");
    }

    /**
     * The same, with a query (such as "?name=Live%20Set") after the image's URL.
     */
    public synchronized void addAlbum(String artist, String album, byte[] png, String query)
    {
        mImages.add(png);
        mAlbumImages.put(artist + "\n" + album, "http://127.0.0.1:" + mServer.getAddress().getPort() + "/images/" + (mImages.size() - 1) + ".png" + query);
    }

    /**
     * A user who can log in with this password and then gets this session key.
     */
    public synchronized void addUser(String username, String password, String sessionKey)
    {
        mUserTokens.put(username, md5(username + md5(password)));
        mUserSessions.put(username, sessionKey);
    }

    /**
     * Waits up to timeoutMs for the index-th call (from 0) of an API method and returns its
     * parameters, or null.
     */
    public Map<String, String> awaitCall(String method, int index, long timeoutMs) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (mCalls)
        {
            while (true)
            {
                int found = 0;
                for (Map<String, String> call : mCalls)
                {
                    if (method.equals(call.get("method")) && found++ == index)
                    {
                        return call;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                {
                    return null;
                }
                mCalls.wait(left);
            }
        }
    }

    /**
     * No api_key or api_sig is checked here, while Last.fm rejects calls that lack a valid key and
     * signature.
     */
    private synchronized String answer(Map<String, String> params)
    {
        String method = params.get("method");
        if ("album.getInfo".equals(method))
        {
            String url = mAlbumImages.get(params.get("artist") + "\n" + params.get("album"));
            if (url == null)
            {
                return error(6, "Album not found");
            }
            return ok("<album><name>" + xml(params.get("album")) + "</name><artist>" + xml(params.get("artist")) + "</artist>"
                    + "<image size=\"small\"></image><image size=\"extralarge\">" + xml(url) + "</image></album>");
        }
        if ("auth.getMobileSession".equals(method))
        {
            String username = params.get("username");
            String token = mUserTokens.get(username);
            if (token == null || !token.equals(params.get("authToken")))
            {
                return error(4, "Authentication Failed - You do not have permissions to access the service");
            }
            return ok("<session><name>" + xml(username) + "</name><key>" + xml(mUserSessions.get(username)) + "</key><subscriber>0</subscriber></session>");
        }
        if ("track.updateNowPlaying".equals(method) || "track.scrobble".equals(method))
        {
            // Any session key that was handed out passes, whoever the track's user is.
            if (!mUserSessions.containsValue(params.get("sk")))
            {
                return error(9, "Invalid session key - Please re-authenticate");
            }
            String track = "<track corrected=\"0\">" + xml(params.get("track")) + "</track><artist corrected=\"0\">"
                    + xml(params.get("artist")) + "</artist><album corrected=\"0\">" + xml(params.get("album"))
                    + "</album><albumArtist corrected=\"0\"></albumArtist><ignoredMessage code=\"0\"></ignoredMessage>";
            if ("track.updateNowPlaying".equals(method))
            {
                return ok("<nowplaying>" + track + "</nowplaying>");
            }
            // Reads only the single track, artist, album and timestamp fields. An indexed batch
            // such as track[0] gets empty fields and is still reported as one accepted scrobble.
            return ok("<scrobbles accepted=\"1\" ignored=\"0\"><scrobble>" + track + "<timestamp>"
                    + xml(params.get("timestamp")) + "</timestamp></scrobble></scrobbles>");
        }
        return error(3, "Invalid Method - No method with that name in this package");
    }

    private static String ok(String content)
    {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"ok\">" + content + "</lfm>";
    }

    private static String error(int code, String message)
    {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"failed\"><error code=\"" + code + "\">" + xml(message) + "</error></lfm>";
    }

    private static String xml(String text)
    {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parseForm(String body) throws IOException
    {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String md5(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
