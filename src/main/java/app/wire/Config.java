/*
 * Holds a fixed snapshot of the six settings groups taken from a ConfigBuilder, and every field is
 * final.
 */
package app.wire;

public final class Config {
    public final HeaderSet header;
    public final CookieSet body;
    public final CacheSet cookie;
    public final SessionSet session;
    public final PolicySet cache;
    public final ExtraSet policy;

    /**
     * Each field takes the builder's reference, so reassigning a builder field afterwards does not
     * reach this object, but the set objects themselves are shared with the builder.
     */
    public Config(ConfigBuilder configBuilder) {
        this.header = configBuilder.header;
        this.body = configBuilder.body;
        this.cookie = configBuilder.cookie;
        this.session = configBuilder.session;
        this.cache = configBuilder.cache;
        this.policy = configBuilder.policy;
    }
}
