/*
 * Five data-type tags, dtInt16 through dtDouble, with no fields or behavior.
 */
package sample;

public enum DataType {
    dtInt16,
    dtFloat,
    dtLong,
    dtChar,
    dtDouble
}
