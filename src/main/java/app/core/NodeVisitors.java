/*
 * Holds a static jsoup node-visitor head hook whose call has no effect.
 */
package app.core;

import org.jsoup.nodes.Node;
import org.jsoup.select.NodeVisitor;

public final class NodeVisitors {
    // Default callback: does nothing.
    public static void head(NodeVisitor nodeVisitor, Node node, int i) {
    }
}
