/*
 * Marked deprecated and empty: it has no fields or methods.
 */
package com.bradabex.ttb.codebase.util;

@Deprecated
public class CircleBitmapDisplayer {
}
