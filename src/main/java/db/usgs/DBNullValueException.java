/*
 * Field-less checked exception thrown when a USGS latitude or longitude is blank or not a number.
 */
package db.usgs;

class DBNullValueException extends Exception {}
