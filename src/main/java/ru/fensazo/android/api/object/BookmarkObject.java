/*
 * An empty class that declares no fields, methods or superclass.
 */
package ru.fensazo.android.api.object;

public class BookmarkObject {
}
