/*
 * Mutable holder whose public fields are set one by one and then read by the Config constructor;
 * any field left unset stays null.
 */
package app.wire;

public final class ConfigBuilder {
    public HeaderSet header;
    public CookieSet body;
    public CacheSet cookie;
    public SessionSet session;
    public PolicySet cache;
    public ExtraSet policy;
}
