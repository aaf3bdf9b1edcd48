package com.solvarex.network.types;

/**
 * The transport of the default network as NetworkModule reports it to JavaScript, in the field
 * "type".
 */
public enum NetworkType {
  BLUETOOTH("bluetooth"),
  CELLULAR("cellular"),
  ETHERNET("ethernet"),
  WIFI("wifi"),
  VPN("vpn"),
  NONE("none"),
  UNKNOWN("unknown");

  public final String type;

  NetworkType(String type) {
    this.type = type;
  }
}
