/*
 * Serves HTTP/1.1 over plain byte streams that may also carry a binary packet protocol.
 * dispatchHTTPRequest peeks at the first eight bytes to decide whether the stream is HTTP; if so,
 * processHttpRequest loops over requests on the same streams. parseRequest reads the request line,
 * the headers and any small form body into an HTTPRequest, and the RequestProcessor fills an
 * HTTPResponse, or a 404 or 501 is written instead. HTTPResponse sends headers in beginWrite,
 * choosing content-length or chunked transfer and optional gzip. It wraps the shared output in
 * CloseProtectionOutputStream, so closing one body leaves the connection open for the next
 * keep-alive request.
 */
package com.alvero.runtime;

import com.alvero.PlatformInfo;
import com.alvero.util.FileUtils;
import com.alvero.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * HTTP server over java.io streams. Supports plain HTTP requests and keep-alive connections.
 */
public class HTTPServer {

  /**
   * Result of dispatchHTTPRequest; with NOT_PROCESSED the input position is unchanged, so another
   * handler can read the same bytes.
   */
  enum DispatchStatus {
    NOT_PROCESSED, PROCESSED_SYNC, PROCESSED_ASYNC
  }

  // A stream that does not start with the binary protocol's marker value is assumed to carry HTTP.
  protected static boolean maybeHTTPRequest(DataInputStream in) throws IOException {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    // The mark covers exactly the eight bytes readLong consumes, so reset in finally rewinds even
    // when the read fails; a stream shorter than eight bytes makes readLong throw to the caller.
    in.mark(8);
    try {
      return in.readLong() != Packet.MAGIC;
    }
    finally {
      in.reset();
    }
  }

  /**
   * Created lazily on the first HTTP dispatch and then reused by every later call on this server.
   */
  protected RequestProcessor myRequestProcessor;

  public HTTPServer() {
  }

