/*
 * Declares an empty public final class with no fields or methods.
 */
package com.norrelio.coach;

public final class MainActivity$MyWebViewClient$$ExternalSyntheticApiModelOutline0 {
}
