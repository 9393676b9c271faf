/* Stand-in for ZBar's SymbolSet (not served by Maven Central / native only), written from the callers. */
package net.sourceforge.zbar;

import java.util.Iterator;
import java.util.List;

/** The codes found by the last ImageScanner.scanImage. */
public class SymbolSet implements Iterable<Symbol> {
    private final List<Symbol> symbols;

    SymbolSet(List<Symbol> symbols) {
        this.symbols = symbols;
    }

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }
}
