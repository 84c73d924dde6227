/*
 * Declares a marker annotation with no members; no retention is given, so Java's default class
 * retention applies.
 */
package sg.elrerio.mobile.model;

public @interface Key {
}
