package welroren.secsignersigg;

/**
 * Source of sessions that are not found in the local session cache.
 */
interface SessionResumer {
	
	/**
	 * @semantics Gives back the session stored for the given session ID.
	 * @param sessionId The session ID.
	 * @return The Object array with cipher suite, certificate chain and last
	 * access time of the session or null if no mapping exists.
	 */
	public Object[] resume(byte[] sessionId) throws TlsException;
}
