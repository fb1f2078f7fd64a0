/*
 * Declares POST, a marker annotation type with no elements and default CLASS retention.
 */
package com.solrarix.solncelk;

@interface POST {
}
