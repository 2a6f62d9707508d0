/*
 * Abstract Model base with a nullable Long id and plain accessors.
 */
package sse.ngts.common.core.model;

/**
 * 持久化实体，以id为主键。
 */
public abstract class Entity implements Model {
	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
