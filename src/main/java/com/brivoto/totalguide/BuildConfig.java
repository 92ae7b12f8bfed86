package com.brivoto.totalguide;

public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean(null);
}
