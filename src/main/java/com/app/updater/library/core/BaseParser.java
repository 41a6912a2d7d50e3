/*
 * Empty abstract base type, with no members or behavior of its own.
 */
package com.app.updater.library.core;

public abstract class BaseParser {
}
