// Stand-in for Fabric Loader's EnvType (not served here): the physical side.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
