/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (its native library cannot load on the
 * JVM that hosts the app here). It is the platform cursor under SQLCipher's name; nothing is encrypted.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
