/*
 * Lists five connection kinds; the enum carries no data or behaviour.
 */
package app.connection;

public enum ConnectionType
{
  LocalConnect,
  RemoteConnect,
  Legacy20472048,
  HttpTunnel,
  Legacy44380
}
