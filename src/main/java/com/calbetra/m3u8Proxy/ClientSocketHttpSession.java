/*
 * Serves one HTTP request from a client socket for a local media proxy. It reads the request head
 * into a buffer, parses the request line, query parameters and headers, and reads a body for PUT
 * or POST. It then routes the request by markers in the URI to a playlist, segment, MP4 or
 * not-found handler, and writes the response back over the socket. execute fills the per-request
 * fields (uri, method, params, headers, readLength, headerEndOffset), and serve and parseBody read
 * them afterwards, so those two only work after header parsing in the same call. Playlists are
 * rebuilt so that each segment URL points back at this proxy with query markers that later route
 * segment requests to serveTs.
 */
package com.calbetra.m3u8Proxy;

import android.text.TextUtils;

import com.probe.sdk.trace.core.hooks.RequestProbe;
import com.calbetra.m3u8Proxy.ClientSocketHttpResponse.ResponseException;
import com.calbetra.m3u8Proxy.ClientSocketHttpResponse.Status;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.m3u8Proxy.playlist.MasterPlaylist;
import com.calbetra.m3u8Proxy.upstream.Format;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

public class ClientSocketHttpSession
{
	/**
	 * Shared by every session and set lazily by getHomeDir from LocalServerHelp.proxyAddress;
	 * handlers receive it as a parameter.
	 */
	private static File homeDir;

	/**
	 * Used only by parseUriFallback, which recognises GET requests alone. The capture drops the
	 * leading slash, so "GET /a?x=1 HTTP/1.1" yields "a?x=1", while the normal parse path keeps
	 * the slash.
	 */
	private static final Pattern GET_REQUEST_PATTERN = Pattern.compile("GET /(.*) HTTP");

	/**
	 * Request target for the current request; on the normal parse path anything from "?ips="
	 * onward is cut off before routing.
	 */
	private String uri;

	private HttpMethod method = HttpMethod.GET;

	/**
	 * Built from the parsed request headers once parsing has finished, then used to add Set-Cookie
	 * headers to the response that serve returns.
	 */
	private CookieJar responseHeaderFilter;
	/**
	 * Query-string and form parameters. execute creates a fresh map on the normal parse path, and
	 * parseBody and decodeMultipart add body values to it.
	 */
	private Map<String, String> params;
	private Map<String, String> headers;
	/**
	 * One manager per session; execute clears it in its finally block, so the temp files made by
	 * parseBody and saveTmpFile are tied to a single request.
	 */
	private final TempFileManagerFactory.TempFileManager tempFileManager;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Count of head bytes buffered by execute. parseBody reuses it as the size of its last read,
	 * where -1 marks end of stream.
	 */
	private int readLength;
	private String remoteAddress;
	private String protocolVersion;
	/**
	 * Index just past the blank line that ends the headers in the execute buffer, or 0 when no
	 * terminator was found.
	 */
	private int headerEndOffset;

	/**
	 * Playlist route marker: true when the URI contains "&m3u8_proxy_key=" or "m3u8?". serve tests
	 * this first, so it wins over the segment and MP4 markers.
	 */
	private static boolean isM3u8Uri(String uriStr)
	{
		if (TextUtils.isEmpty(uriStr))
		{
			return false;
		}
		if (uriStr.indexOf("&m3u8_proxy_key=") != -1)
		{
			return true;
		}
		else if (uriStr.contains("m3u8?"))
		{
			return true;
		}
		return false;
	}

