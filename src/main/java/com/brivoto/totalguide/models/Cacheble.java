/*
 * Lets a model report its size, which CelebrityCredits gives as 1.
 */
package com.brivoto.totalguide.models;

public interface Cacheble {
	public Integer size();
}
