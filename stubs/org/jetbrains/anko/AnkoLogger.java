// Plain stand-in for Anko's logger interface (org.jetbrains.anko), which is not served here; it
// has no members because nothing calls them.
package org.jetbrains.anko;

public interface AnkoLogger {
}
