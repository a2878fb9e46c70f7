/*
 * Declares an empty User class with no fields or methods.
 */
package com.beldavan.data;

public class User {
}
