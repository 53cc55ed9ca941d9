/*
 * Stand-in for CDT's DSF annotation (CDT is not served here): marks code that any thread may call.
 */
package org.eclipse.cdt.dsf.concurrent;

public @interface ThreadSafe {
}
