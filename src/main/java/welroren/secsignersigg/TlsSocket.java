package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

class TlsSocket extends Socket {
    
    /**
     * Session cache notified after a handshake triggered by the peer.
     */
    private SessionCache2 clientCertConfig;


    /**
     * Underlying socket to be used.
     */
    private Socket socket;
    
    /**
     * Defines the communication channel underneath.
     */
    private RecordProtocol tlsConnection;
    
    /**
     * Connection stream to read from at the application level.
     */
    private TlsInputStream inputStream;

    /**
     * Connection stream to write to at the application level.
     */
    private TlsOutputStream outputStream;

    /**
     * Has the TLS handshake been completed?
     */
    private boolean handshakeDone = false;
    
    /**
     * Has client authentication been requested?
     */
    private boolean handshakeRequested = false;
    
    /**
     * The session ID negotiated with the server.
     */
    private byte[] sessionId;

    /**
     * Creates a new TLS connection to the given host and port.
     *
     * @param context TLS context with cipher suites, keys and optional cache.
     * @param domain Symbolic hostname.
     * @param port Server port.
     * @param requestClientAuth Ask client for authentication, too?
     */
    public TlsSocket(SessionCache context, int major, String domain, int port, boolean requestClientAuth, String certExch)
            throws UnknownHostException, TlsException, IOException, SecPkiException {
        this(context, major, domain, port, requestClientAuth, certExch, null /* local address */, 0 /* no timeout */);
    }

