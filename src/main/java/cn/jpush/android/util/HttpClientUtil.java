/*
 * Wraps Apache HttpClient for Android with several request helpers. It offers a text GET that maps
 * HTTP status codes to result strings, and a byte GET that checks the body against its declared
 * length. It also hands requests to HttpRequestTask on a new thread, builds clients, tests text
 * results against failure markers, and posts gzip-compressed JSON with a signed authorization
 * header, returning a status or a negative code. The string table is filled once in the static
 * initializer and supplies header names, a charset name and the failure markers that isErrorResult
 * recognizes. Both GET paths reuse one HttpGet across attempts, build a fresh client through
 * createHttpClient each time, and raise sRequesting before executing.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * HttpClient 工具类
 */
public final class HttpClientUtil {

    /**
     * Public, unsynchronized flag set to true before every GET attempt in httpGetString and
     * getBytes.
     */
    public static boolean sRequesting = false;

    /**
     * 解密后的字符串表
     */
    private static final String[] STRINGS;

    static {
        // Forty entries whose positions are what the methods below index; for example 3, 4 and 8
        // are returned as result markers and 14 is passed wherever a charset name is needed.
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        // Filled during class initialization, so every static method sees the complete table, with
        // each decoded entry at the same index as its encoded source.
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    /**
     * 按字符位置循环异或解密字符串
     */
    private static String decode(String encoded) {
        // Each char is XORed with a mask chosen by its position modulo 5, so the five masks repeat
        // in a cycle; e.g. position 7 gives 7 % 5 = 2 and mask 10, and running the routine twice
        // restores the input.
        char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 5) {
                case 0:
                    mask = 99;
                    break;
                case 1:
                    mask = 18;
                    break;
                case 2:
                    mask = 10;
                    break;
                case 3:
                    mask = 7;
                    break;
                default:
                    mask = 2;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
        }
        // intern() returns the pooled canonical instance, so equal decoded strings share one
        // object.
        return new String(chars).intern();
    }

