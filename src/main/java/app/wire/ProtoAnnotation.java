/*
 * Declares an annotation type with no elements.
 */
package app.wire;

public @interface ProtoAnnotation {
}
