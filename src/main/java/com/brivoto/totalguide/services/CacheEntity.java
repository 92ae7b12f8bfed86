package com.brivoto.totalguide.services;

import com.brivoto.totalguide.utils.DateTimeUtility;

import java.util.Date;

/**
 * One row of the disk cache's metadata: the key of a ".cache" file, when its data stops being
 * valid and when it was last read or written. Times use the same clock as DiskCacheService,
 * DateTimeUtility.utcNowWithoutOffset().
 */
public class CacheEntity {

	private String key;
	private Date expiry;
	private Date lastAccess;

	public CacheEntity(String key, Date expiry, Date lastAccess) {
		this.key = key;
		this.expiry = expiry;
		this.lastAccess = lastAccess;
	}

	public String getKey() {
		return key;
	}

	public Date getExpiry() {
		return expiry;
	}

	public Date getLastAccess() {
		return lastAccess;
	}

	/**
	 * An expiry at or before now counts as expired, so an entry saved with its insert time as
	 * expiry is expired at once.
	 */
	public boolean isExpired() {
		Date now = DateTimeUtility.utcNowWithoutOffset();
		return !expiry.after(now);
	}
}
