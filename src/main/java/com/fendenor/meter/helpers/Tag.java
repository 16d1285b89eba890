package com.fendenor.meter.helpers;

import java.io.Serializable;
import java.util.Objects;

/**
 * A key and value attached to a metric. Tags are equal when key and value are, so two ids with
 * equal tags find the same metric.
 */
public class Tag implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;

	private final String value;

	public Tag(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, value);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Tag))
			return false;
		Tag other = (Tag) obj;
		return Objects.equals(key, other.key) && Objects.equals(value, other.value);
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
