/*
 * Sends an encoded timestamp query by HTTP POST and returns the parsed reply once it passes the
 * status, nonce and hash checks. A loop opens a TLS socket for https addresses or a proxy-aware
 * plain socket otherwise, then writes the request. The loop repeats only when a proxy answers 407
 * and new credentials are produced. The body is then read, parsed as a PdfSignatureFormatter and
 * compared with the nonce and data hash the caller sent. Exceptions come out as SecPkiException,
 * and the last socket is closed in the finally block.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;

class TimeStampRequester 
{
    public TimeStampRequester() {}
        
    /**
     * encodedRequest is sent unchanged as the body. nonce and dataHash must match the values
     * inside it, because the reply is rejected unless its nonce and message imprint equal them.
     * timeout is used both when opening the socket and as the read timeout.
     */
    public static PdfSignatureFormatter requestTimeStamp(
            byte[] encodedRequest, byte[] dataHash,
            BigInteger nonce,
            String tspURL, SessionCache cookieJar,
            int tlsProtocol, int timeout, String tspUser, String tspPassword) throws SecPkiException
    {
        OutputStream      requestWriter = null;
        // Proxy credentials survive from one loop pass to the next, so a retried request carries
        // what the 407 challenge produced.
        String[]     credentials = null;
        Socket       connection = null;
        InputStream       responseReader = null;
        boolean      retry = true;
        PdfSignatureFormatter response = null;
        HttpResponse hepia = null;
        try
        {
            while (retry){
                // Cleared at the start of each pass, so only the 407 branch can cause another
                // pass.
                retry = false;
                ParsedUrl url       = new ParsedUrl(tspURL);
                String   path       = null;
    
                if ("https".equalsIgnoreCase(url.getScheme()))
                {
                    try
                    {
                        connection = new TlsSocket(
                                             cookieJar, tlsProtocol,
                                             url.getHost(), url.getPort(),
                                             true, url.getHost(), null, timeout);
                    }
                    catch (TlsException tx)
                    {
                        throw new IOException(
                            "Cannot open TLS timestamp socket: " + tx.toString());
                    }
                }
                else
                    connection = HttpProxySocket.connect(url.getHost(), url.getPort(), false, timeout);
    
                requestWriter =  connection.getOutputStream();
    
                // Through an HttpProxySocket the request line carries the whole URL; a direct
                // connection sends only the path.
                path = url.getUrl();
                if (!(connection instanceof HttpProxySocket))
                {
                    path = url.getPath();
                }
                requestWriter.write(("POST " + path + " HTTP/1.0" + "\r\n").getBytes("UTF-8"));
    
    
               // getProxyAuthorization receives null on the first pass and, after a 407, the
               // credentials returned by handleProxyAuthentication.
               if (connection instanceof HttpProxySocket)
               {
                    byte[] pa = HttpProxySocket.getProxyAuthorization(credentials);
                    if (null != pa)
                        requestWriter.write(pa);
                }
                requestWriter.write(("Host: " + url.getHost() + "\r\n").getBytes("UTF-8"));
    
                // The Basic credential is "user:password". A missing user gives ":password" and a
                // missing password gives "user:".
                if (null != tspUser || null != tspPassword)
                {
                    String credential = null == tspUser ? ":" : tspUser + ":";
                    if (null != tspPassword)
                        credential += tspPassword;
                    requestWriter.write("Authorization: Basic ".getBytes("UTF-8"));
                    requestWriter.write(
                        Base64Codec.encode(credential.getBytes("UTF-8"), false));
                    requestWriter.write("\r\n".getBytes("UTF-8"));
                }

                requestWriter.write("Content-Type: application/timestamp-query\r\n".getBytes("UTF-8"));
    
                requestWriter.write(("Content-Length: " + String.valueOf(encodedRequest.length)
                    + "\r\n").getBytes("UTF-8"));
    
                // The blank line ends the headers. HTTP/1.0 lets the server close the connection
                // after the reply, which the read below relies on when no length is given.
                requestWriter.write("\r\n".getBytes("UTF-8"));
                requestWriter.write(encodedRequest);
    
                responseReader = connection.getInputStream();
                // The read timeout is set only after the request has been written.
                connection.setSoTimeout(timeout);
                hepia = new HttpResponse(responseReader);
                int statusCode = hepia.getStatusCode();
                // A 100 status is an interim reply, so the real status line follows on the same
                // stream and is read again.
                if (100 == statusCode)
                {
                    hepia = new HttpResponse(responseReader);
                    statusCode = hepia.getStatusCode();
                }
                switch (statusCode)
                {
                case 200:
                  break;
                // Without a proxy socket this case falls through to default and fails like any
                // other status.
                case 407:
                  // proxy wants authentication: answer the challenge and send the request again
                  if (connection instanceof HttpProxySocket)
                  {
                    // current reports whether credentials were already sent on this attempt.
                    boolean current = null != credentials;
                    String authenticate = hepia.getHeader("Proxy-Authenticate");
                    if (null != authenticate)
                        authenticate = "Proxy-Authenticate: " + authenticate;
                    credentials = ((HttpProxySocket)connection).handleProxyAuthentication(authenticate, current);
                    // The old connection is closed here, and the next loop pass opens a new one.
                    connection.close();
                    retry = true;
                    break;
                  }
                default:
                  throw new SecPkiException(
                    "HTTP response from TSP server: code="+ statusCode + ", reason=" + hepia.getReason());
                }
            }

            long responseLength = hepia.getContentLength();
            ByteArrayOutputStream timeStampResponse =
                new ByteArrayOutputStream();
            // A missing or zero Content-Length copies until the server closes the stream;
            // otherwise exactly that many bytes are copied.
            if (responseLength <= 0)
                StreamCopier.copy(responseReader, timeStampResponse);
            else
                StreamCopier.copy(responseReader, timeStampResponse, responseLength);
    
            byte[] tstamp = timeStampResponse.toByteArray();
            response =
                new PdfSignatureFormatter(tstamp);
            // Only status 0 is accepted here.
            if (response.getStatus() != 0)
                throw new SecPkiException(
                        "Timestamp request failed: " + response);
            BigInteger findNonce = response.getNonce();
            if (null == findNonce)
                throw new SecPkiException(
                        "TSP responder sent no nonce.");
            if (!nonce.equals(findNonce))
                throw new SecPkiException(
                        "TSP responder sent wrong nonce.");
            // The empty branch stands for a match; any difference between the hashes throws.
            if (   ByteUtil.areEqual(
                   dataHash,
                   response.getTstInfo().getMessageImprint().getHashedMessage().getOctets()))
                ;
            else
                throw new SecPkiException(
                        "TSP responder sent wrong message hash.");
        }
        catch (SecPkiException slx)
        {
            // Errors of its own pass through unchanged, so the general handler below does not wrap
            // them a second time.
            throw slx;
        }
        catch (Exception geX)
        {
            Log.exception(geX);
            throw new SecPkiException("TSP error: " + geX.toString());
        }
        finally
        {
            // Errors on close are ignored, so they cannot replace the result or an exception
            // already being thrown.
            if (null != connection)
            try {
                connection.close();
            }
            catch (Exception gx) {}
        }

        return response;
    }
}