  public DispatchStatus dispatchHTTPRequest(DataInputStream in, DataOutputStream out) throws Exception {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (out == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    if (maybeHTTPRequest(in)) {
      if (myRequestProcessor == null) {
        myRequestProcessor = new HTTPRequestProcessor();
      }

      // Keep-alive is disabled here, so each response carries "connection: close" and the loop
      // handles exactly one request per call.
      processHttpRequest(in, out, myRequestProcessor, false);
      return DispatchStatus.PROCESSED_SYNC;
    }
    else {
      return DispatchStatus.NOT_PROCESSED;
    }
  }

  protected void processHttpRequest(InputStream in, OutputStream out,
                                    RequestProcessor requestProcessor, boolean keepAliveEnabled) throws Exception {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (out == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (requestProcessor == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }

    // Runs at least once; after each request the response's myKeepAlive decides whether another
    // request is read from the same streams.
    boolean keepAlive = true;
    while (keepAlive) {
      HTTPRequest request = parseRequest(in, out);
      // Null means the connection ended or a malformed request line was already answered with 400,
      // so nothing more is read.
      if (request == null) {
        return;
      }

      HTTPResponse response = new HTTPResponse(out);
      // Both the client and the caller must allow keep-alive; either one alone yields "connection:
      // close".
      response.myKeepAlive = request.myKeepAlive && keepAliveEnabled;
      response.myGZipContent = request.myAcceptGZip;

      // The method comparison is case-sensitive, so "get" gets 501.
      if (!(request.myMethod.equals("GET") || request.myMethod.equals("POST"))) {
        response.write(Status.NOT_IMPLEMENTED, ContentType.TEXT_PLAIN_UTF8, "Not implemented");
        keepAlive = response.myKeepAlive;
        continue;
      }

      // Returning true means the processor has written the response itself; the loop writes
      // nothing further for that request.
      if (!requestProcessor.processRequest(request, response)) {
        response.write(Status.NOT_FOUND, ContentType.TEXT_PLAIN_UTF8, "Not Found");
        keepAlive = response.myKeepAlive;
        continue;
      }

      // Read after processing because the processor may have changed myKeepAlive on the response.
      keepAlive = response.myKeepAlive;
    }
  }

  private static HTTPRequest parseRequest(InputStream in, OutputStream out) throws Exception {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (out == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    String requestLine;
    try {
      // Any IOException here (end of stream, a non-ASCII byte) ends the connection quietly without
      // writing a response.
      requestLine = readHeaderLine(in);
    }
    catch (IOException ignored) {
      return null;
    }

    // Splits on single spaces: "GET /a?x=1 HTTP/1.1" gives 3 parts, while a doubled space creates
    // an empty part and leads to 400.
    String[] parts = requestLine.split(" ");
    if (parts.length != 3) {
      HTTPResponse response = new HTTPResponse(out);
      response.write(Status.BAD_REQUEST, ContentType.TEXT_PLAIN_UTF8, "Bad Request");
      return null;
    }

    HashMap<String, String> params = new HashMap<>(); // URL params and POST body params
    String method = parts[0];
    String uriString = parts[1];
    // getQuery returns null when the URI has no query, which parseURLEncodedParams treats as no
    // parameters.
    URI uri = new URI(uriString);
    String queryString = uri.getQuery();
    parseURLEncodedParams(queryString, params);

    HashMap<String, String> headers = new HashMap<>();
    String line = readHeaderLine(in);
    // Stops at the empty line that ends the headers; an end of stream inside the headers throws
    // out of this method, because only the request line is guarded.
    while (!TextUtil.isNullOrEmpty(line)) {
      // "Host: a:80" splits at the first colon into "Host" and "a:80"; a line without a colon, or
      // with one at index 0, becomes a name with an empty value.
      int separatorPosition = line.indexOf(":");
      String headerName = separatorPosition > 0 ? line.substring(0, separatorPosition) : line;
      String headerValue = separatorPosition > 0 && line.length() > separatorPosition + 1 ? line.substring(separatorPosition + 1) : "";
      // Header names are lower-cased, so every later lookup must use lower-case keys; values are
      // kept as sent, including cookies and the host.
      headers.put(headerName.trim().toLowerCase(), headerValue.trim());

      line = readHeaderLine(in);
    }

    long contentLength = tryGetLong(headers, "content-length");
    String contentType = getString(headers, "content-type");
    // Only form bodies under 100000 bytes are read into memory and parsed, whatever parameters
    // (such as a charset) follow the media type; any other positive length is skipped so the next
    // keep-alive request starts at its own first line.
    if (contentLength > 0 && contentLength < 100000 && ContentType.APPLICATION_FORM_URLENCODED.type.equalsIgnoreCase(contentType.split(";")[0].trim())) {
      // The cast cannot overflow because the length was checked to be under 100000.
      byte[] content = new byte[(int)contentLength];
      FileUtils.readFully(in, content);
      // URL-encoded bodies are ASCII by definition; percent escapes are decoded later with
      // PlatformInfo.utf8Charset.
      parseURLEncodedParams(new String(content, "US-ASCII"), params);
    }
    else if (contentLength > 0) {
      // discard
      in.skip(contentLength);
    }

    // Query parameters were stored first, so a body parameter with the same name replaces the
    // query value.
    return new HTTPRequest(method, uri, params, headers);
  }

  /**
   * Reads one line byte by byte up to CR LF and returns it without those two bytes, so a blank
   * line gives "". A lone LF does not end the line.
   */
  private static String readHeaderLine(InputStream in) throws IOException {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    StringBuilder sb = new StringBuilder();
    boolean wasCR = false;
    boolean eol = false;
    int b;
    // The loop stops on end of stream (-1) and also on a zero byte; either way the line is
    // incomplete and the check below throws.
    while ((b = in.read()) > 0) {
      if (b > 127) {
        throw new IOException("Unexpected character: " + b);
      }
      char c = (char)b;
      sb.append(c);
      // Only an LF directly after a CR ends the line, so "a\rb\r\n" keeps its inner CR in the
      // result.
      eol = wasCR && c == '\n';
      if (eol) {
        break;
      }
      wasCR = c == '\r';
    }
    if (!eol) {
      // end-of-stream
      throw new IOException("End of stream");
    }
    sb.setLength(sb.length() - 2); // skip CR LF
    return sb.toString();
  }

  /**
   * Splits on '&' and then decodes names and values with URLDecoder in UTF-8, so '+' becomes a
   * space; "a=1&b=x%20y" yields a→"1" and b→"x y". A later duplicate name replaces an earlier one.
   */
  private static void parseURLEncodedParams(String paramsStr, Map<String, String> destination) throws IOException {
    if (destination == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    if (TextUtil.isNullOrEmpty(paramsStr)) {
      return;
    }
    Map<String, String> rawParams = new HashMap<>();
    parseKeyValue(paramsStr, "&", rawParams);
    for (Map.Entry<String, String> e : rawParams.entrySet()) {
      String name = URLDecoder.decode(e.getKey(), PlatformInfo.utf8Charset.name());
      String value = URLDecoder.decode(e.getValue(), PlatformInfo.utf8Charset.name());
      destination.put(name, value);
    }
  }

  /**
   * String.split treats the separator as a regular expression; "&" and ";" have no special meaning
   * there. Pieces split at their first '=', so "t=a=b" gives t→"a=b", and both sides are trimmed,
   * which strips the spaces after ';' in a Cookie header.
   */
  private static void parseKeyValue(String string, String pairsSeparator, Map<String, String> destination) {
    if (string == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (pairsSeparator == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (destination == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    if (string.isEmpty()) {
      return;
    }
    String[] params = string.split(pairsSeparator);
    for (String param : params) {
      if (param.isEmpty()) {
        continue;
      }
      int separatorPosition = param.indexOf("=");
      String paramName = separatorPosition > 0 ? param.substring(0, separatorPosition) : param;
      // Without '=', or with '=' at index 0, the whole piece becomes the name and the value is
      // empty.
      String paramValue = separatorPosition > 0 && param.length() > separatorPosition + 1 ? param.substring(separatorPosition + 1) : "";
      destination.put(paramName.trim(), paramValue.trim());
    }
  }

  /**
   * The map is raw; its values must be Strings, since getString casts them.
   */
  public static long tryGetLong(Map map, String key) {
    if (map == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (key == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    String value = getString(map, key);
    // Missing or empty keys give 0, as do values TextUtil.parseLongOrNull rejects, so callers cannot tell
    // absent from zero.
    if (value.isEmpty()) {
      return 0;
    }
    Long number = TextUtil.parseLongOrNull(value);
    return number == null ? 0 : number.longValue();
  }

  /**
   * A missing key gives "" instead of null, so callers can call string methods on the result
   * directly.
   */
  private static String getString(Map map, String key) {
    if (map == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (key == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    return TextUtil.nullToEmpty((String)map.get(key));
  }

  /**
   * The value is the text written after "HTTP/1.1 " in the status line.
   */
  enum Status {
    OK("200 OK"),
    NO_CONTENT("204 No Content"),
    MOVED("301 Moved Permanently"),
    NOT_MODIFIED("304 Not Modified"),
    BAD_REQUEST("400 Bad Request"),
    NOT_FOUND("404 Not Found"),
    METHOD_NOT_ALLOWED("405 Method Not Allowed"),
    NOT_IMPLEMENTED("501 Not Implemented");

    final String value;

    Status(String value) {
      if (value == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      this.value = value;
    }
  }

  /**
   * The type string is written into the content-type header and is also compared against the media
   * type of request bodies.
   */
  enum ContentType {
    APPLICATION_JAVASCRIPT("application/javascript"),
    APPLICATION_JSON("application/json"),
    APPLICATION_OCTET_STREAM("application/octet-stream"),
    APPLICATION_FORM_URLENCODED("application/x-www-form-urlencoded"),
    IMAGE_GIF("image/gif"),
    IMAGE_PNG("image/png"),
    TEXT_CSS("text/css"),
    TEXT_HTML_UTF8("text/html; charset=utf-8"),
    TEXT_PLAIN_UTF8("text/plain; charset=utf-8");

    final String type;

    ContentType(String type) {
      if (type == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      this.type = type;
    }
  }

  /**
   * Built once per request by parseRequest; the header map keys are lower case, so every lookup
   * here uses lower-case names.
   */
  static class HTTPRequest {

    final boolean myKeepAlive;
    final boolean myAcceptGZip;
    final URI myURI;
    final String myMethod;
    final HashMap myParams;
    final String myETag;
    private final HashMap myHeaders;
    private HashMap myCookies;

    public HTTPRequest(String method, URI uri, HashMap params, HashMap headers) {
      if (method == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (uri == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      if (params == null) {
        throw new IllegalArgumentException("Parameter 3 must not be null");
      }
      if (headers == null) {
        throw new IllegalArgumentException("Parameter 4 must not be null");
      }

      myMethod = method;
      myURI = uri;
      myParams = params;
      myHeaders = headers;
      // Keep-alive is assumed unless the Connection header contains "close", so a request without
      // that header counts as keep-alive.
      myKeepAlive = !HTTPServer.getString(myHeaders, "connection").toLowerCase().contains("close");
      myAcceptGZip = HTTPServer.getString(myHeaders, "accept-encoding").toLowerCase().contains("gzip");
      // Empty when the client sent no If-None-Match header.
      myETag = HTTPServer.getString(myHeaders, "if-none-match");
    }

    /**
     * Parses the Cookie header on the first call and caches the map; unknown names, or a missing
     * header, give "".
     */
    public String getCookie(String name) {
      if (name == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (myCookies == null) {
        myCookies = new HashMap();
        String cookieHeader = getString(myHeaders, "cookie");
        if (!cookieHeader.isEmpty()) {
          parseKeyValue(cookieHeader, ";", myCookies);
        }
      }
      return HTTPServer.getString(myCookies, name);
    }

    public String getFullURL(String path) {
      if (path == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      String host = getString(myHeaders, "host");
      return "http://" + host + path;
    }

    public String getPath() {
      return TextUtil.nullToEmpty(myURI.getPath());
    }
  }

  /**
   * The flags and fields are read when beginWrite runs, so a processor must set them before
   * calling write or beginWrite.
   */
  static class HTTPResponse {

    private final CloseProtectionOutputStream myOut;

    boolean myKeepAlive;
    boolean myGZipContent;
    /**
     * True when the body handed to write is already gzip-compressed; together with myGZipContent
     * it decides whether bytes are compressed, decompressed or copied.
     */
    boolean myContentIsGZipped;
    int myCacheSeconds;
    String myLocation;
    String myETag;

    /**
     * A positive value is sent as content-length only when the body bytes pass through unchanged;
     * otherwise chunked transfer is used.
     */
    long myContentLength;

    private ArrayList myCookieHeaders;

    public HTTPResponse(OutputStream out) {
      if (out == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }

      myOut = new CloseProtectionOutputStream(out);
    }

    /**
     * Each call adds another set-cookie line; duplicates are not merged, and name and value are
     * written as given.
     */
    public void setCookie(String name, String value) {
      if (name == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (value == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      if (myCookieHeaders == null) {
        myCookieHeaders = new ArrayList();
      }
      myCookieHeaders.add("set-cookie: " + name + "=" + value + "; Path=/;");
    }

    void write(Status s, ContentType contentType, String content) throws IOException {
      if (s == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (contentType == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      if (content == null) {
        throw new IllegalArgumentException("Parameter 3 must not be null");
      }

      // The length is the UTF-8 byte count, so "Not Found" gives content-length: 9 when no gzip
      // conversion happens.
      byte[] result = TextUtil.toUtf8Bytes(content);
      myContentLength = result.length;
      ByteArrayInputStream in = new ByteArrayInputStream(result);
      try {
        write(s, contentType, in);
      }
      finally {
        in.close();
      }
    }

    void write(Status status, ContentType contentType, InputStream in) throws IOException {
      if (status == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (contentType == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      if (in == null) {
        throw new IllegalArgumentException("Parameter 3 must not be null");
      }
      OutputStream out = beginWrite(status, contentType);
      // A pre-compressed body sent to a client that did not accept gzip is decompressed here; the
      // opposite case is handled by the GZIPOutputStream set up in beginWrite.
      InputStream input = !myGZipContent && myContentIsGZipped ? new GZIPInputStream(in) : in;
      try {
        byte[] buffer = new byte[2048];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
          out.write(buffer, 0, bytesRead);
        }
      }
      finally {
        input.close();
      }
      out.flush();
      // Closing writes the gzip trailer and the final zero chunk where those wrappers are present;
      // the socket stays open because CloseProtectionOutputStream only flushes.
      out.close();
    }

    /**
     * Sends the status line and headers at once and returns the stream for the body; the caller
     * must close that stream to finish any gzip or chunked encoding.
     */
    OutputStream beginWrite(Status s, ContentType contentType) throws IOException {
      if (s == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }

      StringBuilder headerLines = new StringBuilder();
      appendLineCRLF(headerLines, "HTTP/1.1 " + s.value);
      if (contentType != null) {
        appendLineCRLF(headerLines, "content-type: " + contentType.type);
      }
      if (myLocation != null) {
        appendLineCRLF(headerLines, "location: " + myLocation);
      }
      if (myETag != null) {
        appendLineCRLF(headerLines, "etag: " + myETag);
      }
      if (!myKeepAlive) {
        appendLineCRLF(headerLines, "connection: close");
      }
      if (myGZipContent) {
        appendLineCRLF(headerLines, "content-encoding: gzip");
      }
      if (myCacheSeconds > 0) {
        appendLineCRLF(headerLines, "cache-control: max-age=" + myCacheSeconds);
      }
      else {
        appendLineCRLF(headerLines, "cache-control: no-cache, must-revalidate");
      }

      if (myCookieHeaders != null) {
        for (Object cookieHeader : myCookieHeaders) {
          appendLineCRLF(headerLines, (String)cookieHeader);
        }
      }

      // 204 and 304 responses get neither a length nor a transfer-encoding header.
      boolean hasBody = s != Status.NO_CONTENT
                        && s != Status.NOT_MODIFIED;
      // True when bytes are copied without re-encoding; for example myGZipContent true and
      // myContentIsGZipped false with length 500 changes the size, so the body goes chunked.
      boolean isCopyFromInput = !myGZipContent && !myContentIsGZipped || myGZipContent && myContentIsGZipped;

      boolean chunkedTransfer;
      if (!hasBody) {
        chunkedTransfer = false;
      }
      else {
        if (myContentLength <= 0 || !isCopyFromInput) {
          chunkedTransfer = true;
          appendLineCRLF(headerLines, "transfer-encoding: chunked");
        }
        else {
          chunkedTransfer = false;
          appendLineCRLF(headerLines, "content-length: " + myContentLength);
        }
      }

      // The empty line ends the header block.
      appendLineCRLF(headerLines, "");
      myOut.write(headerLines.toString().getBytes("US-ASCII")); // headers must be ASCII

      myOut.flush();
      if (!hasBody) {
        return myOut;
      }
      // Gzip wraps the chunked stream, so the compressed bytes are what gets split into chunks.
      OutputStream out = chunkedTransfer ? new ChunkedOutputStream(myOut) : myOut;
      if (myGZipContent && !myContentIsGZipped) {
        out = new GZIPOutputStream(out);
      }
      return out;
    }

    static void appendLineCRLF(StringBuilder sb, String s) {
      if (sb == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (s == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      sb.append(s).append("\r\n");
    }
  }

  interface RequestProcessor {

    // returns false if the request was not handled
    boolean processRequest(HTTPRequest request, HTTPResponse response) throws Exception;
  }

  /**
   * Passes writes and flushes to the shared connection stream but never closes it; the inherited
   * bulk write sends data one byte at a time through write(int).
   */
  static class CloseProtectionOutputStream extends OutputStream {

    private final OutputStream myOut;

    public CloseProtectionOutputStream(OutputStream out) {
      if (out == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      myOut = out;
    }

    @Override
    public void write(int b) throws IOException {
      myOut.write(b);
    }

    @Override
    public void flush() throws IOException {
      myOut.flush();
    }

    @Override
    public void close() throws IOException {
      // only flushes, the underlying stream stays open
      flush();
    }
  }

  /**
   * Buffers up to 2048 bytes per chunk and sends each as a hex size line, the data and CR LF. For
   * example, 5000 bytes become chunks of 0x800, 0x800 and 0x388 bytes.
   */
  static class ChunkedOutputStream extends OutputStream {

    private static final int MAX_CHUNK_SIZE = 2048;

    private final OutputStream myOut;
    private final byte[] myChunkBuffer = new byte[MAX_CHUNK_SIZE];
    private int myChunkSize;
    private boolean myClosed;

    public ChunkedOutputStream(OutputStream out) {
      if (out == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      myOut = out;
    }

    @Override
    public void write(int b) throws IOException {
      if (myClosed) {
        throw new IOException("Stream is closed");
      }
      // The buffer is flushed when full before the new byte is stored, so the index never passes
      // 2048.
      if (myChunkSize == MAX_CHUNK_SIZE) {
        flushChunk();
      }
      myChunkBuffer[myChunkSize++] = (byte)b;
    }

    @Override
    public void flush() throws IOException {
      flushChunk();
    }

    /**
     * Ends the chunked body but leaves the wrapped stream open.
     */
    @Override
    public void close() throws IOException {
      writeClosingChunk();
    }

    private void flushChunk() throws IOException {
      // An empty chunk is never sent, because a zero size line marks the end of the body.
      if (myChunkSize == 0 || myClosed) {
        return;
      }
      OutputStream out = myOut;
      out.write(TextUtil.toUtf8Bytes(Integer.toHexString(myChunkSize)));
      writeCRLF(out);
      out.write(myChunkBuffer, 0, myChunkSize);
      writeCRLF(out);
      out.flush();
      myChunkSize = 0;
    }

    static void writeCRLF(OutputStream out) throws IOException {
      if (out == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      out.write('\r');
      out.write('\n');
    }

    private void writeClosingChunk() throws IOException {
      if (myClosed) {
        return;
      }

      flushChunk();

      OutputStream out = myOut;
      // "0" CR LF followed by an empty trailer line is the last chunk.
      out.write('0');
      writeCRLF(out);
      writeCRLF(out);
      out.flush();
      // After this, writes throw and further closes do nothing.
      myClosed = true;
    }
  }
}