    /**
     * 获得指定位置的字符串，失败时最多重试 5 次。
     */
    public static String httpGetString(String uriString, int retryTimes, long retryInterval) {

        Logger.debug();

        String rspResult = null;

        // Intervals outside 200 ms to 60 s fall back to 2000 ms; e.g. 100 becomes 2000 while 500
        // is kept.
        if (retryInterval < 200L || retryInterval > 60000L) {
            retryInterval = 2000L;
        }

        HttpGet httpGet = new HttpGet(uriString);
        // The header is added once, and it stays on every retry because the same HttpGet is
        // executed each time.
        httpGet.addHeader(STRINGS[0], STRINGS[5]);
        HttpResponse httpRsp = null;

        int retry = 0;

        // The loop exits only by return. Any received status produces a result at once. A null
        // response, a missing status line or a thrown exception counts as a failed attempt, and
        // the fifth failure aborts the request and returns STRINGS[8], with a fixed sleep between
        // attempts.
        do {
            HttpEntity httpEntity = null;

            try {

                HttpClientUtil.sRequesting = true;

                DefaultHttpClient httpClient = createHttpClient();
                httpRsp = httpClient.execute(httpGet);

                // This path ends in continue, which skips the counter at the bottom of the loop,
                // so it must do its own increment, limit check and sleep.
                if (httpRsp == null || httpRsp.getStatusLine() == null) {
                    retry++;
                    if (retry >= 5) {
                        httpGet.abort();
                        return STRINGS[8];
                    }

                    try {
                        Thread.sleep(retryInterval);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }

                StatusLine rspStatus = httpRsp.getStatusLine();
                int statusCode = rspStatus.getStatusCode();
                // Only 2xx responses read a body, and a read failure or a null string is mapped to
                // STRINGS[3].
                if (statusCode >= HttpStatus.SC_OK && statusCode < HttpStatus.SC_MULTIPLE_CHOICES) {
                    try {
                        httpEntity = httpRsp.getEntity();

                        rspResult = EntityUtils.toString(httpEntity, STRINGS[14]); // 读取服务器返回的内容
                        if (rspResult == null) {

                            Logger.logException();

                            rspResult = STRINGS[3];
                        }
                    } catch (Exception e) {
                        Logger.logParseError();

                        rspResult = STRINGS[3];
                    } finally {
                        // Consuming the entity releases the connection even when reading the body
                        // threw.
                        if (httpRsp != null && httpEntity != null) {
                            try {
                                httpEntity.consumeContent();
                            } catch (IOException e) {
                                Logger.logCloseError();
                            }
                        }
                    }
                } else if (statusCode >= HttpStatus.SC_BAD_REQUEST
                        && statusCode < HttpStatus.SC_INTERNAL_SERVER_ERROR) { // 错误4XX
                    // Only 400 maps to STRINGS[4]; the other listed 4xx codes map to STRINGS[3],
                    // and any unlisted 4xx code leaves rspResult null.
                    if (HttpStatus.SC_BAD_REQUEST == statusCode) {
                        rspResult = STRINGS[4];

                        Logger.debug();
                    } else if (HttpStatus.SC_UNAUTHORIZED == statusCode) {
                        rspResult = STRINGS[3];

                        Logger.debug();
                    } else if (HttpStatus.SC_NOT_FOUND == statusCode) {
                        rspResult = STRINGS[3];

                        Logger.debug();
                    } else if (HttpStatus.SC_NOT_ACCEPTABLE == statusCode) {
                        rspResult = STRINGS[3];

                        Logger.debug();
                    } else if (HttpStatus.SC_REQUEST_TIMEOUT == statusCode) {
                        rspResult = STRINGS[3];

                        Logger.debug();
                    } else if (HttpStatus.SC_CONFLICT == statusCode) {
                        rspResult = STRINGS[3];

                        Logger.debug();
                    }

                } else if (statusCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR
                        && statusCode < 600) { // 错误5XX

                    Logger.debug();
                    rspResult = STRINGS[3];

                } else {

                    Logger.debug();
                    rspResult = STRINGS[3];
                }

                // Any received status returns here without a retry, so 4xx and 5xx responses are
                // not retried.
                return rspResult;
            } catch (Exception e) {
                Logger.logException();
            }

            retry++;
            if (retry >= 5) {
                httpGet.abort();
                return STRINGS[8];
            }

            try {
                Thread.sleep(retryInterval);
            } catch (InterruptedException e) {
            }

        } while (true);
    }

    /**
     * 以字节数组形式下载资源，最多尝试 4 轮
     */
    public static byte[] getBytesWithRetry(String uriString, int retryTimes, long retryInterval, int defaultByteSize) {
        // Makes up to four calls to getBytes, each with its own inner retries, and returns the
        // first non-null array; e.g. retryTimes 3 allows up to 12 request attempts.
        for (int i = 0; i < 4; i++) {
            byte[] tmp = getBytes(uriString, retryTimes, retryInterval);
            if (tmp != null) {
                return tmp;
            }
        }

        return null;
    }

    /**
     * 以字节数组形式下载资源，内容长度不足时视为失败
     */
    private static byte[] getBytes(String uriString, int retryTimes, long retryInterval) {

        // A retryTimes outside 1 to 10 falls back to 1, which means a single attempt.
        if (retryTimes <= 0 || retryTimes > 10) {
            retryTimes = 1;
        }

        if (retryInterval < 200L || retryInterval > 60000L) {
            retryInterval = 2000L;
        }

        Logger.debug();

        HttpGet httpGet = null;

        try {
            // If the HttpGet constructor throws, such as on a URI it cannot parse, null is
            // returned instead of the exception being propagated.
            httpGet = new HttpGet(uriString);
        } catch (Exception e) {
            return null;
        }

        httpGet.addHeader(STRINGS[0], STRINGS[5]);
        HttpResponse httpRsp = null;

        int retry = 0;

        // Only a null response or an exception thrown outside the 200 branch leads to a retry, and
        // every received status returns at once. The wait grows linearly with the attempt number;
        // e.g. with 2000 ms the waits are 2000 ms, then 4000 ms.
        do {
            HttpEntity httpEntity = null;

            try {

                HttpClientUtil.sRequesting = true;

                DefaultHttpClient httpClient = createHttpClient();
                httpRsp = httpClient.execute(httpGet);
                if (httpRsp == null) {
                    retry++;
                    if (retry >= retryTimes) {
                        httpGet.abort();
                        return null;
                    }

                    try {
                        Thread.sleep(retryInterval * retry);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }

                StatusLine rspStatus = httpRsp.getStatusLine();
                int statusCode = rspStatus.getStatusCode();
                if (HttpStatus.SC_OK == statusCode) {
                    try {
                        httpEntity = httpRsp.getEntity();

                        if (httpEntity == null) {
                            Logger.debug();

                            return null;
                        }

                        // The header read here gives the expected length. A missing header leaves
                        // length at 0, which is treated as failure, and a non-numeric value throws
                        // into the catch below and returns null.
                        Header httpHeader = httpRsp.getFirstHeader(STRINGS[18]);
                        String contentLength = null;
                        if (null != httpHeader) {
                            contentLength = httpHeader.getValue();
                        }
                        int length = 0;
                        if (null != contentLength) {
                            length = Integer.parseInt(contentLength);
                        }

                        // A body at least as long as declared is accepted; e.g. declared 1024 with
                        // 1000 bytes read returns null.
                        byte[] tmp = EntityUtils.toByteArray(httpRsp.getEntity());
                        if (0 == length) {
                            Logger.debug();

                            return null;
                        } else {
                            if (tmp.length >= length) {
                                return tmp;
                            } else {
                                Logger.debug();

                                return null;
                            }
                        }

                    } catch (Exception e) {
                        Logger.logException();

                        return null;
                    } finally {
                        // Runs after every return in the try block and releases the entity.
                        try {
                            if (httpEntity != null) {
                                httpEntity.consumeContent();
                            }
                        } catch (IOException e) {
                            Logger.logException();
                        }
                    }
                } else if (HttpStatus.SC_BAD_REQUEST == statusCode) {
                    Logger.debug();

                    return null;
                } else if (HttpStatus.SC_NOT_FOUND == statusCode) {
                    Logger.debug();

                    return null;
                } else {
                    Logger.debug();

                    return null;
                }

            } catch (Exception e) {
                Logger.logException();
            }

            retry++;
            if (retry >= retryTimes) {
                httpGet.abort();
                return null;
            }

            try {
                Thread.sleep(retryInterval * retry);
            } catch (InterruptedException e) {
            }

        } while (true);
    }

    /**
     * 在新线程中异步发送请求
     *
     * @param uriString
     * @param parameters
     * @param callback
     */
    public static synchronized void requestAsync(String uriString, String parameters, HttpCallback callback) {

        Logger.verbose();

        // An empty URI or null parameters are answered synchronously with onResult(false, "") on
        // the caller's thread. Otherwise the trimmed URI starts HttpRequestTask on a new thread,
        // and synchronized covers only these checks and the thread start.
        if (TextUtils.isEmpty(uriString)) {
            callback.onResult(false, "");
            return;
        }

        if (TextUtils.isEmpty(uriString) || parameters == null) {
            callback.onResult(false, "");
            return;
        } else {
            uriString = uriString.trim();
        }

        Thread t = new Thread(new HttpRequestTask(uriString, parameters, callback));
        t.start();
    }

    /**
     * 创建 HttpClient
     *
     * @return
     */
    public static DefaultHttpClient createHttpClient() {

        // Each call returns a new client with HTTP/1.1, a charset and a user agent from the table,
        // TCP no-delay, and 30 s connect and read timeouts, so callers never share connections.
        BasicHttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1); // http 版本
        HttpProtocolParams.setContentCharset(params, STRINGS[14]); // 字符编码
        HttpProtocolParams.setUserAgent(params, STRINGS[39]);

        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpConnectionParams.setConnectionTimeout(params, 30000); // 设置连接超时和 Socket 超时
        HttpConnectionParams.setSoTimeout(params, 30000);

        return new DefaultHttpClient(params);
    }

    public static boolean isErrorResult(String result) {

        // Null or empty input counts as an error, as do four marker values from the table, three
        // of which httpGetString returns on failure.
        if (TextUtils.isEmpty(result) || result.equals(STRINGS[3])
                || result.equals(STRINGS[4])
                || result.equals(STRINGS[8]) || result.equals(STRINGS[16])) {
            return true;
        }

        return false;
    }

    public static int postJsonGzip(Context context, JSONObject obj, boolean compress) {
        DefaultHttpClient httpclient = null;

        // The server URL comes from the cache under key 2, and anything that is neither http nor
        // https returns -1 before any network work.
        String url = JsonFileCache.getServerUrl(2);
        if (!URLUtil.isHttpsUrl(url) && !URLUtil.isHttpUrl(url)) {
            Logger.error();
            return -1;
        }

        HttpPost request = new HttpPost(url);
        BasicHttpParams httpParams = new BasicHttpParams();

        // Only timeouts are set on this client, unlike in createHttpClient, so the protocol
        // version, charset and user agent stay at the library defaults.
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000); // 连接超时和 Socket 超时
        HttpConnectionParams.setSoTimeout(httpParams, 30000);
        httpclient = new DefaultHttpClient(httpParams);

        // 非 Wi-Fi 网络下按接入点名称设置代理
        if (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(
                STRINGS[33], context.getPackageName())) {
            // When the permission named by STRINGS[33] is granted and the active network is not
            // Wi-Fi, an extra-info value matching one of three table entries routes requests
            // through a proxy host on port 80, set through the parameter STRINGS[31].
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(STRINGS[30]);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                if (ni.getType() != ConnectivityManager.TYPE_WIFI) {
                    String apn = ni.getExtraInfo();
                    if (apn != null
                            && (apn.equals(STRINGS[22]) || apn.equals(STRINGS[26]) || apn.equals(STRINGS[28]))) {
                        httpclient.getParams().setParameter(STRINGS[31],
                                new HttpHost(STRINGS[38], 80));
                    }
                }
            }
        }

