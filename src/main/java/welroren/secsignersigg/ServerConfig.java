package welroren.secsignersigg;

/**
 * Host and port of a TLS peer: the key of a cached session in SessionCache, and the callback a
 * record protocol keeps for its connection.
 */
final class ServerConfig {

  private final String host;

  private final int port;

  public ServerConfig(String host, int port) {
    this.host = host;
    this.port = port;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ServerConfig)) {
      return false;
    }
    ServerConfig other = (ServerConfig) o;
    // host may be null; two null hosts on the same port are equal and so share one cache key.
    return port == other.port && (null == host ? null == other.host : host.equals(other.host));
  }

  @Override
  public int hashCode() {
    // Consistent with equals: a null host hashes as 0, so equal configs give equal hash codes.
    return (null == host ? 0 : host.hashCode()) * 31 + port;
  }
}