    /**
     * Creates a new TLS connection to the given host and port.
     *
     * @param context TLS context with cipher suites, keys and optional cache.
     * @param domain Symbolic hostname.
     * @param port Server port.
     * @param requestClientAuth Ask client for authentication, too?
     * @param certExch Passed on to the handshake.
     * @param localaddr The local address of the client socket.
     * @param timeout Timeout for connecting and for the handshake.
     */
    public TlsSocket(SessionCache context, int major, String domain, int port, boolean requestClientAuth, String certExch,
            InetAddress localaddr, int timeout) throws UnknownHostException, TlsException, IOException, SecPkiException {
        
        // The timeout is applied to connecting here and then to the handshake reads below.
        socket = HttpProxySocket.connect(domain, port, true, timeout);
        
        boolean connected = false;
        try {
            // the timeout applies to the handshake only
            socket.setSoTimeout(timeout);
            handshake(context, major, domain, port, socket, requestClientAuth, certExch, localaddr);

            // Reset to 0, meaning no timeout, so application reads after the handshake block
            // indefinitely.
            socket.setSoTimeout(0);
            connected = true;
        } finally {
            if (!connected) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public boolean isClosed() {
        // A socket whose handshake never set up the record layer counts as closed.
        if (null == tlsConnection) {
            return true;
        }
        
        if (socket.isClosed()) {
            return true;
        }
        
        return tlsConnection.isClosed();
    }
    
    /**
     * Performs the TLS handshake for encoding/decoding the data stream.
     * 
     * @param context TLS context to use for channel.
     * @param host The host to connect with.
     * @param port The port pointing to the Host.
     * @param sock Socket to use for transmitting TLS and inner protocols data.
     * @param clientAuth Ask client for authentication?
     */
    private final void handshake(SessionCache context, int major, String host, int port, Socket sock, boolean clientAuth, String certExch, InetAddress local)
            throws UnknownHostException, TlsException, IOException {

        if (null == context) {
        	throw new TlsException("Could not open TLS socket, no TLS client context given."); 
        }
        
        this.socket = sock;
        
        // set up tls connection on top of sockets 
        this.tlsConnection = new RecordProtocol(sock.getInputStream(), sock.getOutputStream(), context, major, clientAuth);
        
        
        // try to resume connection from meta data in cache.
        // 
        BaseCipherSuite resume = null;
        Certificate[] certs = null;

        CacheEntry old = context.getSession(host, port);

        // A cached session is reused if it was verified, or if no listener exists or client
        // authentication is off.
        if (null != old && (old.isVerified() || (null == context.getListener() || !clientAuth))) {
        	
            this.sessionId = old.getData();
            resume = old.getCipherSuite();
            certs = old.getCertificates();
        }

        // resumes the cached session if possible, otherwise performs a full handshake
        // 
        this.sessionId = this.tlsConnection.startHandshake(this.sessionId, resume, certs, host, local);
        
        // Marks the client-side handshake as done so write and read do not run completeHandshake,
        // which would dereference the null clientCertConfig.
        this.handshakeDone = true;
        
        Log.log("TLS connection ready " + host + ":" + port, 20);

        boolean isVerified = false;
        boolean sessionRetry = false;

        // session was cached?
        //
        if (null != old && ByteUtil.areEqual(this.sessionId, old.getData())) {
        	
            sessionRetry = true;
        }

        if (sessionRetry) {
            isVerified = old.isVerified();
        } else {
            isVerified = this.tlsConnection.isResumed();
        }

        // The session is stored in the cache whether it is new or resumed; the returned callback
        // is attached to the connection.
        ServerConfig cb = context.addSession(this.sessionId, host, port, this.tlsConnection.getReadCipher(), this.tlsConnection.getCertificateChain(), isVerified);
        tlsConnection.setCallback(cb);
    }

    /**
     * Writes data to the encoded channel. If the TLS handshake has not been completed yet,
     * it is completed first.
     * 
     * @param bytes The data that should be written out to the channel.
     * @throws IOException
     * @throws TlsException
     */
    public void write(byte[] bytes) throws IOException, TlsException {
    	
        if (!this.handshakeDone) {
            completeHandshake();
        }

        int lengthSent = 0;    
        int lengthTotal = bytes.length;
        
        byte[] bunk;
        
        int done = 0;
        
        // An empty array still produces one empty application-data record, because the do-while
        // runs once.
        do {
        	
            // records carry at most 16384 bytes
            //
            lengthSent = Math.min(16384, lengthTotal);
            bunk = null;
            
            // True only when all data fits in one record; later chunks are copied from offset
            // done.
            if (lengthSent == bytes.length) {
                // spare the copy operation of the byte array if message length is as big as the content...
                bunk = bytes;
            } else {
                bunk = new byte[lengthSent];
                System.arraycopy(bytes, done /* source offset */, bunk, 0, lengthSent);
            }

            // send data chunk as application data (23)
            //
            tlsConnection.writeRecord(bunk, 23);

            done += lengthSent;
            lengthTotal -= lengthSent;
            
        } while (lengthTotal > 0);        
    }

    /**
     * Reads data from the stream.
     * 
     * @return The data read from the encoded channel, or <CODE>null</CODE> at the end of the stream.
     * @throws IOException
     * @throws TlsException
     */
    public byte[] read() throws IOException, TlsException {

        if (!this.handshakeDone) {
            completeHandshake();
        }

        byte[] container;
        do {
            // Zero-length records are skipped so callers never receive an empty array; null
            // signals end of stream.
            container = tlsConnection.readRecord(false, true);
            
            if (null == container) {
                return null;
            }
        } while (container.length <= 0);

        return container;
    }

    /**
     * Closes the TLS session and the underlying socket.
     */
    @Override
    public synchronized void close() throws IOException {
        closeConnection(true);
    }

    /**
     * Shuts down the TLS connection optionally closing the underlying socket.
     */
    public void closeConnection(boolean closeSocket) throws IOException {

        try {
        	
            // close_notify is only sent after a handshake; errors while sending it are ignored so
            // the socket is still closed.
            if (handshakeDone) {
            	tlsConnection.closeOutput();
            }
            
        } catch (TlsException e) {
        } catch (IOException e) {
        }

        if (closeSocket) {
            socket.close();
        }
    }

    /**
     * @see java.net.Socket#getInputStream()
     */
    @Override
    public InputStream getInputStream() {
        // Streams are created lazily and reused, so repeated calls return the same instance; not
        // synchronized.
        if (inputStream == null) {
            inputStream = new TlsInputStream(this);
        }
        return inputStream;
    }

    /**
     * @see java.net.Socket#getOutputStream()
     */
    @Override
    public OutputStream getOutputStream() {
        if (outputStream == null) {
            outputStream = new TlsOutputStream(this);
        }
        return outputStream;
    }

    /**
     * @return The peers certificate array. If the peer did not authenticate itself with a certificate,
     *         <CODE>null</CODE> is returned.
     * @throws TlsException
     * @throws IOException 
     */
    public Certificate[] getPeerCertificates() throws TlsException, IOException {
        
    	Certificate[] certs = tlsConnection.getCertificateChain();
    	if (null != certs) {

            return certs;
        }
        
        // clientCertConfig is never assigned in this class, so this branch is not taken and the
        // chain is returned as is, possibly null.
        if (this.clientCertConfig != null) {
        	
	        if (handshakeDone) {
	            Log.info("The TLS client did not supply its certificate and remains anonymous.");
	            
	        } else {
	            completeHandshake();
	        }
        }
        
        return tlsConnection.getCertificateChain(); 
    }

    /**
     * Completes the initial TLS handshake and stores the session in the session cache.
     * 
     * @throws TlsException
     * @throws IOException
     */
    protected void completeHandshake() throws TlsException, IOException {

        this.sessionId = this.tlsConnection.readHandshake(this.handshakeRequested);
        this.handshakeDone = true;
        
        Log.info("TLS connection ready from " + this.socket.getInetAddress().getHostAddress() + ":" + this.socket.getPort());
        
        // clientCertConfig is null unless set elsewhere; this call then throws
        // NullPointerException.
        this.clientCertConfig.putSession(
        	sessionId, 
        	tlsConnection.getReadCipher(), 
        	tlsConnection.getCertificateChain()
        );
    }

    @Override
    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    @Override
    public int getPort() {
        return socket.getPort();
    }
    
    @Override
    public synchronized void setReceiveBufferSize(int size) throws SocketException {
        try {
            Class[] paramClasses = { int.class };
            // Looked up through reflection on the wrapped socket's runtime class; any failure is
            // reported as a SocketException.
            Method setSizeMethod = socket.getClass().getMethod("setReceiveBufferSize", paramClasses);
            
            Integer intValue = new Integer(size);
            Object[] params = { intValue };

            setSizeMethod.invoke(socket, params);
            
            return;
        } catch (Exception ex) {
        	throw new SocketException(ex.toString());
        }
    }

    @Override
    public synchronized int getReceiveBufferSize() throws SocketException {
        try {

            Class[] paramMethodClasses = (Class[]) null;
            Method buffSizeMethod = socket.getClass().getMethod("getReceiveBufferSize", paramMethodClasses);
            Object invokeResult = buffSizeMethod.invoke(socket, (Object[]) null);
            
            Integer sizeInt = (Integer) invokeResult;
            
            return sizeInt;
            
        } catch (Exception ex) {
        	throw new SocketException(ex.toString());
        }
    }
    @Override
    public synchronized void setSendBufferSize(int size) throws SocketException {
        try {
            Class[] paramClasses = { int.class };
            Method setSizeMethod = socket.getClass().getMethod("setSendBufferSize", paramClasses);
            Integer intValue = new Integer(size);
            Object[] params = { intValue };

            setSizeMethod.invoke(socket, params);
            return;
        } catch (Exception ex) {
        	throw new SocketException(ex.toString());
        }
    }

    @Override
    public synchronized int getSendBufferSize() throws SocketException {
        try {
            Class[] paramClasses = (Class[]) null;
            Method setSizeMethod = socket.getClass().getMethod("getSendBufferSize", paramClasses);
            Object sizeAsObject = setSizeMethod.invoke(socket, (Object[]) null);
            Integer sizeAsInt = (Integer) sizeAsObject;
            
            return sizeAsInt.intValue();
        } catch (Exception ex) {
        	throw new SocketException(ex.toString());
        }
    }
    
    @Override
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }
}