        String body = "";
        if (obj != null) {
            body = obj.toString();
        }

        // A null obj or an empty serialization stops here with -2.
        if (StringUtil.isEmpty(body)) {
            Logger.debug();
            return -2;
        }

        String signedPayload = null;
        boolean authorized = false;
        // The fixed headers are added first; the authorization header follows only if both signing
        // and encoding give non-empty strings, and otherwise -3 is returned.
        request.addHeader(STRINGS[25], STRINGS[21]);
        request.addHeader(STRINGS[37], STRINGS[34]);
        request.addHeader(STRINGS[27], STRINGS[34]);
        request.addHeader(STRINGS[23], DeviceUtils.getAppKey(context));

        if (body == null) {
            signedPayload = JsonFileCache.buildToken(context);
        } else {
            signedPayload = JsonFileCache.buildSignedPayload(context, body, 2);
        }

        if (StringUtil.isEmpty(signedPayload)) {
            Logger.debug();
        } else {
            String encodeToken = JsonFileCache.encode(signedPayload);
            if (StringUtil.isEmpty(encodeToken)) {
                Logger.debug();
            } else {
                request.addHeader(STRINGS[35], STRINGS[24] + encodeToken);
                authorized = true;
            }
        }

        if (!authorized) {
            Logger.debug();
            return -3;
        }

