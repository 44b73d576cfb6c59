package com.mivitor.myuptodate.plugins;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;
import java.util.function.Supplier;

/** Per-thread map of read-only database handles, created on first access by the given supplier. */
public final class ReadonlySessionThreadLocal extends ThreadLocal<Map<String, SQLiteDatabase>> {
	private final Supplier<Map<String, SQLiteDatabase>> initialValueSupplier;

	public ReadonlySessionThreadLocal(Supplier<Map<String, SQLiteDatabase>> supplier) {
		this.initialValueSupplier = supplier;
	}

	@Override
	protected Map<String, SQLiteDatabase> initialValue() {
		return initialValueSupplier.get();
	}
}
