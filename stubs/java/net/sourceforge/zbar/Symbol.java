/* Stand-in for ZBar's Symbol (not served by Maven Central / native only), written from the callers. */
package net.sourceforge.zbar;

/** One decoded code. */
public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