        // 将 Json 内容压缩后写入包体
        byte[] bytes;
        // The body is gzip-compressed in memory, and gos.close() must run before toByteArray so
        // the gzip trailer is flushed, or the payload would be cut short. A failure in encoding or
        // writing returns -4.
        try {
            bytes = body.getBytes(STRINGS[14]);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(os);
            gos.write(bytes);
            gos.close();
            byte[] compressed = os.toByteArray();
            os.close();
            ByteArrayEntity entity = new ByteArrayEntity(compressed);

            entity.setContentEncoding(STRINGS[34]);
            request.setEntity(entity);

        } catch (UnsupportedEncodingException e) {
            return -4;
        } catch (IOException e) {
            return -4;
        }

        try {
            // 200, 401, 404 and 429 are returned as they are, any 5xx becomes 500 (e.g. 503 / 100
            // = 5), other statuses give -5, and protocol or I/O failures fall through to -1.
            HttpResponse response = httpclient.execute(request);

            int status = response.getStatusLine().getStatusCode();

            Logger.debug();
            switch (status) {
                case 200:
                    return 200;

                case 404:
                    return 404;
                case 429:
                    return 429;
                case 401:
                    Logger.warn();
                    return 401;
            }

            if (status / 100 == 5) {
                return 500;
            }
            return -5;
        } catch (ClientProtocolException e) {
            Logger.error();
        } catch (IOException e) {
            Logger.error();
        }
        return -1;
    }
}
