/*
 * A CacheEvent carrying a BlockList together with a tag string and a value string.
 */
package app.layout;

public final class RuleRecord extends CacheEvent {
    public final BlockList blockList;
    public final String tag;
    public final String value;

    public RuleRecord(BlockList blockList, String tag, String value) {
        this.blockList = blockList;
        this.tag = tag;
        this.value = value;
    }
}
