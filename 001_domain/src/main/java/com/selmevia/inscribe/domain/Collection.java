package com.selmevia.inscribe.domain;

/**
 * The collection a publish request belongs to; the request carries its id.
 */
public class Collection {

	private Long id;

	public Collection(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
}
