/*
 * Declares an empty package-private annotation type with no elements.
 */
package com.solrarix.solncelk;

@interface Body {
}
