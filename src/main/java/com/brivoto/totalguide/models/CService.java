package com.brivoto.totalguide.models;

/**
 * A content service of the provider. It has no members of its own yet.
 */
public class CService {
}