	/**
	 * MP4 route marker: true only when the URI contains "&mp4_proxy_key="; empty or null input
	 * gives false.
	 */
	private static boolean isMp4Uri(String uriStr)
	{
		if (TextUtils.isEmpty(uriStr))
		{
			return false;
		}
		if (uriStr.indexOf("&mp4_proxy_key=") != -1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Segment route marker: "&tpk=" is written into every segment URL by buildMediaPlaylist, so
	 * the player's follow-up segment requests match here.
	 */
	private static boolean isTsUri(String uriStr)
	{
		if (TextUtils.isEmpty(uriStr))
		{
			return false;
		}
		if (uriStr.indexOf("&tpk=") != -1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * The session keeps the given streams and closes them itself on failure paths, so the caller
	 * should not assume they stay open after execute.
	 */
	public ClientSocketHttpSession(InputStream inputStream, OutputStream outputStream)
	{
		this.tempFileManager = TempFileManagerFactory.newManager(LocalServerHelp.proxyAddress);
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		headers = new ConcurrentHashMap<String, String>();
	}

	/**
	 * Last-resort parse used when the buffered read failed or header decoding threw. It reads
	 * UTF-8 lines from the current stream up to the first empty line or end of stream, collects
	 * "name: value" headers, and returns the GET target, or "" when no GET line is present.
	 * Exceptions are logged and rethrown, so execute can close the streams.
	 */
	private String parseUriFallback() throws Exception
	{
		try
		{
			OttLog.debug("ClientSocketHttpSession", "executeParseBackup enter : " );
			BufferedReader inputBuffer = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			StringBuilder outputString = new StringBuilder();
			String line;
			while (true)
			{
				line = inputBuffer.readLine();
				// TextUtils.isEmpty covers both cases: null at end of stream and the blank line
				// that ends the header block.
				if (TextUtils.isEmpty(line)) break;
				outputString.append(line).append('\n');
				int p = line.indexOf(':');
				if (p >= 0)
					headers.put(line.substring(0, p).trim(), line.substring(p + 1).trim());
			}
			OttLog.debug("ClientSocketHttpSession", "executeParseBackup stringRequest : " + outputString.toString() + "\nheader :::" + headers );
			// The pattern is applied to all collected lines joined with '\n', so the first "GET
			// /... HTTP" anywhere in the head is taken.
			Matcher matcher = GET_REQUEST_PATTERN.matcher(outputString.toString());
			if (matcher.find())
				return matcher.group(1);
			else
				return "";
		}
		catch (Exception e)
		{
			OttLog.errorWithThrowable("ClientSocketHttpSession", "executeParseBackup exception", e);
			throw e;
		}
	}

	/**
	 * Entry point for one request. It reads the head, parses it (falling back to parseUriFallback
	 * on failure), computes keep-alive, calls serve, decorates the response and sends it.
	 * IOException, ResponseException and any other Throwable become plain-text error responses
	 * followed by closing the output stream. SocketException is rethrown so the caller learns that
	 * the connection is unusable. The response and temp files are released on every exit.
	 */
	public void execute(Socket socket) throws IOException, SSLException
	{
		ClientSocketHttpResponse r = null;
		try
		{
			// The head must fit in 8192 bytes. Once the buffer is full, the next read asks for 0
			// bytes and returns 0, which ends the loop below with headerEndOffset still 0.
			byte[] buf = new byte[8192];
			headerEndOffset = 0;
			readLength = 0;
			Map<String, String> pre = new ConcurrentHashMap<String, String>();
			OttLog.debug("ClientSocketHttpSession", "execute start ");
			if (headers == null)
			{
				headers = new ConcurrentHashMap<String, String>();
			}
			else
			{
				headers.clear();
			}
			// Stays -1 when either catch below ran, so a failed read falls into the fallback
			// parser just like end of stream does.
			int read = -1;
			try
			{
				read = this.inputStream.read(buf, 0, 8192);
			}
			catch(SSLException e)
			{
				OttLog.errorWithThrowable("ClientSocketHttpSession", "execute inputStream.read SSLException", e);
				Map<String, String> extra = new HashMap<String, String>();
				extra.put("99005","ProxyConst.PROXY_EXTRA_RUNNING_INNER_INPUTSTREAM_SSEIOE "+e.getMessage());
				LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR, "99005", extra);
			}
			catch(IOException e)
			{
				OttLog.errorWithThrowable("ClientSocketHttpSession", "execute inputStream.read IOException", e);
				Map<String, String> extra = new HashMap<String, String>();
				extra.put("99006","ProxyConst.PROXY_EXTRA_RUNNING_INNER_INPUTSTREAM_IOE "+e.getMessage());
				LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR, "99006", extra);
			}
			// End of stream or a failed first read. The fallback parser gets one chance, and if it
			// throws, both streams are closed and a SocketException is thrown, which the outer
			// catch passes to the caller.
			if (read == -1)
			{
				try
				{
					uri = parseUriFallback();
				}
				catch (Exception e)
				{
					com.calbetra.m3u8Proxy.PUtils.CommonUtils.closeQuietly(inputStream);
					com.calbetra.m3u8Proxy.PUtils.CommonUtils.closeQuietly(outputStream);
					OttLog.error("ClientSocketHttpSession", "execute read == -1");
					Map<String, String> extra = new HashMap<String, String>();
					extra.put("99007","ProxyConst.PROXY_EXTRA_RUNNING_INNER_INPUTSTREAM_READ_NO read==-1");
					LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR, "99007", extra);
					throw new SocketException("YoukuHTTPD Shutdown");
				}
			}
			else
			{
				try
				{
					// Accumulates reads into buf until findHeaderEnd sees CRLFCRLF. For example, a
					// first read of 100 bytes without a terminator and a second read of 60 bytes
					// whose terminator sits at 150..153 give readLength 160 and headerEndOffset
					// 154.
					while (read > 0)
					{
						this.readLength += read;
						headerEndOffset = findHeaderEnd(buf, this.readLength);
						if (headerEndOffset > 0)
						{
							break;
						}
						read = this.inputStream.read(buf, this.readLength, 8192 - this.readLength);
					}
					OttLog.debug("ClientSocketHttpSession", "execute inputStream.splitbyte "+headerEndOffset+" rlen : "+ this.readLength );
					// Bytes after the head are the start of the body, so they are pushed back in
					// front of the socket stream and parseBody reads them first. With no
					// terminator found, headerEndOffset is 0 and the whole buffered block is
					// pushed back.
					if (headerEndOffset < this.readLength)
					{
						ByteArrayInputStream bais = new ByteArrayInputStream(buf, headerEndOffset, this.readLength - headerEndOffset);
						this.inputStream = new SequenceInputStream(bais, this.inputStream);
					}
					OttLog.debug("ClientSocketHttpSession", "execute inputStream.skip" );
					this.params = new ConcurrentHashMap<String, String>();

					// Header decoding reads the in-memory copy of the head in the platform default
					// charset, not the live stream.
					BufferedReader hin = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buf, 0, this.readLength)));
					OttLog.debug("ClientSocketHttpSession", "execute BufferedReader" );
					decodeHeader(hin, pre, this.params, headers);
					OttLog.debug("ClientSocketHttpSession", "execute receive header : "+headers );
					// When a remote address is set, it is exposed to handlers under two header
					// names.
					if (!TextUtils.isEmpty(remoteAddress))
					{
						headers.put("remote-addr", remoteAddress);
						headers.put("http-client-ip", remoteAddress);
					}

					// An unknown method is reported and then treated as GET, so routing still
					// happens.
					method = HttpMethod.lookup(pre.get("method"));
					if (method == null)
					{
						OttLog.error("ClientSocketHttpSession", "method = null : " );
						Map<String, String> extra = new HashMap<String, String>();
						extra.put("99002","ProxyConst.PROXY_EXTRA_RUNNING_INNER_ERROR_HTTPSESSION_NULL ");
						LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR, "99002", extra);
						method = HttpMethod.GET;
					}
					// If decodeHeader found no request line, pre holds no "uri". The exception
					// from the next line then lands in the generic catch below, and the fallback
					// parser is tried.
					uri = (pre.get("uri"));
					// p > 0 keeps a target that starts with "?ips=" intact. For example,
					// "/path?ips=abc" becomes "/path".
					int p = uri.indexOf("?ips=");
					if (p > 0)
					{
						uri = uri.substring(0, p);
					}
				}
				catch (ResponseException re)
				{
					// Rethrown untouched so the outer handler answers with the status the parser
					// chose, such as 400 for a missing URI.
					throw re;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Any other parse failure retries with parseUriFallback on the current stream,
					// which may already be the SequenceInputStream holding the leftover bytes.
					try
					{
						uri = parseUriFallback();
					}
					catch (Exception e2)
					{
						com.calbetra.m3u8Proxy.PUtils.CommonUtils.closeQuietly(inputStream);
						inputStream = null;
						com.calbetra.m3u8Proxy.PUtils.CommonUtils.closeQuietly(outputStream);
						outputStream = null;
						OttLog.error("ClientSocketHttpSession", "execute read == -1");
						Map<String, String> extra = new HashMap<String, String>();
						extra.put("99007","ProxyConst.PROXY_EXTRA_RUNNING_INNER_INPUTSTREAM_READ_NO ");
						LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR, "99007", extra);
						throw new SocketException("YoukuHTTPD Shutdown");
					}
				}
			}
			// Created only after headers are final, because the cookie state comes from the
			// request headers.
			this.responseHeaderFilter = new CookieJar(headers);

			// Ok, now do the serve()
			String connection = headers.get("Connection");
			// Keep-alive needs protocolVersion to equal "HTTP/1.1" exactly and no case-insensitive
			// "close" inside the Connection header; a missing Connection header counts as allowed.
			boolean keepAlive = "HTTP/1.1".equals(this.protocolVersion)
					&& (connection == null || !connection.matches("(?i).*close.*"));

			// serve returns an error response rather than throwing for body and routing failures,
			// so null here is reported and converted into a 500 through the ResponseException
			// catch below.
			r = serve();
			if (r == null)
			{
				OttLog.error("ClientSocketHttpSession", "r = null : ");
				Map<String, String> extra = new HashMap<String, String>();
				extra.put("99001","ProxyConst.PROXY_EXTRA_RUNNING_INNER_ERROR_HTTPSESSION_METHOND BAD REQUEST: Syntax error. HTTP verb "+pre.get("method")+" unhandled.");
				LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR, "99001", extra);
				throw new ResponseException(Status.INTERNAL_ERROR, "SERVER INTERNAL ERROR: Serve() returned a null response.");
			}
			String acceptEncoding = this.headers.get("Accept-Encoding");
			this.responseHeaderFilter.addSetCookieHeaders(r);

			r.setRequestMethod(this.method);
			// Gzip is used only when the response permits it and Accept-Encoding contains the
			// substring "gzip".
			r.setGzipEncoding(r.useGzipWhenAccepted() && (acceptEncoding != null && (acceptEncoding.contains("gzip"))));
			r.setKeepAlive(keepAlive);
			// The socket is passed along with the stream, so the response can use it while
			// sending.
			r.sendOverSocket(this.outputStream, socket);
		}
		catch (SocketException e)
		{
			// This catch must come before the IOException catch, which would otherwise absorb
			// SocketException. No error body is written here.
			OttLog.errorWithThrowable("ClientSocketHttpSession", "SocketException", e);
			throw e;
		}
		catch (IOException ioe)
		{
			// Other I/O failures are answered with a plain-text 500 that carries the exception
			// message, and the output stream is then closed.
			OttLog.errorWithThrowable("ClientSocketHttpSession", "IOException ioe", ioe);
			ClientSocketHttpResponse tmpResponse = ClientSocketHttpResponse.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain",
					("SERVER INTERNAL ERROR: IOException: " + ioe.getMessage()));
			tmpResponse.send(outputStream);
			com.calbetra.m3u8Proxy.PUtils.CommonUtils.closeQuietly(this.outputStream);
		}
		catch (ResponseException re)
		{
			// Parser-chosen status and message are sent as plain text; the output stream is closed
			// afterwards.
			OttLog.errorWithThrowable("ClientSocketHttpSession", "ResponseException", re);
			ClientSocketHttpResponse tmpResponse = ClientSocketHttpResponse.newFixedLengthResponse(re.getStatus(), "text/plain", re.getMessage());
			tmpResponse.send(this.outputStream);
			com.calbetra.m3u8Proxy.PUtils.CommonUtils.closeQuietly(this.outputStream);
		}
		catch (Throwable t)
		{
			// Any remaining failure, including runtime exceptions from handlers, becomes a
			// plain-text 500.
			OttLog.errorWithThrowable("ClientSocketHttpSession", "t", t);
			ClientSocketHttpResponse tmpResponse = ClientSocketHttpResponse.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain",
					("SERVER INTERNAL ERROR: IOException: " + t.getMessage()));
			tmpResponse.send(outputStream);
			com.calbetra.m3u8Proxy.PUtils.CommonUtils.closeQuietly(this.outputStream);
		}
		finally
		{
			// Runs on every path, including the rethrown SocketException, so the response is
			// closed and this request's temp files are cleared.
			com.calbetra.m3u8Proxy.PUtils.CommonUtils.closeQuietly(r);
			this.tempFileManager.clear();
		}
	}

	/**
	 * Parses a PUT or POST body first and turns body errors into responses. With verbose logging
	 * enabled it dumps headers, parameters and uploads, swallowing any logging failure. It then
	 * dispatches on the URI markers in a fixed order.
	 */
	private ClientSocketHttpResponse serve()
	{
		final Map<String, String> files = new ConcurrentHashMap<String, String>();
		// Only PUT and POST bodies are read; for other methods any body bytes are left unread on
		// the stream.
		if (HttpMethod.PUT.equals(this.method) || HttpMethod.POST.equals(this.method))
		{
			try
			{
				parseBody(files);
			}
			catch (IOException ioe)
			{
				return ClientSocketHttpResponse.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", ("SERVER INTERNAL ERROR: IOException: " + ioe.getMessage()));
			}
			catch (ResponseException re)
			{
				return ClientSocketHttpResponse.newFixedLengthResponse(re.getStatus(), "text/plain", re.getMessage());
			}
		}
		OttLog.debug("ClientSocketHttpSession", "serve: " +uri );
		if (DebugFlags.verboseLog)
		{
			try
			{
				OttLog.debug("ClientSocketHttpSession", "serve method="+ this.method+", uri="+this.uri);
				for(String key : headers.keySet())
				{
					OttLog.debug("ClientSocketHttpSession", "serve  HDR: '"+key+"' = '"+headers.get(key)+"'");
				}
				for(String key : this.params.keySet())
				{
					OttLog.debug("ClientSocketHttpSession", "serve  PRM: '"+key+"' = '"+this.params.get(key)+"'");
				}
				for(String key : files.keySet())
				{
					OttLog.debug("ClientSocketHttpSession", "serve  UPLOADED: '"+key+"' = '"+files.get(key)+"'");
				}
			}
			catch(Throwable t) {}
		}
		// Order decides routing when a URI carries several markers: playlist, then segment, then
		// MP4. Anything else goes to serveFile2, which always answers 404.
		return isM3u8Uri(uri) ? ClientSocketHttpSession.serveM3u8(uri, this.headers, getHomeDir())
				: isTsUri(uri) ? ClientSocketHttpSession.serveTs(uri, this.headers, getHomeDir())
				: isMp4Uri(uri) ? ClientSocketHttpSession.serveMp4(uri, this.headers, getHomeDir())
				: ClientSocketHttpSession.serveFile2(uri, this.headers, getHomeDir());
	}

	/**
	 * Copies the body into a temp file, memory-maps it, and interprets it by method. For POST it
	 * decodes multipart form data or a URL-encoded line into params and files. For PUT the whole
	 * body is saved to a second temp file under the key "content". Both the file and the reader
	 * are closed in finally.
	 */
	private void parseBody(Map<String, String> files) throws IOException, ClientSocketHttpResponse.ResponseException
	{
		RandomAccessFile randomAccessFile = null;
		BufferedReader in = null;
		try
		{
			randomAccessFile = openTempFile();
			byte[] buf = new byte[512];
			if (randomAccessFile == null)
			{
				// openTempFile logs and swallows its own errors, so null surfaces here as a
				// NullPointerException. serve does not catch it, and it reaches execute's
				// Throwable handler, which answers 500.
				throw new NullPointerException();
			}
			long size;
			// Body size comes from Content-Length (unparseable values give 0), otherwise from the
			// bytes already buffered after the head, otherwise 0. With size 0 nothing is read.
			if (this.headers.containsKey("Content-Length"))
			{
				size = com.calbetra.m3u8Proxy.PUtils.CommonUtils.parseLong(this.headers.get("Content-Length"), 0);
			}
			else if (this.headerEndOffset < this.readLength)
			{
				size = this.readLength - this.headerEndOffset;
			}
			else
			{
				size = 0;
			}

			// Reads 512-byte chunks until the declared size is used up or the stream ends (-1).
			// The last chunk may push size below zero; for example, Content-Length 1000 finishes
			// after the chunk that brings the total to 1000 or more.
			while (this.readLength >= 0 && size > 0)
			{
				this.readLength = this.inputStream.read(buf, 0, 512);
				size -= this.readLength;
				if (this.readLength > 0)
				{
					randomAccessFile.write(buf, 0, this.readLength);
				}
			}
			// Mapping happens after all writes so the buffer covers the full body; decodeMultipart
			// and saveTmpFile read from this mapping.
			ByteBuffer fbuf = randomAccessFile.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, randomAccessFile.length());
			// The FileInputStream below shares this file descriptor and its position, so rewinding
			// makes the text reader start at byte 0.
			randomAccessFile.seek(0);
			FileInputStream fileInputStream = new FileInputStream(randomAccessFile.getFD());
			in = new BufferedReader(new InputStreamReader(fileInputStream));
			char[] cbuf = new char[512];
			String postLine = "";
			if (HttpMethod.POST.equals(this.method))
			{
				String contentType = "";
				String contentTypeHeader = this.headers.get("Content-Type");
				StringTokenizer st = null;
				if (contentTypeHeader != null)
				{
					// Splits on comma, semicolon and space, so the first token is the media type.
					// For example, "multipart/form-data; boundary=xyz" gives
					// "multipart/form-data", with "boundary=xyz" left in the tokenizer.
					st = new StringTokenizer(contentTypeHeader, ",; ");
					if (st.hasMoreTokens())
					{
						contentType = st.nextToken();
					}
				}
				if ("multipart/form-data".equalsIgnoreCase(contentType))
				{
					// st is non-null here, because contentType can only equal the multipart type
					// when a Content-Type header was present.
					if (!st.hasMoreTokens())
					{
						throw new ResponseException(
								Status.BAD_REQUEST,
								"BAD REQUEST: Content type is multipart/form-data but boundary missing. Usage: GET /example/file.html");
					}
					// The boundary is everything after "boundary=" up to the end of the header,
					// with one pair of surrounding quotes removed. For example, boundary="ab"
					// becomes ab.
					int boundaryIdx = contentTypeHeader.indexOf("boundary=");
					String boundary = contentTypeHeader.substring(boundaryIdx + "boundary=".length(),
							contentTypeHeader.length());
					if (boundary.startsWith("\"")&& boundary.endsWith("\""))
					{
						boundary = boundary.substring(1, boundary.length() - 1);
					}
					decodeMultipart(boundary, fbuf, in, this.params, files);
				}
			else
				{
					int postLineLength;
					postLineLength = in.read(cbuf);
					// The end test runs on text already gathered, so reading continues chunk by
					// chunk until the collected text ends with CRLF or the stream ends; the
					// trimmed text is then decoded like a query string.
					while ((postLineLength >= 0) && !postLine.endsWith("\r\n"))
					{
						postLine = postLine + String.valueOf(cbuf, 0, postLineLength);
						postLineLength = in.read(cbuf);
					}
					postLine = postLine.trim();
					decodeParams(postLine, this.params);
				}
			}
			else if (HttpMethod.PUT.equals(this.method))
			{
				// PUT stores the whole mapped body from offset 0 to its limit; an empty body gives
				// the empty path that saveTmpFile returns.
				files.put("content", saveTmpFile(fbuf, 0, fbuf.limit()));
			}
		}
		finally
		{
			com.calbetra.m3u8Proxy.PUtils.CommonUtils.closeQuietly(randomAccessFile);
			com.calbetra.m3u8Proxy.PUtils.CommonUtils.closeQuietly(in);
		}
	}


	/**
	 * Parses the buffered head. The first line is split on whitespace into method and target, and
	 * any query after '?' is decoded into params. Header lines are read only when the request line
	 * has a third token, and each is split at its first colon and trimmed. A missing request line
	 * is reported, and the method returns without filling pre. A missing method or target becomes
	 * a 400 ResponseException, and read errors become a 500.
	 */
	private static void decodeHeader(BufferedReader in, Map<String, String> pre, Map<String, String> params,
									 Map<String, String> headers) throws ResponseException
	{
		try
		{
			OttLog.debug("ClientSocketHttpSession", "decodeHeader" );
			// Read the request line
			String inLine = in.readLine();

			// Returning here leaves pre empty, which execute handles by falling back to
			// parseUriFallback.
			if (null == inLine)
			{
				Map<String, String> extra = new HashMap<String, String>();
				extra.put("99008","PROXY_EXTRA_RUNNING_INNER_HEADER_NULL");
				LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR, "99008", extra);
				return;
			}

			StringTokenizer st = new StringTokenizer(inLine);
			if (!st.hasMoreTokens())
			{
				Map<String, String> extra = new HashMap<String, String>();
				extra.put("99001","BAD REQUEST: Syntax error. Usage: GET /example/file.html");
				LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR, "99001", extra);
				throw new ResponseException(Status.BAD_REQUEST,
						"BAD REQUEST: Syntax error. Usage: GET /example/file.html");
			}

			// The method token is stored as given; execute maps it through HttpMethod.lookup.
			pre.put("method", st.nextToken());

			if (!st.hasMoreTokens())
			{
				Map<String, String> extra = new HashMap<String, String>();
				extra.put("99003","BAD REQUEST: Missing URI. Usage: GET /example/file.html");
				LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR, "99003", extra);
				throw new ResponseException(Status.BAD_REQUEST,
						"BAD REQUEST: Missing URI. Usage: GET /example/file.html");
			}

			String uri = st.nextToken();

			// Decode parameters from the URI
			int qmi = uri.indexOf('?');
			// Only the text after the first '?' is decoded; the stored target keeps the query
			// string.
			if (qmi >= 0)
			{
				decodeParams(uri.substring(qmi + 1), params);
			}
			// A request line with only two tokens has no version, and its header lines are not
			// read at all.
			if (st.hasMoreTokens())
			{
				String line = in.readLine();
				while (line != null && line.trim().length() > 0)
				{
					int p = line.indexOf(':');
					if (p >= 0)
						headers.put(line.substring(0, p).trim(), line.substring(p + 1).trim());
					line = in.readLine();
				}
			}
			// The full target, including the query, is what execute later reads as "uri".
			pre.put("uri", uri);
		}
		catch (IOException ioe)
		{
			Map<String, String> extra = new HashMap<String, String>();
			extra.put("99004","SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
			LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR, "99004", extra);
			OttLog.error("ClientSocketHttpSession", "decodeHeader IOException : "+ ioe.getMessage() );
			throw new ResponseException(Status.INTERNAL_ERROR, "SERVER INTERNAL ERROR: IOException: "
					+ ioe.getMessage(), ioe);
		}
	}

	/**
	 * Splits a multipart body using two views of the same data: the line reader for part headers
	 * and text values, and boundary byte offsets in the mapped buffer for file contents.
	 * boundarycount counts boundary lines seen plus one, so a file part lies between
	 * bpositions[boundarycount - 2] and bpositions[boundarycount - 1]. Text parts go to params,
	 * file parts go to files as temp paths, and read errors become a 500.
	 */
	private void decodeMultipart(String multipartBoundary, ByteBuffer fbuf, BufferedReader in,
								 Map<String, String> params, Map<String, String> files) throws ResponseException
	{
		try
		{
			// Byte offsets of every occurrence of the boundary in the body, used only to cut out
			// file contents.
			int[] bpositions = findBoundaryOffsets(fbuf, multipartBoundary.getBytes());
			int boundarycount = 1;
			String mpline = in.readLine();
			while (mpline != null)
			{
				// Every part must begin at a line containing the boundary; anything else is
				// rejected with 400.
				if (!mpline.contains(multipartBoundary))
				{
					throw new ResponseException(Status.BAD_REQUEST,
							"BAD REQUEST: Content type is multipart/form-data but next chunk does not start with boundary. Usage: GET /example/file.html");
				}
				boundarycount++;
				// Part header names are lowercased so the lookups below can use fixed lowercase
				// keys.
				Map<String, String> item_headers = new ConcurrentHashMap<String, String>();
				mpline = in.readLine();
				while (mpline != null && mpline.trim().length() > 0)
				{
					int p = mpline.indexOf(':');
					if (p != (-1))
					{
						item_headers.put(mpline.substring(0, p).trim().toLowerCase(), mpline.substring(p + 1)
								.trim());
					}
					mpline = in.readLine();
				}
				// Null means the body ended inside part headers, and no value is stored for that
				// part.
				if (mpline != null)
				{
					String contentDisposition = item_headers.get("content-disposition");
					if (contentDisposition == null)
					{
						throw new ResponseException(Status.BAD_REQUEST,
								"BAD REQUEST: Content type is multipart/form-data but no content-disposition info found. Usage: GET /example/file.html");
					}
					// Splits the disposition into key=value tokens on semicolons and spaces;
					// tokens without '=' such as "form-data" are skipped.
					StringTokenizer st = new StringTokenizer(contentDisposition, "; ");
					Map<String, String> disposition_info = new ConcurrentHashMap<String, String>();
					while (st.hasMoreTokens())
					{
						String token = st.nextToken();
						int p = token.indexOf('=');
						if (p != (-1))
						{
							disposition_info.put(token.substring(0, p).trim().toLowerCase(), token.substring(p + 1)
									.trim());
						}
					}
					String pname = disposition_info.get("name");
					// The name is assumed quoted, and its first and last characters are dropped.
					// For example, name="file" gives file.
					pname = pname.substring(1, pname.length() - 1);

					String value = "";
					// A part with a Content-Type header is treated as an uploaded file, and one
					// without it as a text field.
					if (item_headers.get("content-type") != null)
					{
						// When
						// it's
						// an
						// uploaded
						// file
						if (boundarycount > bpositions.length)
						{
							// More boundary lines than byte matches means the two views disagree,
							// so the request fails with 500.
							throw new ResponseException(Status.INTERNAL_ERROR, "Error processing request");
						}
						// File content starts after the blank line following the part headers and
						// stops 4 bytes before the next boundary, skipping the CRLF and the two
						// dashes. For example, offsets {2, 120} with content starting at 60 give
						// length 120 - 60 - 4 = 56.
						int offset = findBlankLineEnd(fbuf, bpositions[boundarycount - 2]);
						String path = saveTmpFile(fbuf, offset, bpositions[boundarycount - 1] - offset - 4);
						files.put(pname, path);
						// For file parts, params receives the quoted filename with its quotes
						// removed, while files holds the temp path.
						value = disposition_info.get("filename");
						value = value.substring(1, value.length() - 1);
						// Advances the reader to the next boundary line so the outer loop's
						// boundary check passes.
						do
						{
							mpline = in.readLine();
						} while (mpline != null && !mpline.contains(multipartBoundary));
					}
					else
					{
						// Read the
						// value up to
						// the next
						// boundary.
						while (mpline != null)
						{
							// Text values are gathered line by line and joined without line
							// breaks. On the line holding the next boundary, the text before it,
							// minus the two dashes, is appended.
							if (!mpline.contains(multipartBoundary))
							{
								mpline = in.readLine();
								if (mpline != null)
								{
									int p = mpline.indexOf(multipartBoundary);
									if (p != (-1))
									{
										value += mpline.substring(0, p - 2);
									}
									else
									{
										value += mpline;
									}
								}
							}
							else
							{
								break;
							}
						}
					}
					// Duplicate part names overwrite earlier values in the map.
					params.put(pname, value);
				}
			}
		}
		catch (IOException ioe)
		{
			throw new ResponseException(Status.INTERNAL_ERROR,
					"SERVER INTERNAL ERROR: IOException: " + ioe.getMessage(), ioe);
		}
	}

	/**
	 * Returns the index just past the first CRLFCRLF within the first rlen bytes, or 0 when none
	 * is found. For example, "GET / HTTP/1.1\r\n\r\n" has its '\r' at 14 and returns 18.
	 */
	private static int findHeaderEnd(final byte[] buf, int rlen)
	{
		int splitbyte = 0;
		while (splitbyte + 3 < rlen)
		{
			if (buf[splitbyte] == '\r' && buf[splitbyte + 1] == '\n' && buf[splitbyte + 2] == '\r'
					&& buf[splitbyte + 3] == '\n')
			{
				return splitbyte + 4;
			}
			splitbyte++;
		}
		return 0;
	}

	/**
	 * Returns the start offset of each complete occurrence of the boundary bytes in the mapped
	 * body, scanning from 0 to the limit. Matches do not overlap, because the match state resets
	 * after each hit.
	 */
	private static int[] findBoundaryOffsets(ByteBuffer fbuf, byte[] boundary)
	{
		int matchcount = 0;
		int matchbyte = -1;
		List<Integer> matchbytes = new ArrayList<Integer>();
		for (int i = 0; i < fbuf.limit(); i++)
		{
			if (fbuf.get(i) == boundary[matchcount])
			{
				if (matchcount == 0)
					matchbyte = i;
				matchcount++;
				if (matchcount == boundary.length)
				{
					matchbytes.add(matchbyte);
					matchcount = 0;
					matchbyte = -1;
				}
			}
			else
			{
				// On a mismatch the scan backs up by the matched length, and the loop increment
				// restarts one byte after the partial match began. For example, "aab" in "aaab"
				// fails at index 2, restarts at 1 and is found at 1.
				i -= matchcount;
				matchcount = 0;
				matchbyte = -1;
			}
		}
		int[] ret = new int[matchbytes.size()];
		for (int i = 0; i < ret.length; i++)
		{
			ret[i] = (matchbytes.get(i)).intValue();
		}
		return ret;
	}

	/**
	 * Retrieves the content of a sent file and saves it to a temporary file.
	 * The full path to the saved file is returned.
	 */
	private String saveTmpFile(ByteBuffer b, int offset, int len)
	{
		// Stays empty when len is not positive or when creating or writing the file fails, since
		// failures are only logged.
		String path = "";
		if (len > 0)
		{
			FileOutputStream fileOutputStream = null;
			try
			{
				TempFileManagerFactory.TempFile tempFile = this.tempFileManager.createTempFile();
				// duplicate shares the bytes but has its own position and limit, so the shared
				// mapped buffer stays untouched for later parts.
				ByteBuffer src = b.duplicate();
				fileOutputStream = new FileOutputStream(tempFile.getName());
				FileChannel dest = fileOutputStream.getChannel();
				// Narrows the view to offset..offset+len-1 before slicing. For example, offset 40
				// and len 100 write bytes 40 to 139.
				src.position(offset).limit(offset + len);
				dest.write(src.slice());
				path = tempFile.getName();
			}
			catch (Exception e)
			{ // Catch exception if any
				OttLog.errorWithThrowable("ClientSocketHttpSession", "saveTmpFile Error", e);
			}
			finally
			{
				com.calbetra.m3u8Proxy.PUtils.CommonUtils.closeQuietly(fileOutputStream);
			}
		}
		return path;
	}

	/**
	 * Creates a temp file through the session's manager and opens it read-write. It returns null
	 * when that fails, after logging the error.
	 */
	private RandomAccessFile openTempFile()
	{
		RandomAccessFile rf = null;
		try
		{
			TempFileManagerFactory.TempFile tempFile = this.tempFileManager.createTempFile();
			rf = new RandomAccessFile(tempFile.getName(), "rw");
		}
		catch (Exception e)
		{
			OttLog.errorWithThrowable("ClientSocketHttpSession", "getTmpBucket Error", e);
		}
		return rf;
	}

	/**
	 * Walks from offset to the first CRLFCRLF and returns the index of the byte after it. Each
	 * matched byte moves curr forward, so the break leaves curr on the final '\n' and +1 gives the
	 * content start. For example, CRLFCRLF at 50..53 breaks at 53 and returns 54.
	 */
	private static int findBlankLineEnd(ByteBuffer b, int offset)
	{
		int curr = offset;

		// each matched byte of "\r\n\r\n" advances the position
		while (curr < b.limit())
		{
			if (b.get(curr) == '\r')
			{
				curr++;
				if (b.get(curr) == '\n')
				{
					curr++;
					if (b.get(curr) == '\r')
					{
						curr++;
						if (b.get(curr) == '\n')
						{
							break;
						}
					}
				}
			}
			curr++;
		}

		return curr + 1;
	}

	/**
	 * Decodes parameters in percent-encoded URI-format ( e.g.
	 * "key=some%20value&other=1" ) and adds them to given Map. NOTE: this doesn't support multiple
	 * identical keys due to the simplicity of Map.
	 */
	private static void decodeParams(String params, Map<String, String> p)
	{
		// A null input stores only an empty raw query. Otherwise the raw string is kept under a
		// fixed query-string key and each '&' token is decoded. For example, "a=1&b&c=x%20y" gives
		// a to "1", b to "" and c to "x y". Later duplicates overwrite earlier ones, and a
		// decoding exception stops processing while keeping entries already added.
		if (params == null)
		{
			p.put("YoukuHTTPD.QUERY_STRING", "");
		}
		else
		{
			try
			{
				p.put("YoukuHTTPD.QUERY_STRING", params);
				StringTokenizer st = new StringTokenizer(params, "&");
				while (st.hasMoreTokens())
				{
					String e = st.nextToken();
					int sep = e.indexOf('=');
					if (sep >= 0)
					{
						// Keys are trimmed after decoding but values are not, so spaces in values
						// survive.
						p.put(decodeUrlComponent(e.substring(0, sep)).trim(), decodeUrlComponent(e.substring(sep + 1)));
					}
					else
					{
						p.put(decodeUrlComponent(e).trim(), "");
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decode percent encoded <code>String</code> values.
	 * 
	 * @param str
	 *            the percent encoded <code>String</code>
	 * @return expanded form of the input, for example "foo%20bar" becomes "foo bar"
	 */
	private static String decodeUrlComponent(String str)
	{
		// Decodes as UTF-8 through URLDecoder, which also turns '+' into a space. It returns null
		// only if the charset is reported unsupported, and malformed percent escapes throw to the
		// caller.
		String decoded = null;
		try
		{
			decoded = URLDecoder.decode(str, "UTF8");
		}
		catch (UnsupportedEncodingException ignored)
		{
		}
		return decoded;
	}

	/**
	 * Lazily builds the shared directory from the proxy address on first use; later calls return
	 * the same instance.
	 */
	private File getHomeDir()
	{
		if (ClientSocketHttpSession.homeDir == null)
		{
			ClientSocketHttpSession.homeDir = new File(LocalServerHelp.proxyAddress);
		}
		return ClientSocketHttpSession.homeDir;
	}

	/**
	 * Answers a playlist request for the key found in the URI. It waits, up to
	 * ProxyConfig.m3u8WaitTimeout, while the key's playlist is DOWNLOADING. It then serves a
	 * cached media playlist if the list is ended or still fresh, or else a cached master playlist.
	 * Failing both, it drops existing fetchers and downloads synchronously on this thread, then
	 * serves the new master or media playlist. Download failures map to error statuses. Every
	 * served playlist is rebuilt by the builders below and reported with timing extras.
	 */
	private static ClientSocketHttpResponse serveM3u8(String uri, Map<String, String> headers, final File homeDir)
	{
		RequestProbe.onM3u8Request();

		// A home directory that is not a directory is only reported; serving continues.
		if (homeDir != null)
		{
			if (!homeDir.isDirectory())
			{
				Map<String, String> extra = new HashMap<String, String>();
				extra.put("99102",
						"ProxyConst.PROXY_EXTRA_RUNNING_M3U8_ERROR_NOT_DIRECTORY " +
								Status.INTERNAL_ERROR.getDescription()
								+ "text/plain"
								+ "serveM3u8 INTERNAL ERRROR: serveFile(): given homeDir is not a directory.");
				LocalServerHelp.notifyBackupInfo(0, ErrorCode.PROXY_NOTIFY_INFO, "99102", extra);
			}
		}
		ClientSocketHttpResponse r;
		// An empty URI is reported through the playlist info channel and answered with 404.
		if (TextUtils.isEmpty(uri))
		{
			OttLog.error("ClientSocketHttpSession", "getM3U8RequestUrl uri is null.");
			Map<String, String> extra = new HashMap<String, String>();
			extra.put("99104",
					"ProxyConst.PROXY_EXTRA_RUNNING_M3U8_ERROR_URL_PARSE_EMPTY "
							+ Status.INTERNAL_ERROR.getDescription()
							+ " , play url is empty ,uri : " + uri);
			LocalServerHelp.sendOnM3u8Info(0, ErrorCode.PROXY_M3U8_OK, "99104", extra);
			r = ClientSocketHttpResponse.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", Status.NOT_FOUND.getDescription());
		}
		else
		{
			// Key 0 or a key unknown to M3u8Data means there is no registered playlist for this
			// URI, and the request is answered with 404.
			int m3u8Key = LocalServerHelp.findM3u8Key(uri, true);
			if (m3u8Key == 0 || !M3u8Data.isKeyValid(m3u8Key))
			{
				OttLog.error("ClientSocketHttpSession", "can not find m3u8 key=" + m3u8Key);
				Map<String, String> extra = new HashMap<String, String>();
				extra.put("99111", Status.NOT_FOUND.getDescription() + " , Not Found" + uri);
				extra.put("pk_extra", "99111");
				LocalServerHelp.sendOnRunningStatus(m3u8Key, ErrorCode.PROXY_RUNNING_INNER_ERROR, "99111", extra);
				r = ClientSocketHttpResponse.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", Status.NOT_FOUND.getDescription());
			}
			else
			{
				M3u8Data.markStage(m3u8Key, "requireM3u8Content");

				// In debug mode, leftover segment dumps for other keys are deleted on a background
				// task.
				if (DebugFlags.dumpDebugTs)
				{
					TaskExecutor.execute(new DeleteDebugTsRunnable(m3u8Key));
				}

				// The upstream playlist URL recorded for the key; without it nothing can be
				// fetched, so the request ends with 404.
				String m3u8RequestUrl = M3u8Data.getRequestUrl(m3u8Key);
				OttLog.debug("ClientSocketHttpSession", "serveM3u8 uri=" + uri + "\n" + "m3u8RequestUrl="
						+ m3u8RequestUrl);
				if (TextUtils.isEmpty(m3u8RequestUrl))
				{
					Map<String, String> extra = new HashMap<String, String>();
					extra.put("99103",
							"ProxyConst.PROXY_EXTRA_RUNNING_M3U8_ERROR_URL_EMPTY "
									+ Status.INTERNAL_ERROR.getDescription()
									+ " , request realUrl decodeUrl is empty " + uri);
					extra.put("pk_extra", "99103");
					LocalServerHelp.sendOnRunningStatus(m3u8Key, ErrorCode.PROXY_RUNNING_M3U8_ERROR, "99103", extra);
					return ClientSocketHttpResponse.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", Status.NOT_FOUND.getDescription());
				}
				Map<String, String> extra = new ConcurrentHashMap<String, String>();

				// Records how long passed between creating the local URL and this request, for the
				// reported extras.
				long start1 = M3u8Data.getLocalUrlTime(m3u8Key);
				long start2 = System.currentTimeMillis();
				OttLog.debug("ClientSocketHttpSession", "serveM3u8: time from getLocalUrl=" + String.valueOf(start2 - start1));
				extra.put("setsource_space_time", String.valueOf(start2 - start1));
				// wait until m3u8 is available

				while (M3u8Data.getStatus(m3u8Key, false) == M3u8Data.M3U8STATUS.DOWNLOADING)
				{
					// After each wait the elapsed time since start2 is checked, so the loop ends
					// when the status leaves DOWNLOADING or the timeout passes, whichever comes
					// first.
					M3u8Data.waitForStatus(m3u8Key, false, 50);
					if (System.currentTimeMillis() - start2 > ProxyConfig.m3u8WaitTimeout)
					{
						break;
					}
				}
				long start4 = System.currentTimeMillis();
				OttLog.debug("ClientSocketHttpSession", "serveM3u8: time of waiting m3u8 available=" + String.valueOf(start4 - start2));
				HlsMediaPlaylist hlsMediaPlaylist1 = M3u8Data.getMediaPlaylist(m3u8Key);
				long cacheTime1 = M3u8Data.getCacheTime(m3u8Key);
				// A cached media playlist is used only when it passes the checks below; otherwise
				// the master or fresh-download paths run.
				if(hlsMediaPlaylist1 != null)
				{
					boolean canReturnCache = false;
					// A playlist with an end tag does not change, so its cache never expires.
					if(hlsMediaPlaylist1.hasEndTag)
					{
						canReturnCache = true;
					}
					else
					{
						// For live lists the cache is fresh until the cache time plus segment
						// durations times 1000. Only the first segment counts unless
						// ProxyConfig.countAllSegments is set. For example, a first segment of 6.0
						// and a cache time T stay fresh until T + 6000 in millisecond clock terms.
						long startPlayTime = 0;
						int mediaSegmentSize = (hlsMediaPlaylist1.segments != null) ? hlsMediaPlaylist1.segments.size() : 0;
						if(mediaSegmentSize > 1 && !ProxyConfig.countAllSegments) //TS数大于1的情况或者做cache只取第一个
							mediaSegmentSize = 1;
						for(int i = 0; i < mediaSegmentSize; i++)
						{
							startPlayTime += (hlsMediaPlaylist1.segments.get(i).duration * 1000);
						}
						long curSysTime = System.currentTimeMillis();
						if(startPlayTime+cacheTime1 > curSysTime)
						{
							canReturnCache = true;
						}
					}
					if(canReturnCache)
					{
						byte[] m3u8Bytes = buildMediaPlaylist(m3u8Key, hlsMediaPlaylist1);
						r = new ClientSocketHttpResponse(Status.OK, ClientSocketHttpResponse.mimeTypes.get("m3u8"), new ByteArrayInputStream(m3u8Bytes), null);
						addM3u8Headers(r, m3u8Bytes.length, M3u8Data.getResponseHeaders(m3u8Key));
						OttLog.debug("ClientSocketHttpSession", "serveM3u8: time of generate m3u8 response from playListData1=" + String.valueOf(System.currentTimeMillis() - start4));
						extra.put("from", "0");
						extra.put("Content-Length", String.valueOf(m3u8Bytes == null ? 0 : m3u8Bytes.length));
						extra.put("downloadCost", String.valueOf(System.currentTimeMillis() - start2));
						LocalServerHelp.sendOnM3u8Info(m3u8Key, ErrorCode.PROXY_M3U8_OK, "199306", extra);
						return r;
					}
				}

				// A cached master playlist is served without any freshness check.
				MasterPlaylist masterPlaylist = M3u8Data.getMasterPlaylist(m3u8Key);
				if (masterPlaylist != null)
				{
					byte[] m3u8Bytes = buildMasterPlaylist(m3u8Key, masterPlaylist);
					r = new ClientSocketHttpResponse(Status.OK, ClientSocketHttpResponse.mimeTypes.get("m3u8"), new ByteArrayInputStream(m3u8Bytes), null);
					addM3u8Headers(r, m3u8Bytes.length, M3u8Data.getResponseHeaders(m3u8Key));
					OttLog.debug("ClientSocketHttpSession", "serveM3u8: time of generate master m3u8 response from playListData1=" + String.valueOf(System.currentTimeMillis() - start4));
					extra.put("from", "0");
					extra.put("Content-Length", String.valueOf(m3u8Bytes == null ? 0 : m3u8Bytes.length));
					extra.put("downloadCost", String.valueOf(System.currentTimeMillis() - start2));
					LocalServerHelp.sendOnM3u8Info(m3u8Key, ErrorCode.PROXY_M3U8_OK, "199306", extra);
					return r;
				}

				else
				{
					// try to download m3u8 now
					LocalServerHelp.dropFetchers(m3u8Key);
					// Drops existing fetchers for the key before running a new fetcher inline, so
					// this request blocks until the download finishes.
					OttLog.info("ClientSocketHttpSession", "serveM3u8: previous download request is not finished. force downloading again");
					M3u8Fetcher fetcher = M3u8Fetcher.create(m3u8Key, 0, true);
					fetcher.run();
					long start = System.currentTimeMillis();
					OttLog.debug("ClientSocketHttpSession", "serveM3u8: time of downloading=" + String.valueOf(start - start4));
					int failReason = fetcher.getFailOrException();
					// 1: download failed, 2: exception
					if (failReason == 1)
					{
						int failCode = fetcher.getFailCode();
						// An upstream fail code with no matching Status is answered as NO_CONTENT.
						Status status = Status.lookup(failCode);

						if (status == null)
						{
							status = Status.NO_CONTENT;
						}
						r = ClientSocketHttpResponse.newFixedLengthResponse(status, "text/plain", status.getDescription());
						return r;
					}
					else if (failReason == 2)
					{
						return ClientSocketHttpResponse.newFixedLengthResponse(Status.EXPECTATION_FAILED, "text/plain",
								Status.EXPECTATION_FAILED.getDescription());
					}
					else
					{
						// After a successful download a master playlist takes precedence over a
						// media playlist.
						masterPlaylist = M3u8Data.getMasterPlaylist(m3u8Key);
						if (masterPlaylist != null)
						{
							byte[] m3u8Bytes = buildMasterPlaylist(m3u8Key, masterPlaylist);
							r = new ClientSocketHttpResponse(Status.OK, ClientSocketHttpResponse.mimeTypes.get("m3u8"), new ByteArrayInputStream(m3u8Bytes), null);
							addM3u8Headers(r, m3u8Bytes.length, M3u8Data.getResponseHeaders(m3u8Key));
							long end2 = System.currentTimeMillis();
							extra.put("from", "1");
							extra.put("Content-Length", String.valueOf(m3u8Bytes == null ? 0 : m3u8Bytes.length));
							extra.put("downloadCost", String.valueOf(System.currentTimeMillis() - start2));
							LocalServerHelp.sendOnM3u8Info(m3u8Key, ErrorCode.PROXY_M3U8_OK, "199306", extra);
							OttLog.debug("ClientSocketHttpSession", "serveM3u8: time of generate master m3u8 response from playListData2=" + String.valueOf(end2 - start4));
							return r;
						}
						HlsMediaPlaylist hlsMediaPlaylist = M3u8Data.getMediaPlaylist(m3u8Key);
						if (hlsMediaPlaylist == null)
						{
							OttLog.error("ClientSocketHttpSession", "serveM3u8: hlsMediaPlaylist == null");
							return ClientSocketHttpResponse.newFixedLengthResponse(Status.EXPECTATION_FAILED, "text/plain",
									Status.EXPECTATION_FAILED.getDescription());
						}
						// With a valid current segment number, TsMemoryManager is asked to acquire
						// a stream for that segment, flagged as preload when PreloadLookup finds
						// it for the playlist URL.
						int segmentNo = M3u8Data.getCurrentSegmentNo(m3u8Key);
						if (segmentNo >= 0)
						{
							String url = M3u8Data.getSegmentUrl(m3u8Key, segmentNo);
							Object segInfo = PreloadLookup.findPreloadTs(M3u8Data.getRequestUrl(m3u8Key), url, segmentNo);
							boolean isPreload = segInfo != null;
							TsMemoryManager.acquireStreamInternal(m3u8Key, segmentNo, isPreload, true);
						}
						HlsMediaPlaylist hlsMediaPlaylist2 = hlsMediaPlaylist;
						byte[] m3u8Bytes = buildMediaPlaylist(m3u8Key, hlsMediaPlaylist2);
						// Only this freshly downloaded path attaches the fetcher's request history
						// to the response.
						r = new ClientSocketHttpResponse(Status.OK, ClientSocketHttpResponse.mimeTypes.get("m3u8"), new ByteArrayInputStream(m3u8Bytes), fetcher.getHistoryRequest());
						addM3u8Headers(r, m3u8Bytes.length, M3u8Data.getResponseHeaders(m3u8Key));
						long end2 = System.currentTimeMillis();
						extra.put("from", "1");
						extra.put("Content-Length", String.valueOf(m3u8Bytes == null ? 0 : m3u8Bytes.length));
						extra.put("downloadCost", String.valueOf(System.currentTimeMillis() - start2));
						LocalServerHelp.sendOnM3u8Info(m3u8Key, ErrorCode.PROXY_M3U8_OK, "199306", extra);
						OttLog.debug("ClientSocketHttpSession", "serveM3u8: time of generate m3u8 response from playListData2=" + String.valueOf(end2 - start));
						return r;
					}
				}
			}
		}
		return r;
	}

	/**
	 * Copies the upstream response headers stored for the key onto the rebuilt playlist response.
	 * It skips null keys or values, an entry whose key contains "null" and whose value contains
	 * "HTTP/1.1", and any Content-Length or Transfer-Encoding, since the body is new. It then adds
	 * Accept-Ranges "none" when upstream sent none, Server, the exact Content-Length and
	 * Connection: close.
	 */
	private static void addM3u8Headers(ClientSocketHttpResponse response, int length, Map<String, List<String>> requestHeaders)
	{
		if (response == null)
		{
			return;
		}
		Map<String, String> updateHeaders = new HashMap<String, String>();
		com.calbetra.m3u8Proxy.PUtils.CommonUtils.copyHeaders(updateHeaders, requestHeaders, false);
		for (Map.Entry<String, String> en : updateHeaders.entrySet())
		{
			if (en.getKey() != null && en.getValue() != null && !(en.getKey().contains("null") && en.getValue().contains("HTTP/1.1")) && !"Content-Length".equalsIgnoreCase(en.getKey()) && !"Transfer-Encoding".equalsIgnoreCase(en.getKey()))
			{
				response.addHeader(en.getKey(), en.getValue());
			}
		}
		// This lookup is case-sensitive, so only an exact "Accept-Ranges" key suppresses the
		// "none" default.
		if (TextUtils.isEmpty(updateHeaders.get("Accept-Ranges")))
		{
			response.addHeader("Accept-Ranges", "none");
		}
		response.addHeader("Server", com.calbetra.m3u8Proxy.PUtils.CommonUtils.getServerName());
		long len = length;
		OttLog.debug("ClientSocketHttpSession", "genM3U8ResponseFromStream len : " + len);
		// Every caller passes a byte array length, which is never negative, so the fixed-length
		// branch is the one taken.
		boolean isChunked = len < 0;
		response.setChunkedTransfer(isChunked);
		if (!isChunked)
		{
			response.addHeader("Content-Length", String.valueOf(len));
			try
			{
				if (response.getHeaders() != null)
				{
					// Both spellings are removed, so no copied Transfer-Encoding conflicts with
					// the Content-Length just set.
					response.getHeaders().remove("Transfer-Encoding");
					response.getHeaders().remove("transfer-encoding");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		response.addHeader("Connection", "close");
	}

	/**
	 * Rewrites a media playlist so each segment URL points at this proxy. Each URL carries psn
	 * (segment index plus media sequence) and tpk (the playlist key), and tpl=1 when the list has
	 * no end tag. serveTs later reads these markers back. The output uses CRLF line endings and is
	 * encoded in the platform default charset.
	 */
	private static byte[] buildMediaPlaylist(int m3u8Key, HlsMediaPlaylist hlsMediaPlaylist)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("#EXTM3U").append("\r\n");

		int mediaSequence = 0;
		// Media sequence is emitted and added to segment numbers only for live lists with a
		// positive sequence. Ended lists number segments from 0.
		if (hlsMediaPlaylist.mediaSequence > 0 && !hlsMediaPlaylist.hasEndTag)
		{
			mediaSequence = hlsMediaPlaylist.mediaSequence;
			builder.append("#EXT-X-MEDIA-SEQUENCE").append(":").append(hlsMediaPlaylist.mediaSequence).append("\r\n");
		}

		if (hlsMediaPlaylist.targetDuration > 0)
		{
			builder.append("#EXT-X-TARGETDURATION").append(":").append(hlsMediaPlaylist.targetDuration).append("\r\n");
		}
		if (hlsMediaPlaylist.version > 0)
		{
			builder.append("#EXT-X-VERSION").append(":").append(hlsMediaPlaylist.version).append("\r\n");
		}

		boolean isEncrypted = M3u8Data.isEncrypted(m3u8Key);
		boolean checkKeyUrl = M3u8Data.isCheckKeyUrl(m3u8Key);
		boolean forceReplaceKeyUrl = M3u8Data.isForceReplaceKeyUrl(m3u8Key);
		if (hlsMediaPlaylist.segments != null)
		{
			int size = hlsMediaPlaylist.segments.size();
			String prevKeyUrl = null;
			for (int i = 0; i < size; i++)
			{
				HlsMediaPlaylist.Segment s = hlsMediaPlaylist.segments.get(i);
				if (s != null)
				{
					if (s.discontinuity)
					{
						builder.append("#EXT-X-DISCONTINUITY").append("\r\n");
					}
					// Key lines are copied only when forced or when checking is on for an
					// encrypted stream. A key line is written only when it differs from the
					// previous one, so repeated keys are emitted once.
					if (forceReplaceKeyUrl || (checkKeyUrl && isEncrypted))
					{
						if (s.keyLine != null && !s.keyLine.equals(prevKeyUrl))
						{
							builder.append(s.keyLine).append("\r\n");
							prevKeyUrl = s.keyLine;
						}
					}
					builder.append("#EXTINF").append(":").append(s.duration).append(",").append("\r\n");
					// The query starts with "?&", so "&psn=" and "&tpk=" appear with a leading
					// '&'. That is the form getRequestTsNo and isTsUri search for.
					builder.append("http://").append("127.0.0.1").append(":").append(AppContext.proxyPort)
							.append("/a").append("?");
					// Segment numbers are absolute. For example, a live list with media sequence
					// 100 writes the third segment (i = 2) as "&psn=102&tpk=<key>&tpl=1".
					builder.append("&psn=").append(i + mediaSequence).append("&tpk=").append(m3u8Key);
					if (!hlsMediaPlaylist.hasEndTag)
					{
						builder.append("&tpl=1");
					}
					builder.append("\r\n");
				}
				else
				{
					OttLog.debug("ClientSocketHttpSession", "m3u8key="+m3u8Key+"; segment is null, segNo : " + i);
				}
			}
			OttLog.debug("ClientSocketHttpSession", "m3u8key="+m3u8Key+"; ts count=" + hlsMediaPlaylist.segments.size());
		}

		// The end tag is written only when the source list had one, so players keep refreshing
		// live lists.
		if (hlsMediaPlaylist.hasEndTag)
		{
			builder.append("#EXT-X-ENDLIST").append("\r\n");
		}
		if (DebugFlags.verboseLog)
		{
			OttLog.debug("ClientSocketHttpSession", "m3u8 content : " + builder.toString());
		}
		return builder.toString().getBytes();
	}

	/**
	 * Rebuilds a master playlist from stored tag lines: the header tag, renditions, alternate
	 * renditions and extra formats, each skipping null entries. Only the last element of variants
	 * is emitted, with its tag line and URL, so the output offers a single variant stream.
	 */
	private static byte[] buildMasterPlaylist(int m3u8Key, MasterPlaylist masterPlaylist)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("#EXTM3U").append("\r\n");

		if (masterPlaylist.headerFormat != null)
		{
			builder.append(masterPlaylist.headerFormat.tagLine).append("\r\n");
		}

		if (masterPlaylist.renditions != null && masterPlaylist.renditions.size() > 0)
		{
			for (MasterPlaylist.Variant v : masterPlaylist.renditions)
			{
				if (v != null && v.format != null)
				{
					builder.append(v.format.tagLine).append("\r\n");
				}
			}
		}

		if (masterPlaylist.alternateRenditions != null && masterPlaylist.alternateRenditions.size() > 0)
		{
			for (MasterPlaylist.Variant v : masterPlaylist.alternateRenditions)
			{
				if (v != null && v.format != null)
				{
					builder.append(v.format.tagLine).append("\r\n");
				}
			}
		}
		if (masterPlaylist.extraFormats != null && masterPlaylist.extraFormats.size() > 0)
		{
			for (Format s : masterPlaylist.extraFormats)
			{
				if(s != null)
					builder.append(s.tagLine).append("\r\n");
			}
		}
		if (masterPlaylist.variants != null && masterPlaylist.variants.size() > 0)
		{
			// Only the final variant is chosen; the others are not written.
			MasterPlaylist.Variant v = masterPlaylist.variants.get(masterPlaylist.variants.size() -1);
			if (v.format != null)
			{
				builder.append(v.format.tagLine).append("\r\n");
			}
			if (v.url != null)
			{
				builder.append(v.url).append("\r\n");
			}
		}

		if (DebugFlags.verboseLog)
		{
			OttLog.debug("ClientSocketHttpSession", "master m3u8 content:" + builder.toString());
		}

		return builder.toString().getBytes();
	}

	/**
	 * Answers an MP4 request. It resolves the key from the URI, reports the upstream URL, reads an
	 * optional byte range from the request headers when ProxyConfig.rangeEnabled is set, and
	 * returns a streaming response bound to the upstream URL and key. An empty URI or upstream URL
	 * gives 417, and an unknown key gives 404.
	 */
	private static ClientSocketHttpResponse serveMp4(String uri, Map<String, String> headers, final File homeDir)
	{
		ClientSocketHttpResponse r;
		if (TextUtils.isEmpty(uri))
		{
			OttLog.debug("ClientSocketHttpSession", "serveMP4 failed, uri is null..");
			Map<String, String> extra = new HashMap<String, String>();
			extra.put("99164", "MP4_SERVE "
					+ "99164" + " ,mp4_serve_uri_empty" + uri);
			extra.put("pk_extra", "99164");
			CacheDirHolder.sendOnRunningStatus(0, ErrorCode.PROXY_MP4_REQ_ERROR, "99164", extra);
			return ClientSocketHttpResponse.newFixedLengthResponse(Status.EXPECTATION_FAILED, "text/plain",
					Status.EXPECTATION_FAILED.getDescription());
		}
		// Any key of 0 or below, or one MP4Data does not know, counts as not found.
		int mp4Key = CacheDirHolder.findMp4Key(uri, true);
		if (mp4Key <= 0 || !MP4Data.isKeyValid(mp4Key))
		{
			OttLog.debug("ClientSocketHttpSession", "serveMP4 failed, can't find mp4key: " + mp4Key);
			Map<String, String> extra = new HashMap<String, String>();
			extra.put("99161", Status.NOT_FOUND.getDescription()
					+ " , Not Found" + uri);
			extra.put("pk_extra", "99161");
			CacheDirHolder.sendOnRunningStatus(mp4Key, ErrorCode.PROXY_RUNNING_INNER_ERROR, "99161", extra);
			return ClientSocketHttpResponse.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", Status.NOT_FOUND.getDescription());
		}
		String mp4RequestUrl = MP4Data.getRequestUrl(mp4Key);
		Map<String, String> extra = new HashMap<String, String>();
		extra.put("pk_mp4_curr_url", mp4RequestUrl);
		CacheDirHolder.sendOnMp4Info(mp4Key, ErrorCode.PROXY_MP4_REQ_OK, "99960", extra);
		int rangeStart = -1;
		int rangeEnd = -1;
		// The first header named Range in any letter case is used. "bytes=100-200" gives 100 and
		// 200, "bytes=100-" gives 100 and -1, and "bytes=-500" gives -1 and 500. Other units leave
		// both bounds at -1, and numbers that fail int parsing leave that bound at -1.
		if (ProxyConfig.rangeEnabled && headers != null)
		{
			for (Map.Entry<String, String> entry : headers.entrySet())
			{
				if ("Range".equalsIgnoreCase(entry.getKey()))
				{
					String rangeStr = entry.getValue();
					if (rangeStr != null)
					{
						rangeStr = rangeStr.toLowerCase();

						if (!rangeStr.startsWith("bytes="))
						{
							break;
						}
						String[] ranges = rangeStr.substring("bytes=".length()).split("-");
						if (ranges.length > 0)
						{
							try
							{
								rangeStart = Integer.parseInt(ranges[0]);
							}
							catch (Throwable t)
							{
							}
						}
						if (ranges.length > 1)
						{
							try
							{
								rangeEnd = Integer.parseInt(ranges[1]);
							}
							catch (Throwable t)
							{
							}
						}
					}
					break;
				}
			}
		}
		if (!TextUtils.isEmpty(mp4RequestUrl))
		{
			OttLog.debug("ClientSocketHttpSession", "servemp4 requestRangeStart - requestRangeEnd = " + rangeStart + " - "
					+ rangeEnd + ", mp4key: " + mp4Key + ", current Playing key: " + MP4Data.getPlayingKey() + ", mp4RequestUrl: " + mp4RequestUrl);
			// The response streams from the upstream URL rather than holding a body; the range and
			// request headers are passed to it below.
			r = new ClientSocketHttpResponse(mp4RequestUrl, mp4Key, true);
			r.setRange(rangeStart, rangeEnd);
			r.setRequestHeaders(headers);
			// Accept-Ranges echoes the request header of that exact name, or "none" when it is
			// absent.
			r.addHeader("Accept-Ranges",
					TextUtils.isEmpty(headers.get("Accept-Ranges")) ? "none" : headers.get("Accept-Ranges"));
			r.addHeader("Server", com.calbetra.m3u8Proxy.PUtils.CommonUtils.getServerName());
			r.addHeader("Connection", "close");
		}
		else
		{
			OttLog.debug("ClientSocketHttpSession", "serveMP4 failed, mp4RequestUrl is empty..");
			extra.put("99164", "MP4_SERVE "
					+ "99164" + " ,mp4_serve_uri_empty" + uri);
			extra.put("pk_extra", "99164");
			LocalServerHelp.sendOnRunningStatus(mp4Key, ErrorCode.PROXY_MP4_REQ_ERROR, "99164", extra);
			return ClientSocketHttpResponse.newFixedLengthResponse(Status.EXPECTATION_FAILED, "text/plain",
					Status.EXPECTATION_FAILED.getDescription());
		}
		return r;
	}

	/**
	 * Answers a segment request produced by buildMediaPlaylist. It reads the segment number from
	 * psn and the key from the URI, looks up the upstream segment URL, and parses an optional
	 * Range header the same way serveMp4 does. It returns a streaming response bound to key and
	 * segment, or 417 when any lookup fails.
	 */
	private static ClientSocketHttpResponse serveTs(String uri, Map<String, String> headers, final File homeDir)
	{
		ClientSocketHttpResponse r;
		RequestProbe.onTsRequest();

		if (TextUtils.isEmpty(uri))
		{
			Map<String, String> extra = new HashMap<String, String>();
			extra.put("99209", "TS_SERVE " + "99209"
					+ " ,ts_serve_uri_empty" + uri);
			extra.put("pk_extra", "99209");
			LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_TS_REQ_ERROR, "99209", extra);
			return ClientSocketHttpResponse.newFixedLengthResponse(Status.EXPECTATION_FAILED, "text/plain",
					Status.EXPECTATION_FAILED.getDescription());
		}
		// A negative number means psn was missing or not numeric, and the request is rejected with
		// 417.
		int requestNo = getRequestTsNo(uri);
		int m3u8Key = LocalServerHelp.findM3u8Key(uri, false);
		if (requestNo < 0 || m3u8Key <= 0 || !M3u8Data.isKeyValid(m3u8Key))
		{
			Map<String, String> extra = new HashMap<String, String>();
			extra.put("99210", "TS_SERVE " + "99210"
					+ " ,ts_serve_uri_empty" + uri);
			extra.put("pk_extra", "99210");
			LocalServerHelp.sendOnRunningStatus(m3u8Key, ErrorCode.PROXY_TS_REQ_ERROR, "99210", extra);
			return ClientSocketHttpResponse.newFixedLengthResponse(Status.EXPECTATION_FAILED, "text/plain",
					Status.EXPECTATION_FAILED.getDescription());
		}
		// tpl=1 is written only for live playlists, and its presence is passed to the response as
		// the preload flag.
		boolean isPreload = uri.indexOf("&tpl=1") > 0;
		String tsRequestUrl = M3u8Data.getSegmentUrl(m3u8Key, requestNo);

		Map<String, String> extra = new HashMap<String, String>();
		extra.put("pk_ts_curr_url", tsRequestUrl);
		LocalServerHelp.sendOnTsInfo(m3u8Key, ErrorCode.PROXY_TS_REQ_OK, "99410", extra);
		int rangeStart = -1;
		int rangeEnd = -1;
		if (ProxyConfig.rangeEnabled && headers != null)
		{
			for (Map.Entry<String, String> entry : headers.entrySet())
			{
				if ("Range".equalsIgnoreCase(entry.getKey()))
				{
					String rangeStr = entry.getValue();
					if (rangeStr != null)
					{
						rangeStr = rangeStr.toLowerCase();

						if (!rangeStr.startsWith("bytes="))
						{
							break;
						}
						String[] ranges = rangeStr.substring("bytes=".length()).split("-");
						if (ranges.length > 0)
						{
							try
							{
								rangeStart = Integer.parseInt(ranges[0]);
							}
							catch (Throwable t)
							{
							}
						}
						if (ranges.length > 1)
						{
							try
							{
								rangeEnd = Integer.parseInt(ranges[1]);
							}
							catch (Throwable t)
							{
							}
						}
					}
					break;
				}
			}
		}
		// An unknown segment index gives an empty URL, which is reported and answered with 417.
		if (!TextUtils.isEmpty(tsRequestUrl))
		{
			r = new ClientSocketHttpResponse(tsRequestUrl, m3u8Key, requestNo, isPreload);
			r.setRange(rangeStart, rangeEnd);
			r.setRequestHeaders(headers);
			r.addHeader("Accept-Ranges",
					TextUtils.isEmpty(headers.get("Accept-Ranges")) ? "none" : headers.get("Accept-Ranges"));
			r.addHeader("Server", com.calbetra.m3u8Proxy.PUtils.CommonUtils.getServerName());
			r.addHeader("Connection", "close");
		}
		else
		{
			extra.put("99209", "TS_SERVE " + "99209"
					+ " ,ts_serve_uri_empty" + uri);
			extra.put("pk_extra", "99209");
			LocalServerHelp.sendOnRunningStatus(m3u8Key, ErrorCode.PROXY_TS_REQ_ERROR, "99209", extra);
			return ClientSocketHttpResponse.newFixedLengthResponse(Status.EXPECTATION_FAILED, "text/plain",
					Status.EXPECTATION_FAILED.getDescription());
		}
		return r;
	}


	/**
	 * Takes the text between "&psn=" and the next '&' and parses it as an int; any failure returns
	 * -1. For example, "/a?&psn=102&tpk=7&tpl=1" gives 102.
	 */
	public static int getRequestTsNo(String uri)
	{
		int segNo = -1;
		String segNoStr = "";
		try
		{
			String pattern = "&psn=";
			segNoStr = com.calbetra.m3u8Proxy.PUtils.CommonUtils.substringBetween(uri, pattern, "&");
			segNo = Integer.parseInt(segNoStr);
		}
		catch (Throwable t)
		{
		}
		OttLog.debug("ClientSocketHttpSession", "getRequestTsNo segNo string=" + segNoStr + "; value=" + segNo);
		return segNo;
	}

	/**
	 * Fallback for URIs without any route marker: it logs and reports the URI, then answers 404
	 * without reading any file.
	 */
	private static ClientSocketHttpResponse serveFile2(String uri, Map<String, String> headers, final File homeDir)
	{
		OttLog.error("ClientSocketHttpSession", "serveFile : " + uri );
		Map<String, String> extra = new HashMap<String, String>();
		extra.put("99000", Status.NOT_FOUND.getDescription()
				+ " , Not Found" + uri);
		extra.put("pk_extra", "99000");
		LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR, "99000", extra);
		return ClientSocketHttpResponse.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", Status.NOT_FOUND.getDescription());
	}

	/**
	 * Debug cleanup run on TaskExecutor. It deletes each subdirectory of a fixed dump directory
	 * except the one named after the current playlist key. Errors are swallowed.
	 */
	private static class DeleteDebugTsRunnable implements Runnable
	{
		final int mExcludeKey;
		DeleteDebugTsRunnable(int excludeKey)
		{
			mExcludeKey = excludeKey;
		}

		@Override
		public void run()
		{
			try
			{
				File dir = new File("/sdcard/cibn/");
				File[] files = dir.listFiles();
				if(files != null)
				{
					for(File f : files)
					{
						// The current key's directory is spared, so only dumps from other
						// playlists are removed.
						if(f.isDirectory() && !f.getName().equals(String.valueOf(mExcludeKey)))
						{
							deleteDir(f);
						}
					}
				}
			}
			catch(Throwable t)
			{
			}
		}
		/**
		 * Deletes the files directly inside dir and then dir itself. File.delete does not remove
		 * non-empty directories, so nested directories and their parent remain.
		 */
		private void deleteDir(File dir)
		{
			try
			{
				File[] files = dir.listFiles();
				if(files != null)
				{
					for(File f : files)
					{
						f.delete();
					}
				}
				dir.delete();
			}
			catch(Throwable t) {}
		}
	}
}
