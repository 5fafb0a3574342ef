/*
 * Abstract base for both choosers, adding only a protected constructor.
 */
package ru.bellevio.android.iptv.common.util;

public abstract class BaseFileChooser extends ActivityUtils {

	protected BaseFileChooser() {}
}
