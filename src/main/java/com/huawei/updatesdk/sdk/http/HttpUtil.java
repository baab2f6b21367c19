/*
 * Sends HTTP POST requests and returns the response code and body text in an HttpResult. postData
 * gzip-compresses a string body with gzipCompress and sends it over a connection from
 * openConnection, which applies the app context's proxy. postMultipart builds a
 * multipart/form-data body from a query string of form fields and a map of field names to file
 * paths, then streams it in chunks. Both methods store the live connection in currentConnection
 * and read the response through a pooled buffer into a ByteAccumulator. HttpResult.getBody passes
 * the stored text through StringCodec.decode.
 */
package com.huawei.updatesdk.sdk.http;

import android.text.TextUtils;

import com.huawei.updatesdk.sdk.foundation.util.ByteAccumulator;
import com.huawei.updatesdk.sdk.foundation.util.IoUtils;
import com.huawei.updatesdk.sdk.foundation.util.UrlEncoder;
import com.huawei.updatesdk.sdk.foundation.log.core.impl.Logger;
import com.huawei.updatesdk.sdk.foundation.util.network.ProxyUtil;
import com.huawei.updatesdk.sdk.service.context.AppContext;
import com.huawei.updatesdk.support.codec.StringCodec;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class HttpUtil {
    /**
     * Holds the connection most recently opened by postData or postMultipart; each call overwrites
     * it, and it is not cleared when that call disconnects.
     */
    private HttpURLConnection currentConnection = null; 
    
	/**
	 * Filled in directly by the outer class; if a request fails before assignment, responseCode
	 * stays 0 and body stays null.
	 */
	public static class HttpResult {
		private String body;
		private int responseCode;

		public String getBody() {
			return StringCodec.decode(this.body);
		}
	}

	/**
	 * Closes each non-null argument in turn; a close failure is logged and not rethrown, so the
	 * later resources still get closed and the connection still gets disconnected.
	 */
	private static void closeResources(InputStream fileIn, DataOutputStream os, BufferedInputStream bufferedInputStream, HttpURLConnection con) {
		if (fileIn != null) {
			try {
				fileIn.close();
			} catch (IOException e) {
				Logger.error("HTTPUtil", "doPostFile, fileIn.close() error", e);
			}
		}
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				Logger.error("HTTPUtil", "doPostFile, reqOut.close() error", e);
			}
		}
		if (bufferedInputStream != null) {
			try {
				bufferedInputStream.close();
			} catch (IOException e) {
				Logger.error("HTTPUtil", "doPostFile, resIn.close() error", e);
			}
		}
		if (con != null) {
			con.disconnect();
		}
	}

	/**
	 * Splits on '&' and then '=' without URL-decoding; for example "a=1&b&c=x=y" gives a→1, b→"",
	 * c→x, and any text after a second '=' is dropped. A repeated key takes the later value but
	 * keeps its first position; empty or null input gives an empty map.
	 */
	public static Map<String, String> parseQueryString(String query) {
		Map<String, String> paramsMap = new LinkedHashMap<>();
		if (TextUtils.isEmpty(query)) {
			return paramsMap;
		}
		String[] keyValues = query.split("&");
		for (String keyValue : keyValues) {
			if (keyValue != null) {
				String[] ss = keyValue.split("=");
				if (ss.length > 1) {
					paramsMap.put(ss[0], ss[1]);
				} else if (ss.length > 0) {
					paramsMap.put(ss[0], "");
				}
			}
		}
		return paramsMap;
	}

	/**
	 * An IOException is logged rather than thrown, so the caller then gets whatever bytes reached
	 * the buffer, which may be an incomplete gzip stream.
	 */
	private byte[] gzipCompress(byte[] bys) {
		DataOutputStream dos = null;
        ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			// The gzip stream's internal buffer is sized to the input length, at least one byte for
			// an empty body. Compression is only complete once the stream is closed, which writes
			// the gzip trailer.
			dos = new DataOutputStream(new GZIPOutputStream(baos, Math.max(bys.length, 1)));
			dos.write(bys, 0, bys.length);
			dos.flush();
		} catch (IOException e) {
			Logger.error("HTTPUtil", "gzip error!", e);
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					Logger.error("HTTPUtil", "gzip error!", e);
				}
			}
		}
		return baos.toByteArray();
	}

	/**
	 * Unlike postMultipart, this method propagates IOExceptions to the caller instead of returning
	 * a partial result.
	 */
	public HttpResult postData(String urlStr, String data, String charset, String userAgent) throws IOException {
		DataOutputStream dos = null;
		BufferedInputStream bufferedInputStream = null;
        HttpURLConnection connection = null;
        HttpResult result = new HttpResult();
		try {
		    connection = openConnection(urlStr);
		    currentConnection = connection;
			connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Repeats the timeouts openConnection already set: 5 s to connect and 10 s per read.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			// These headers tell the server that the body is gzip data; the response is read back
			// uncompressed.
			connection.setRequestProperty("Content-Type", "application/x-gzip");
			connection.setRequestProperty("Content-Encoding", "gzip");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("User-Agent", userAgent);

			dos = new DataOutputStream(connection.getOutputStream());

			// An unknown charset throws UnsupportedEncodingException, an IOException, which
			// propagates before anything is sent.
			dos.write(gzipCompress(data.getBytes(charset)));
			dos.flush();

			result.responseCode = connection.getResponseCode();
			// For error statuses HttpURLConnection.getInputStream throws, so the exception reaches
			// the caller and the response code recorded above is lost with the result.
			bufferedInputStream = new BufferedInputStream(connection.getInputStream());

			ByteAccumulator accumulator = new ByteAccumulator();
			byte[] b = BufferPool.getInstance().obtain();
			int i;
			while ((i = bufferedInputStream.read(b)) != -1) {
				accumulator.append(b, i);
			}
			BufferPool.getInstance().release(b);
			result.body = accumulator.asString();
		} finally {
			// The connection is disconnected before its streams are closed; streams that were
			// never opened are left null.
			if (connection != null) {
                connection.disconnect();
            }
            IoUtils.closeQuietly(dos);
            IoUtils.closeQuietly(bufferedInputStream);
		}
		return result;
	}

	/**
	 * Network and encoding errors are caught and logged, so the caller always gets a result whose
	 * fields are set only as far as the request got.
	 */
	public HttpResult postMultipart(String urlStr, String params, Map<String, String> files,
			String userAgent) {
		// A fresh random boundary per call keeps part delimiters from matching body content.
		String BOUNDARY = UUID.randomUUID().toString();
		String CONTENT_TYPE = "Content-Type";
		String charset = "UTF-8";
		String MULTIPART_FORM_DATA = "multipart/form-data";
		String NEW_LINE = "\r\n";
		String TWO_HYPHENS = "--";
		HttpURLConnection conn = null;
		DataOutputStream outStream = null;
		InputStream inStream = null;
		InputStream fileIn = null;
		BufferedInputStream resIn = null;
		HttpResult result = new HttpResult();
		try {
			URL url = new URL(urlStr);
			// This connects directly, without the proxy lookup in openConnection.
			conn = (HttpURLConnection) url.openConnection();
            currentConnection = conn;
			conn.setConnectTimeout(9000);
			conn.setReadTimeout(10000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("User-Agent", userAgent);
			conn.setRequestProperty(CONTENT_TYPE, MULTIPART_FORM_DATA + ";" + "boundary=" + BOUNDARY);

			// Chunked streaming in 512 KiB chunks lets the body be sent without its total length
			// known up front and without buffering all of it.
			conn.setChunkedStreamingMode(524288);

			// Each field becomes one text part; for params "a=1" the part is
			// "--B\r\nContent-Disposition: form-data; name=\"a\"\r\n" plus the two type headers, a
			// blank line, "1\r\n". Values are URL-encoded even though the part is declared 8bit.
			Map<String, String> pMap = parseQueryString(params);
			StringBuilder paramsBuilder = new StringBuilder();
			for (Map.Entry<String, String> entry : pMap.entrySet()) {
				String key = entry.getKey();
				String value = UrlEncoder.encode(entry.getValue());
				paramsBuilder.append(TWO_HYPHENS);
				paramsBuilder.append(BOUNDARY);
				paramsBuilder.append(NEW_LINE);
				paramsBuilder.append("Content-Disposition: form-data; name=\"" + key + "\"" + NEW_LINE);
				paramsBuilder.append("Content-Type: text/plain; charset=" + charset + NEW_LINE);
				paramsBuilder.append("Content-Transfer-Encoding: 8bit" + NEW_LINE);
				paramsBuilder.append(NEW_LINE);
				paramsBuilder.append(value);
				paramsBuilder.append(NEW_LINE);
			}
			outStream = new DataOutputStream(conn.getOutputStream());
			outStream.write(paramsBuilder.toString().getBytes(charset));

			// one pooled buffer serves both the file upload and the response read
			byte[] bufferOut = BufferPool.getInstance().obtain();

			for (Map.Entry<String, String> entry : files.entrySet()) {
				String fileKey = entry.getKey();
				String value = entry.getValue();
				File file = new File(value);
				StringBuilder partSB = new StringBuilder();
				partSB.append(TWO_HYPHENS);
				partSB.append(BOUNDARY);
				partSB.append(NEW_LINE);
				// The filename sent is only the last segment of the path given as the map value.
				partSB.append("Content-Disposition: form-data; name=\"" + fileKey + "\"; filename=\"" + file.getName() + "\"" + NEW_LINE);
				partSB.append("Content-Type: " + MULTIPART_FORM_DATA + "; " + "charset=" + charset + NEW_LINE + NEW_LINE);
				outStream.write(partSB.toString().getBytes(charset));
				// fileIn is reassigned for each file; if a copy fails midway, the finally block
				// closes the current one.
				fileIn = new FileInputStream(file);
				int bytes;
				while ((bytes = fileIn.read(bufferOut)) != -1) {
					outStream.write(bufferOut, 0, bytes);
				}
				IoUtils.closeQuietly(fileIn);

				outStream.write(NEW_LINE.getBytes(charset));
			}

			// The closing delimiter has a trailing "--" that ends the multipart body.
			String lastBoundary = TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + NEW_LINE;
			outStream.write(lastBoundary.getBytes(charset));
			outStream.flush();

			result.responseCode = conn.getResponseCode();

			String contentEncoding = conn.getContentEncoding();
			inStream = conn.getInputStream();

			// both "gzip" and "z" encodings are read through a gzip stream
			if ("gzip".equals(contentEncoding) || "z".equals(contentEncoding)) {
				resIn = new BufferedInputStream(new GZIPInputStream(inStream));
			} else {
                resIn = new BufferedInputStream(inStream);
            }

			ByteAccumulator accumulator = new ByteAccumulator();
			int i;
			while ((i = resIn.read(bufferOut)) != -1) {
				accumulator.append(bufferOut, i);
				// responses larger than 1 MiB are discarded
				if (accumulator.size() > 1048576) {
					result.body = "";
					BufferPool.getInstance().release(bufferOut);
					return result;
				}
			}
			result.body = accumulator.asString();
			BufferPool.getInstance().release(bufferOut);
		} catch (UnsupportedEncodingException e) {
			Logger.warn("HTTPUtil", "UnsupportedEncodingException endData error");

			return result;
		} catch (IOException e) {
			Logger.warn("HTTPUtil", "IOException doPostFile error");

		} finally {
			// inStream is closed separately because resIn is never created if wrapping the raw
			// stream fails.
			closeResources(fileIn, outStream, resIn, conn);
			if (inStream != null)
				try {
					inStream.close();
				} catch (IOException e) {
					Logger.error("HTTPUtil", "doPostFile, inStream.close() error", e);
				}
		}
		return result;
	}
    
    /**
     * When ProxyUtil gives no proxy, the connection is direct; callers still set the request
     * method and headers themselves.
     */
    public HttpURLConnection openConnection(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        Proxy proxy = ProxyUtil.getProxy(AppContext.getInstance().getContext());
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        return connection;
    }

}
