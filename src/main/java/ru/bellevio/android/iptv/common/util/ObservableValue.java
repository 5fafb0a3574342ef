/*
 * Holds a single value and pushes each new value to the androidx Observers registered with it. A
 * newly added observer receives the current value at once, but only if a value has ever been set.
 * Adding the same observer twice has no effect.
 */
package ru.bellevio.android.iptv.common.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObservableValue {

	private final List observers = new CopyOnWriteArrayList();

    /**
     * Separates "set to null" from "never set", so a late observer still gets a null that was set
     * on purpose.
     */
    private boolean hasValue;
    private Object value;

    @Nullable
	public Object getValue() {
		return value;
	}

	public void addObserver(@NonNull Observer observer) {

		if (!observers.contains(observer)) {

			observers.add(observer);

			if (hasValue)
				observer.onChanged(value);
		}
	}

	public void removeObserver(@NonNull Observer observer) {
		observers.remove(observer);
	}

	/**
	 * Observers are called in the order they were added, synchronously on the caller's thread,
	 * before setValue returns.
	 */
	public void setValue(@Nullable Object value) {

		this.value = value;
        hasValue = true;

		// iterate over a copy so observers may unregister while being notified
		for (Object o: new ArrayList(observers)) {
			Observer observer = (Observer) o;
			observer.onChanged(this.value);
		}
	}
}
